/*
 * Runs a GET on the URL given at construction and binds the reply to WidgetResponse, whose data is
 * a ProductItem.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

/**
 * GET of one widget of the audio catalog.
 */
public class WidgetRequest extends EtagSpiceRequest<WidgetResponse> {

	public WidgetRequest(String url) {
		super(url, WidgetResponse.class);
	}

	@Override
	public WidgetResponse loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(getUrl(), WidgetResponse.class);
	}
}

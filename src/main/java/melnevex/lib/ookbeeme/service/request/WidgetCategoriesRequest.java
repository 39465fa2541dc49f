/*
 * Runs a GET on the fixed URL through EtagSpiceRequest's rest template and binds the reply to
 * WidgetCategoriesResponse, whose data is a SubCategoryList.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

/**
 * GET of the audio catalog's widget categories.
 */
public class WidgetCategoriesRequest extends EtagSpiceRequest<WidgetCategoriesResponse> {

	public WidgetCategoriesRequest(String url) {
		super(url, WidgetCategoriesResponse.class);
	}

	@Override
	public WidgetCategoriesResponse loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(getUrl(), WidgetCategoriesResponse.class);
	}
}

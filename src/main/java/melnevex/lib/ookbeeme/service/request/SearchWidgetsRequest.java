package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

/**
 * GET of an audio catalog search; the keyword and paging are in the URL.
 */
public class SearchWidgetsRequest extends EtagSpiceRequest<ItemsResponse> {

	public SearchWidgetsRequest(String url) {
		super(url, ItemsResponse.class);
	}

	@Override
	public ItemsResponse loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(java.net.URI.create(getUrl()), ItemsResponse.class);
	}
}

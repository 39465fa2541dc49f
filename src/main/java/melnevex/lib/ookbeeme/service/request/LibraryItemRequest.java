package melnevex.lib.ookbeeme.service.request;

import api.ApiRequest;
import k.library.LibraryItem;

/**
 * GET of one library entry from the URL fixed at construction.
 */
public class LibraryItemRequest extends ApiRequest<LibraryItem> {

	public LibraryItemRequest(String url) {
		super(url, LibraryItem.class);
	}

	@Override
	public LibraryItem loadDataFromNetwork() throws Exception {
		return getRestTemplate().getForObject(getUrl(), LibraryItem.class);
	}
}

/*
 * Fetches a library listing with one GET to a prebuilt URL and decodes it into a
 * LibraryListResponse; failures surface as exceptions from loadDataFromNetwork.
 */
package k.library;

import api.ApiRequest;

public class LibraryListRequest extends ApiRequest<LibraryListResponse> {

    public LibraryListRequest(String url) {
        super(url, LibraryListResponse.class);
    }

    @Override
    public LibraryListResponse loadDataFromNetwork() throws Exception {
        return loadLibraryList();
    }

    public LibraryListResponse loadLibraryList() throws Exception {
        return getRestTemplate().getForObject(getUrl(), LibraryListResponse.class, new Object[0]);
    }
}

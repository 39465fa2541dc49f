/*
 * Sends one POST to the URL it was built with and decodes the reply as a LibraryPostResponse.
 */
package k.library;

import java.util.HashMap;
import java.util.Map;

import api.ApiRequest;

public class LibraryPostRequest extends ApiRequest<LibraryPostResponse> {
    public LibraryPostRequest(String url) {
        super(url, LibraryPostResponse.class);
    }

    @Override
    public LibraryPostResponse loadDataFromNetwork() throws Exception {
        return loadLibraryItems();
    }

    public LibraryPostResponse loadLibraryItems() throws Exception {
        // The map stays empty, so the posted body carries no fields.
        Map<String, Object> params = new HashMap<>();


        return getRestTemplate().postForObject(getUrl(), params, LibraryPostResponse.class, new Object[0]);
    }

}

/*
 * Fetches the user's collection library with an authenticated GET. It sends the given token under
 * token version 2 and maps the reply body into CollectionLibraryCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryCore;

public class CollectionLibraryGetInfoRequest extends AuthenticatedRestRequest<CollectionLibraryCore> {
    public CollectionLibraryGetInfoRequest(String url
            , String appCode
            , String tokenID) {
        super(url, CollectionLibraryCore.class, appCode);
        setAuthorzieToken(tokenID);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public CollectionLibraryCore loadDataFromNetwork() throws Exception {
        // The URL is used exactly as built by the caller. The empty array means no URI template
        // variables are filled in.
        return getCustomHeaderRest().getForObject(getUrl(), CollectionLibraryCore.class
                , new Object[0]);
    }
}

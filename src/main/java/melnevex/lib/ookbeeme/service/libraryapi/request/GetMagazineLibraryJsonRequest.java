/*
 * Fetches the user's magazine library with an authenticated GET under token version 2. The reply
 * is mapped into GetMagazineLibraryCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryCore;

public class GetMagazineLibraryJsonRequest extends AuthenticatedRestRequest<GetMagazineLibraryCore> {

    public GetMagazineLibraryJsonRequest(String url
            , String appCode
            , String tokenID) {
        super(url, GetMagazineLibraryCore.class, appCode);
        this.setAuthorzieToken(tokenID);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public GetMagazineLibraryCore loadDataFromNetwork() throws Exception {
        // No URI variables are passed, so the URL must already carry any query values.
        return getCustomHeaderRest().getForObject(getUrl()
                , GetMagazineLibraryCore.class
                , new Object[0]);
    }
}

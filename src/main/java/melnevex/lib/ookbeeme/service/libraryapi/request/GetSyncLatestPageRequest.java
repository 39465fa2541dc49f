/*
 * Fetches the latest synced reading page for the user with an authenticated GET under token
 * version 2. The reply body is mapped into UserSyncLastPageCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncLastPageCore;

public class GetSyncLatestPageRequest extends AuthenticatedRestRequest<UserSyncLastPageCore> {

    public GetSyncLatestPageRequest(String url
        , String appCode
        , String tokenID) {
        super(url, UserSyncLastPageCore.class, appCode);
        setAuthorzieToken(tokenID);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public UserSyncLastPageCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl()
            , UserSyncLastPageCore.class
                , new Object[0]);
    }
}

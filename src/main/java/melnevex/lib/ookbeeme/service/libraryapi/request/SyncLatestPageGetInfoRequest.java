/*
 * Fetches the user's last-read page sync data with a GET and converts the reply to
 * UserSyncLastPageCore, sending the caller-supplied token as token version 2.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncLastPageCore;

public class SyncLatestPageGetInfoRequest extends AuthenticatedRestRequest<UserSyncLastPageCore> {

    public SyncLatestPageGetInfoRequest(String cacheDataKey, String url, String token) {
        super(cacheDataKey, UserSyncLastPageCore.class, url);
        setAuthorzieToken(token);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public UserSyncLastPageCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), UserSyncLastPageCore.class);
    }


}

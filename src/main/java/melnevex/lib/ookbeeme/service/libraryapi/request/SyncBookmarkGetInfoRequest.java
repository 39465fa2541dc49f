/*
 * Fetches the user's synced bookmarks with a GET and converts the reply to UserSyncBookMarkCore,
 * sending the caller-supplied token as token version 2.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncBookMarkCore;

public class SyncBookmarkGetInfoRequest extends AuthenticatedRestRequest<UserSyncBookMarkCore> {

    public SyncBookmarkGetInfoRequest(String cacheDataKey, String url, String token) {
        super(cacheDataKey, UserSyncBookMarkCore.class, url);
        setAuthorzieToken(token);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public UserSyncBookMarkCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), UserSyncBookMarkCore.class);
    }


}

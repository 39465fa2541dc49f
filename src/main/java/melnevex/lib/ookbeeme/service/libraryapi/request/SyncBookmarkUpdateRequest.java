/*
 * Updates a synced bookmark by POSTing its mark name and page index as a map body, with the
 * caller's token at version 2, and reads the reply as BooleanValueCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.UpdateSyncBookmarkRequestInfo;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;

public class SyncBookmarkUpdateRequest extends AuthenticatedRestRequest<BooleanValueCore> {

    UpdateSyncBookmarkRequestInfo requestInfo;

    public SyncBookmarkUpdateRequest(String cacheDataKey, String url, String token, UpdateSyncBookmarkRequestInfo requestInfo) {
        super(cacheDataKey, BooleanValueCore.class, url);
        setAuthorzieToken(token);
        setTokenVersion(TOKEN_VERSION_2);
        this.requestInfo = requestInfo;
    }

    @Override
    public BooleanValueCore loadDataFromNetwork() throws Exception {
        // Only these two keys are sent and no other getter on requestInfo is read; a null
        // requestInfo throws NullPointerException at load time.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("markName", requestInfo.getMarkName());
        params.put("pageIndex", requestInfo.getPageIndex());
        return getCustomHeaderRest().postForObject(getUrl(), params, BooleanValueCore.class);
    }


}

/*
 * Creates a synced bookmark by POSTing its fields, copied from a SubmitSyncBookMarkRequestInfo, as
 * a map body and reading the reply as BooleanValueCore; the caller's token is sent as version 2.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.SubmitSyncBookMarkRequestInfo;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;

public class SyncBookmarkSubmitRequest extends AuthenticatedRestRequest<BooleanValueCore> {

    /**
     * Kept by reference until loadDataFromNetwork runs, so the getters are read at send time and
     * changes made before then are what gets sent.
     */
    SubmitSyncBookMarkRequestInfo requestInfo;

    public SyncBookmarkSubmitRequest(String cacheDataKey, String url, String token, SubmitSyncBookMarkRequestInfo requestInfo) {
        super(cacheDataKey, BooleanValueCore.class, url);
        setAuthorzieToken(token);
        setTokenVersion(TOKEN_VERSION_2);
        this.requestInfo = requestInfo;
    }

    @Override
    public BooleanValueCore loadDataFromNetwork() throws Exception {
        // A null requestInfo throws NullPointerException here, when loading runs, not at
        // construction.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("markName", requestInfo.getMarkName());
        params.put("pageIndex", requestInfo.getPageIndex());
        params.put("chapterIndex", requestInfo.getChapterIndex());
        params.put("amountPage", requestInfo.getAmountPage());
        params.put("type", requestInfo.getType());
        return getCustomHeaderRest().postForObject(getUrl(), params, BooleanValueCore.class);
    }


}

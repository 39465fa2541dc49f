/*
 * Fetches a chapter's streaming address with an authenticated GET. The reply is mapped into
 * SkillLaneChapterStreamingUrlResult.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.SkillLaneChapterStreamingUrlResult;
import melnevex.lib.ookbeeme.service.UserManager;

public class SkillLaneChapterStreamingUrlRequest extends AuthenticatedRestRequest<SkillLaneChapterStreamingUrlResult> {
    public SkillLaneChapterStreamingUrlRequest(String url, String appCode, boolean isAdult) {
        super(url, SkillLaneChapterStreamingUrlResult.class, appCode);
        // The flag is passed on as given, and no token version is set in this request.
        setHideMature(isAdult);
        // The token is taken from the current session at construction. A null link in this chain
        // throws a NullPointerException.
        setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
    }

    @Override
    public SkillLaneChapterStreamingUrlResult loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl()
            , SkillLaneChapterStreamingUrlResult.class
                , new Object[0]);
    }
}

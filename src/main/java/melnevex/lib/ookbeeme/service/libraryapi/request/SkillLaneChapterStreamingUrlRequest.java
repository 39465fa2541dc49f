package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.SkillLaneChapterStreamingUrlResult;
import melnevex.lib.ookbeeme.service.UserManager;

/**
 * Gets a chapter's streaming URL. The session token is read at construction, so a session must
 * exist. The token version is left at the base default.
 */
public class SkillLaneChapterStreamingUrlRequest extends AuthenticatedRestRequest<SkillLaneChapterStreamingUrlResult> {
    public SkillLaneChapterStreamingUrlRequest(String tag, String url, boolean isAdult) {
        super(tag, SkillLaneChapterStreamingUrlResult.class, url);
        setHideMature(isAdult);
        setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
    }

    @Override
    public SkillLaneChapterStreamingUrlResult loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl()
            , SkillLaneChapterStreamingUrlResult.class
                , new Object[0]);
    }
}

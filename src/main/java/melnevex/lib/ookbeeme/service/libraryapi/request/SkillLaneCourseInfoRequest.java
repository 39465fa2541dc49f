/*
 * GET request that fetches a course as a SkillLaneCourseResult, authorized with the current
 * session user's token; the constructor binds cache key, response type and URL, and
 * loadDataFromNetwork performs the call.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.SkillLaneCourseResult;

public class SkillLaneCourseInfoRequest extends AuthenticatedRestRequest<SkillLaneCourseResult> {

    public SkillLaneCourseInfoRequest(String cacheDataKey, String url, boolean isSpoiler) {
        super(cacheDataKey, SkillLaneCourseResult.class, url);
        setHideMature(isSpoiler);
        // The token is read once here, so the session, user and token chain must all be present at
        // construction or this line throws NullPointerException.
        setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
    }

    @Override
    public SkillLaneCourseResult loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), SkillLaneCourseResult.class);
    }


}

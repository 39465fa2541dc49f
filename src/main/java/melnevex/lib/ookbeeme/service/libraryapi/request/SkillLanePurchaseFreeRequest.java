/*
 * Sends a GET to the given URL, authorized with the current session user's token, and reads the
 * reply as a SuccessResponse; the request carries no body, so the URL alone says what is asked
 * for.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.UserManager;

public class SkillLanePurchaseFreeRequest extends AuthenticatedRestRequest<melnevex.lib.ookbeeme.service.SuccessResponse> {

    public SkillLanePurchaseFreeRequest(String cacheDataKey, String url) {
        super(cacheDataKey, SuccessResponse.class, url);
        // Unlike the Sync requests, no token version is set here, so the base class default
        // applies.
        setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
    }

    @Override
    public SuccessResponse loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), SuccessResponse.class);
    }


}

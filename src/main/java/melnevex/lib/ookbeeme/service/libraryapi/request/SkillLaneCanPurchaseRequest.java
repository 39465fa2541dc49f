/*
 * Asks whether a course can be bought, with a GET that carries the current session token. The
 * reply is read as a BooleanValueCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;
import melnevex.lib.ookbeeme.service.UserManager;

public class SkillLaneCanPurchaseRequest extends AuthenticatedRestRequest<BooleanValueCore> {

    public SkillLaneCanPurchaseRequest(String tag, String url) {
        // The first argument fills the slot other requests use for the URL, and the second fills
        // the slot used for the app code. No token version is set here.
        super(tag, BooleanValueCore.class, url);
        this.setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
    }

    @Override
    public BooleanValueCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), BooleanValueCore.class
            , new Object[0]);
    }
}

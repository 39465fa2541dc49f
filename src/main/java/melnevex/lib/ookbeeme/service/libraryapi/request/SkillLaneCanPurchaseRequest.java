package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.ValueBooleanCore;
import melnevex.lib.ookbeeme.service.UserManager;

/**
 * Asks the server whether purchase is allowed. The token is read from the session at construction,
 * and the token version is left at the base default.
 */
public class SkillLaneCanPurchaseRequest extends AuthenticatedRestRequest<ValueBooleanCore> {

    public SkillLaneCanPurchaseRequest(String tag, String url) {
        super(tag, ValueBooleanCore.class, url);
        this.setAuthorzieToken(UserManager.getInstance().getSession().getUserData().getAuthInfo().getToken());
    }

    @Override
    public ValueBooleanCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), ValueBooleanCore.class
            , new Object[0]);
    }
}

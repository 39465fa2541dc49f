package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.ValueIntegerCore;
import melnevex.lib.ookbeeme.service.UserManager;

/**
 * Reads the content revision number. The token is taken from the current session when the request
 * is built, so a logged-in session must exist by then.
 */
public class ContentRevisionRequest extends AuthenticatedRestRequest<ValueIntegerCore> {

    public ContentRevisionRequest(String tag, String url) {
        super(tag, ValueIntegerCore.class, url);
        this.setTokenVersion(2);
        this.setAuthorzieToken(UserManager.getInstance().getSession().getUserData().getAuthInfo().getToken());
    }

    @Override
    public ValueIntegerCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(),ValueIntegerCore.class
                , new Object[0]);
    }
}

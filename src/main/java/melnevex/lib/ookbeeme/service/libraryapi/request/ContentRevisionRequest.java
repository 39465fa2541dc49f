/*
 * Reads a content revision value with an authenticated GET under token version 2. The reply is
 * mapped into ValueInfoResponse.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.inbox.ValueInfoResponse;
import melnevex.lib.ookbeeme.service.UserManager;

public class ContentRevisionRequest extends AuthenticatedRestRequest<ValueInfoResponse> {

    public ContentRevisionRequest(String url, String appCode) {
        super(url, ValueInfoResponse.class, appCode);
        this.setTokenVersion(TOKEN_VERSION_2);
        // The token is read from the current session when the request is built, not when it is
        // sent. A null anywhere in this chain throws a NullPointerException.
        this.setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
    }

    @Override
    public ValueInfoResponse loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(),ValueInfoResponse.class
                , new Object[0]);
    }
}

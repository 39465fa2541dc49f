/*
 * Reads the reply as a BooleanValueCore and unwraps it into a plain Boolean result.
 */
package melnevex.lib.ookbeeme.service.userapi.subscription;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;

/**
 * Whether the user subscribes to the magazine: GET of {"data":{"value":bool}}.
 */
public class MagazineSubscriptionStatusRequest extends AuthorRestApi<Boolean> {

    public MagazineSubscriptionStatusRequest(String url, AuthSession session) {
        super(Boolean.class, url, session);
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        BooleanValueCore core = getAuthorRest().getForObject(getUrl(), BooleanValueCore.class);
        // A missing "data" object counts as not subscribed, so the result is false rather than
        // failing on a null.
        return core.getData() != null && core.getData().getValue();
    }
}

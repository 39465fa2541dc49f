package melnevex.lib.ookbeeme.service.userapi.plan;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of the URL with the user's token; the reply is a CanPurchaseCore.
 */
public class CanPurchaseRequest extends AuthorRestApi<CanPurchaseCore> {

    public CanPurchaseRequest(String url, AuthSession session) {
        super(CanPurchaseCore.class, url, session);
    }

    @Override
    public CanPurchaseCore loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), CanPurchaseCore.class);
    }
}

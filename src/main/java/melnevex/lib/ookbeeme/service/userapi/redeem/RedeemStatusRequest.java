package melnevex.lib.ookbeeme.service.userapi.redeem;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of the URL with the user's token; the reply is a RedeemStatusCore.
 */
public class RedeemStatusRequest extends AuthorRestApi<RedeemStatusCore> {

    public RedeemStatusRequest(String url, AuthSession session) {
        super(RedeemStatusCore.class, url, session);
    }

    @Override
    public RedeemStatusCore loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), RedeemStatusCore.class);
    }
}

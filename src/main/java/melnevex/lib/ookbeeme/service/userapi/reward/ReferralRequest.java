package melnevex.lib.ookbeeme.service.userapi.reward;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of the URL with the user's token; the reply is a ReferralCore.
 */
public class ReferralRequest extends AuthorRestApi<ReferralCore> {

    public ReferralRequest(String url, AuthSession session) {
        super(ReferralCore.class, url, session);
    }

    @Override
    public ReferralCore loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), ReferralCore.class);
    }
}

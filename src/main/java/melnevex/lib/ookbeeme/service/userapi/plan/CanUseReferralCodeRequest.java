package melnevex.lib.ookbeeme.service.userapi.plan;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of the URL with the user's token; the reply is a CanUseReferralCodeCore.
 */
public class CanUseReferralCodeRequest extends AuthorRestApi<CanUseReferralCodeCore> {

    public CanUseReferralCodeRequest(String url, AuthSession session) {
        super(CanUseReferralCodeCore.class, url, session);
    }

    @Override
    public CanUseReferralCodeCore loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), CanUseReferralCodeCore.class);
    }
}

package melnevex.lib.ookbeeme.service.userapi.subscription;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of the URL with the user's token; the reply is a MagazineSubscriptionListCore.
 */
public class MagazineSubscriptionListRequest extends AuthorRestApi<MagazineSubscriptionListCore> {

    public MagazineSubscriptionListRequest(String url, AuthSession session) {
        super(MagazineSubscriptionListCore.class, url, session);
    }

    @Override
    public MagazineSubscriptionListCore loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), MagazineSubscriptionListCore.class);
    }
}

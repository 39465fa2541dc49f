package melnevex.lib.ookbeeme.service.userapi.reward;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of the URL with the user's token; the reply is a RewardTransactionsCore.
 */
public class RewardTransactionsRequest extends AuthorRestApi<RewardTransactionsCore> {

    public RewardTransactionsRequest(String url, AuthSession session) {
        super(RewardTransactionsCore.class, url, session);
    }

    @Override
    public RewardTransactionsCore loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), RewardTransactionsCore.class);
    }
}

package melnevex.lib.ookbeeme.service.userapi.trial;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of the URL with the user's token; the reply is a TrialCore.
 */
public class TrialRequest extends AuthorRestApi<TrialCore> {

    public TrialRequest(String url, AuthSession session) {
        super(TrialCore.class, url, session);
    }

    @Override
    public TrialCore loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), TrialCore.class);
    }
}

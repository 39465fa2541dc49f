package melnevex.lib.ookbeeme.service.userapi.plan;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of the URL with the user's token; the reply is a PlansCore.
 */
public class PlansRequest extends AuthorRestApi<PlansCore> {

    public PlansRequest(String url, AuthSession session) {
        super(PlansCore.class, url, session);
    }

    @Override
    public PlansCore loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), PlansCore.class);
    }
}

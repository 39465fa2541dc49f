/*
 * Fetches the author record through the authorized REST client built from the given session;
 * loadDataFromNetwork delegates to fetchAuthor, which can also be called directly, and REST
 * failures propagate.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

public class AuthorCoreRequest extends AuthorRestApi {

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchAuthor();
    }

    public AuthorCoreRequest(String url,AuthSession authSession) {
        super(AuthorCore.class, url,authSession);

    }

    public AuthorCore fetchAuthor()throws Exception{
        return getAuthorRest().getForObject(getUrl(), AuthorCore.class);
    }
}

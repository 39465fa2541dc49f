/*
 * The flag given at construction picks the HTTP method, and the reply body is read as a
 * MagazineSubscriptionCore.
 */
package melnevex.lib.ookbeeme.service.userapi.subscription;

import org.springframework.http.HttpMethod;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * Turns the subscription to a magazine on (PUT) or off (DELETE).
 */
public class MagazineSubscriptionRequest extends AuthorRestApi<MagazineSubscriptionCore> {
    private boolean add;

    public MagazineSubscriptionRequest(String url, AuthSession session, boolean add) {
        super(MagazineSubscriptionCore.class, url, session);
        this.add = add;
    }

    @Override
    public MagazineSubscriptionCore loadDataFromNetwork() throws Exception {
        // No request entity is sent. exchange returns the whole response, so getBody() takes out
        // the parsed reply, which is null when the body is empty.
        return getAuthorRest().exchange(getUrl(), add ? HttpMethod.PUT : HttpMethod.DELETE, null,
                MagazineSubscriptionCore.class).getBody();
    }
}

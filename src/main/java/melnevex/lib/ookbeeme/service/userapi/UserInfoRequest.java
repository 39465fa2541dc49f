/*
 * Loads a PageGroupCore with a GET through AuthorRestApi's author-token RestTemplate. Each load
 * builds a fresh template carrying the session given to the constructor, or a later refreshed one.
 */
package melnevex.lib.ookbeeme.service.userapi;

public class UserInfoRequest extends AuthorRestApi {

    private org.springframework.http.HttpMethod headers;
    private AuthSession author;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchUserInfo();
    }

    public UserInfoRequest(String url, AuthSession author) {
        super(PageGroupCore.class, url, author);
        this.author = author;
    }

    public PageGroupCore fetchUserInfo() throws Exception {
        return getAuthorRest().getForObject(getUrl(), PageGroupCore.class);
    }
}

/*
 * Fetches a profile as a ProfileResult through an authorized GET. loadDataFromNetwork calls
 * fetchAuthor, which lets getAuthorRest map the reply from getUrl() using the session passed to
 * the constructor.
 */
package melnevex.lib.ookbeeme.service.userapi;

public class AuthorRequest
    extends AuthorRestApi<ProfileResult>
{
    private AuthSession authSession;

    public AuthorRequest(String url, AuthSession authSession, String restAPIKey)
    {
        super(ProfileResult.class, url, authSession);
        this.authSession = authSession;
    }

    public ProfileResult fetchAuthor()
        throws Exception
    {
        return getAuthorRest().getForObject(getUrl(), ProfileResult.class);
    }

    @Override
    public ProfileResult loadDataFromNetwork()
        throws Exception
    {
        return fetchAuthor();
    }
}

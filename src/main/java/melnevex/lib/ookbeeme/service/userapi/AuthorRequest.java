package melnevex.lib.ookbeeme.service.userapi;

/**
 * Fetches the author profile at the given URL using the session passed to AuthorRestApi.
 */
public class AuthorRequest
    extends AuthorRestApi<ProfileResult>
{
    private AuthSession requestKey;

    public AuthorRequest(String url, AuthSession requestKey, String restAPIKey)
    {
        super(ProfileResult.class, url, requestKey);
        this.requestKey = requestKey;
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

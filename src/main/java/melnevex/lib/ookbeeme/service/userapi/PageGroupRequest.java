package melnevex.lib.ookbeeme.service.userapi;


/**
 * GET of the URL with the user's token; the reply is a PageGroupCore.
 */
public class PageGroupRequest extends AuthorRestApi<PageGroupCore> {

    public PageGroupRequest(String url, AuthSession session) {
        super(PageGroupCore.class, url, session);
    }

    @Override
    public PageGroupCore loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), PageGroupCore.class);
    }
}

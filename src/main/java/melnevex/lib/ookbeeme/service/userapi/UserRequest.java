package melnevex.lib.ookbeeme.service.userapi;


/**
 * GET of the URL with the user's token; the reply is a ItemRequest.
 */
public class UserRequest extends AuthorRestApi<ItemRequest> {

    public UserRequest(String url, AuthSession session) {
        super(ItemRequest.class, url, session);
    }

    @Override
    public ItemRequest loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), ItemRequest.class);
    }
}

/*
 * Request whose network load returns the result of fetchBoolean, which yields null in this class.
 */
package melnevex.lib.ookbeeme.service.userapi;

public class BooleanAuthorRequest extends AuthorRestApi {

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchBoolean();
    }

    public BooleanAuthorRequest(Class clazz, String url, AuthSession author) {
        super(clazz, url ,author);
    }

    public Boolean fetchBoolean() throws Exception {
        return null;
    }


}

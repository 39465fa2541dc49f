/*
 * GET request that reads a BooleanValueCore through the author REST template, authorized by the
 * given AuthSession; loadDataFromNetwork just delegates to fetchBooleanValue.
 */
package melnevex.lib.ookbeeme.service.userapi;

public class BooleanValueRequest extends AuthorRestApi {

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchBooleanValue();
	}

	public BooleanValueRequest(String url, AuthSession mAuthSession) {
		super(BooleanValueCore.class, url, mAuthSession);
	}

	public BooleanValueCore fetchBooleanValue() throws Exception {
		return getAuthorRest().getForObject(getUrl(), BooleanValueCore.class);
	}

}

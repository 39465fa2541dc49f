/*
 * Fetches an integer value with an authenticated GET and parses it into a ValueResponse.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

public class ValueRequest extends AuthenticatedRestRequest<ValueResponse> {

	private String key;
	private String code;

	/**
	 * key becomes the app code and code the token; unlike the other requests here, no device id is
	 * set.
	 */
	public ValueRequest(String url, String key, String code, int tokenVersion) {
		super(url, ValueResponse.class, key);
		setAuthorzieToken(code);
		setTokenVersion(tokenVersion);
	}

	@Override
	public ValueResponse loadDataFromNetwork() throws Exception {
		return fetchValue();
	}
	
	public ValueResponse fetchValue() throws Exception {
		return (ValueResponse) getCustomHeaderRest().getForObject(getUrl(), ValueResponse.class);
	}

}

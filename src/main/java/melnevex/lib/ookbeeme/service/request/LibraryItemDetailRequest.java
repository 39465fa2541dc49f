package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

/**
 * GET of one item of the user's audio library with a version 2 token.
 */
public class LibraryItemDetailRequest extends AuthenticatedRestRequest<SuccessResponse> {

	public LibraryItemDetailRequest(String url, String appCode, String token, int tokenVersion) {
		super(url, SuccessResponse.class, appCode);
		setAuthorzieToken(token);
		setTokenVersion(tokenVersion);
	}

	@Override
	public SuccessResponse loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(getUrl(), SuccessResponse.class);
	}
}

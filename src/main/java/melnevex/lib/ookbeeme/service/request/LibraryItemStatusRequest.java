package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

/**
 * GET of the state of one item of the user's audio library with a version 2 token.
 */
public class LibraryItemStatusRequest extends AuthenticatedRestRequest<SuccessResponse> {

	public LibraryItemStatusRequest(String url, String appCode, String token, int tokenVersion) {
		super(url, SuccessResponse.class, appCode);
		setAuthorzieToken(token);
		setTokenVersion(tokenVersion);
	}

	@Override
	public SuccessResponse loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(getUrl(), SuccessResponse.class);
	}
}

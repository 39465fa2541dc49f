package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of one item of the user's audio library with the session's token.
 */
public class AuthorLibraryItemDetailRequest extends AuthorRestApi<SuccessResponse> {

	public AuthorLibraryItemDetailRequest(String url, AuthSession authSession) {
		super(SuccessResponse.class, url, authSession);
	}

	@Override
	public SuccessResponse loadDataFromNetwork() throws Exception {
		return getAuthorRest().getForObject(getUrl(), SuccessResponse.class);
	}
}

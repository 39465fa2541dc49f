/*
 * Fetches the chapter list through AuthenticatedRestRequest and binds it to ChapterItemsResponse.
 * The token and its version both come from the caller.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

/**
 * GET of an audiobook's chapter list with a version 2 token.
 */
public class ChaptersRequest extends AuthenticatedRestRequest<ChapterItemsResponse> {

	public ChaptersRequest(String url, String appCode, String token, int tokenVersion) {
		super(url, ChapterItemsResponse.class, appCode);
		// Unlike the wishlist requests, this one does not read the token from UserManager, so the
		// caller decides which session's token is sent.
		setAuthorzieToken(token);
		setTokenVersion(tokenVersion);
	}

	@Override
	public ChapterItemsResponse loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(getUrl(), ChapterItemsResponse.class);
	}
}

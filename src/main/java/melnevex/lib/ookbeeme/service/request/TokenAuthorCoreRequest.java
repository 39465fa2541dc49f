/*
 * Fetches an audiobook's chapter files, binding the reply to AuthorCore, whose YItemList holds the
 * chapters. The caller passes in both the token and its version.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

/**
 * GET of an audiobook's chapter files (download) with a version 2 token.
 */
public class TokenAuthorCoreRequest extends AuthenticatedRestRequest<AuthorCore> {

	public TokenAuthorCoreRequest(String url, String appCode, String token, int tokenVersion) {
		super(url, AuthorCore.class, appCode);
		setAuthorzieToken(token);
		setTokenVersion(tokenVersion);
	}

	@Override
	public AuthorCore loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(getUrl(), AuthorCore.class);
	}
}

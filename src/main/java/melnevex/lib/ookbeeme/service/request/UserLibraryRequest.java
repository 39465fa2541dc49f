/*
 * Fetches the user's library with a token and token version supplied by the caller, and binds the
 * reply to LibraryListResponse. The request goes through AuthenticatedRestRequest's
 * header-carrying rest template.
 */
package melnevex.lib.ookbeeme.service.request;

import k.library.LibraryListResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

/**
 * GET of the user's audio library with a version 2 token.
 */
public class UserLibraryRequest extends AuthenticatedRestRequest<LibraryListResponse> {

	public UserLibraryRequest(String url, String appCode, String token, int tokenVersion) {
		super(url, LibraryListResponse.class, appCode);
		setAuthorzieToken(token);
		setTokenVersion(tokenVersion);
	}

	@Override
	public LibraryListResponse loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(getUrl(), LibraryListResponse.class);
	}
}

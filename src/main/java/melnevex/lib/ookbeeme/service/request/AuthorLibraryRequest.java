/*
 * Works like the other AuthorRestApi requests but binds the reply to LibraryListResponse. The
 * session goes to AuthorRestApi at construction, and the GET on the fixed URL runs through
 * getAuthorRest.
 */
package melnevex.lib.ookbeeme.service.request;

import k.library.LibraryListResponse;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of the user's audio library with the session's token.
 */
public class AuthorLibraryRequest extends AuthorRestApi<LibraryListResponse> {

	public AuthorLibraryRequest(String url, AuthSession authSession) {
		super(LibraryListResponse.class, url, authSession);
	}

	@Override
	public LibraryListResponse loadDataFromNetwork() throws Exception {
		return getAuthorRest().getForObject(getUrl(), LibraryListResponse.class);
	}
}

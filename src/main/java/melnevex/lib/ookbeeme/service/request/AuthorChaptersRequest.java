/*
 * Fetches the chapter list through AuthorRestApi, which receives the URL and the AuthSession. The
 * GET runs through getAuthorRest, and the body binds to ChapterItemsResponse, whose AbItemList
 * holds one SyncPlanner per chapter.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * GET of an audiobook's chapter list with the session's token.
 */
public class AuthorChaptersRequest extends AuthorRestApi<ChapterItemsResponse> {

	public AuthorChaptersRequest(String url, AuthSession authSession) {
		super(ChapterItemsResponse.class, url, authSession);
	}

	@Override
	public ChapterItemsResponse loadDataFromNetwork() throws Exception {
		return getAuthorRest().getForObject(getUrl(), ChapterItemsResponse.class);
	}
}

/*
 * Robolectric test of bookmark sync through the library API. After signing in against the local
 * test server, a bookmark named "Cover" is submitted for one issue, and the bookmark list read
 * back for that issue must start with it. Both calls use the signed-in user's id and access token
 * with the configured app id.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;

import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.service.libraryapi.ClientLibraryAPIService;
import melnevex.lib.ookbeeme.service.libraryapi.model.SubmitSyncBookMarkRequestInfo;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.v3.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bookmark set in the reader is synced to the user library and read back. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobsTest {
    @Test
    public void bookmarkSync() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        UserManager users = UserManager.getInstance();
        String appId = AppConfig.getInstance().getAppId();
        ApiServiceManager api = new ApiServiceManager();
        api.start(RuntimeEnvironment.getApplication());
        AuthSession token = AccountFixture.signIn(api, "Lee");

        ClientLibraryAPIService library = users.getApi().getLibraryApi();
        String issue = "M100-0001";
        // Only the mark name is read back; the numbers and "Magazine" are sent but not asserted.
        Spice.run(library.requestSubmitSyncBookmark(appId, token.getUserId(), token.getAccessToken(), issue,
                new SubmitSyncBookMarkRequestInfo("Cover", 2, 0, 3, "Magazine")));
        // get(0) needs a non-empty list; an empty one throws IndexOutOfBoundsException instead of
        // a plain assertion failure.
        assertEquals("Cover", Spice.run(library.requestGetSyncBookmarkInfo(appId, token.getUserId(),
                token.getAccessToken(), issue)).getData().getList().get(0).getMarkName());
    }
}

/*
 * Robolectric test of last-page sync: after signing in, page index 2 is submitted for issue
 * M100-0001 with "M100" as the extra code, and reading the same issue back must return 2.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;

import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.service.libraryapi.ClientLibraryAPIService;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.v3.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The last page read of a title, synced with the user library. */
@RunWith(RobolectricTestRunner.class)
public class LastPageJobsTest {
    @Test
    public void lastPageRead() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        UserManager users = UserManager.getInstance();
        String appId = AppConfig.getInstance().getAppId();
        ApiServiceManager api = new ApiServiceManager();
        api.start(RuntimeEnvironment.getApplication());
        AuthSession token = AccountFixture.signIn(api, "Lee");

        ClientLibraryAPIService library = users.getApi().getLibraryApi();
        String issue = "M100-0001";
        // The submit's answer is not checked; a failing submit stops the test only through the
        // AssertionError that Spice.run throws on a failed status.
        Spice.run(library.requestSubmitSyncLatestPage(appId, token.getUserId(), token.getAccessToken(), issue, "M100", 2));
        // The read uses the same app id, user and token as the submit, so it reads back that
        // user's own value.
        assertEquals(2, Spice.run(library.requestGetSyncLatestPage(appId, token.getUserId(), token.getAccessToken(),
                issue)).getData().getLastpageindexe());
    }
}

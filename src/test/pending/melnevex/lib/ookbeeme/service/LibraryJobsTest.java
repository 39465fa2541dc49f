package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;

import com.melnevex.buffet.TestServer;

import melnevex.lib.AppUtils2;
import melnevex.lib.ookbeeme.service.client.ClientApi;
import melnevex.lib.ookbeeme.service.libraryapi.ClientLibraryAPIService;
import melnevex.lib.ookbeeme.service.libraryapi.model.SubmitSyncBookMarkRequestInfo;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.v3.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signed-in library work: bookmarks and the last page read, synced with the user library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    @Test
    public void bookmarksAndLastPage() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        UserManager users = UserManager.getInstance();
        ClientApi client = users.getApi().getHistoryApi();
        String appId = AppConfig.getInstance().getAppId();
        String email = "lib" + System.nanoTime() + "@example.com";
        Spice.run(client.registerAccount(email, "secret1", "Lee", "Reader", "me", "test", "unspecified", null));
        AuthSession token = Spice.run(client.requestLoginWithCredentials(email, "secret1",
                AppUtils2.getDeviceAgent(), appId)).getData();
        users.login(new UserSession(email), token, false);

        ClientLibraryAPIService library = users.getApi().getLibraryApi();
        String issue = "M100-0001";
        Spice.run(library.requestSubmitSyncBookmark(appId, token.getUserId(), token.getAccessToken(), issue,
                new SubmitSyncBookMarkRequestInfo("Cover", 2, 0, 3, "Magazine")));
        assertEquals("Cover", Spice.run(library.requestGetSyncBookmarkInfo(appId, token.getUserId(),
                token.getAccessToken(), issue)).getData().getList().get(0).getMarkName());

        Spice.run(library.requestSubmitSyncLatestPage(appId, token.getUserId(), token.getAccessToken(), issue, "M100", 2));
        assertEquals(2, Spice.run(library.requestGetSyncLatestPage(appId, token.getUserId(), token.getAccessToken(),
                issue)).getData().getLastpageindexe());

    }
}

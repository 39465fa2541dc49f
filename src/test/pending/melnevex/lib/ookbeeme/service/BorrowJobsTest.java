package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertTrue;

import com.melnevex.buffet.TestServer;

import melnevex.lib.AppUtils2;
import melnevex.lib.ookbeeme.service.client.ClientApi;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.v3.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import readonline.api.ReadOnlineService;

/** A title read online: its borrow is extended while the reader stays open and returned when it closes. */
@RunWith(RobolectricTestRunner.class)
public class BorrowJobsTest {
    @Test
    public void borrowExtendAndReturn() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        UserManager users = UserManager.getInstance();
        ClientApi client = users.getApi().getHistoryApi();
        String appId = AppConfig.getInstance().getAppId();
        String email = "lib" + System.nanoTime() + "@example.com";
        Spice.run(client.registerAccount(email, "secret1", "Lee", "Reader", "me", "test", "unspecified", null));
        AuthSession token = Spice.run(client.requestLoginWithCredentials(email, "secret1",
                AppUtils2.getDeviceAgent(), appId)).getData();
        users.login(new UserSession(email), token, false);

        String issue = "B201";
        assertTrue(Spice.run(ReadOnlineService.getInstance().extendBorrow(token, issue)).getData().isSuccess());
        assertTrue(Spice.run(ReadOnlineService.getInstance().returnBorrow(token, issue)).getData().isSuccess());
    }
}

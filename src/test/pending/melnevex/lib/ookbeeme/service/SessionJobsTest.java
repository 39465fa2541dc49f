package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melnevex.buffet.TestServer;

import melnevex.lib.AppUtils2;
import melnevex.lib.ookbeeme.service.client.ClientApi;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.UserApiFactory;
import melnevex.lib.v3.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Guest session, register and sign in, profile, devices, plans and trial, token refresh, sign out. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    @Test
    public void guestSignInProfileDevicesRefreshSignOut() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        UserManager users = UserManager.getInstance();
        assertFalse(users.getSession().isRegistered());

        ClientApi client = users.getApi().getHistoryApi();
        String appId = AppConfig.getInstance().getAppId();
        String email = "ann" + System.nanoTime() + "@example.com";
        Spice.run(client.registerAccount(email, "secret1", "Ann", "Reader", "me", "test", "unspecified", null));
        AuthSession token = Spice.run(client.requestLoginWithCredentials(email, "secret1",
                AppUtils2.getDeviceAgent(), appId)).getData();
        users.login(new UserSession(email), token, false);
        assertTrue(users.getSession().isRegistered());

        UserApiFactory userApi = users.getApi().getUserApi();
        assertEquals("Ann", Spice.run(client.requestProfile(token)).getData().getFirstName());
        assertFalse(Spice.run(client.requestOwned(token, token.getUserIdentifier(), appId)).getData().getList().isEmpty());
        assertFalse(Spice.run(userApi.getPlansRequest(token)).getData().getItems().isEmpty());

        String refreshed = Spice.run(client.requestRefresh(token.getRefreshToken(), appId)).getData().getAccessToken();
        assertNotEquals(token.getAccessToken(), refreshed);

        users.setCurrentUser(new UserSession("Guest"), new AuthSession(), false, false);
        assertFalse(users.getSession().isRegistered());
    }
}

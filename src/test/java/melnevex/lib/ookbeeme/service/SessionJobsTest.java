/*
 * Drives one fresh account through its whole life against the test server. It registers a new
 * address, signs in through the app's two-step login and reads the profile, owned items and plans
 * with the stored token. It then refreshes the token and drops back to a guest. Single requests go
 * through Spice.run, which blocks until the answer arrives. ApiServiceManager calls report into a
 * one-slot box that AccountFixture.await reads, so each step starts only after the previous one
 * has answered.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.service.client.ClientApi;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;
import melnevex.lib.ookbeeme.service.userapi.RefreshResponse;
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
        // Before sign in, the session is the unregistered one.
        assertFalse(users.getSession().isRegistered());

        ClientApi client = users.getApi().getHistoryApi();
        String appId = AppConfig.getInstance().getAppId();
        // The nanoTime suffix gives each run its own address, so registering never meets an
        // account left by an earlier run.
        String email = "ann" + System.nanoTime() + "@example.com";
        Spice.run(client.registerAccount(email, "secret1", "Ann", "Reader", "me", "test", "unspecified", null));
        // sign in as the app does: credentials, then the token chain that stores the session
        ApiServiceManager api = new ApiServiceManager();
        api.start(RuntimeEnvironment.getApplication());
        // One slot is reused by every ApiServiceManager callback below, and each await comes
        // straight after the call that fills it.
        Object[] box = new Object[1];
        api.loginWithCredentials(email, "secret1", AccountFixture.<LoginResponse>into(box));
        // The access token from the credential login feeds the token login, and the assert after
        // it shows that this second step is what stores the session.
        String accessToken = ((LoginResponse) AccountFixture.await(box)).getData().getAccessToken();
        api.loginWithToken(email, accessToken, AccountFixture.<LoginResponse>into(box));
        AccountFixture.await(box);
        assertTrue(users.getSession().isRegistered());
        // This is the token the session now holds, and it authorizes every request below.
        AuthSession token = users.getSession().getUser().getToken();

        UserApiFactory userApi = users.getApi().getUserApi();
        assertEquals("Ann", Spice.run(client.requestProfile(token)).getData().getFirstName());
        assertEquals("unspecified", Spice.run(client.requestProfile(token)).getData().getGender());   // the gender given at registration is kept
        assertFalse(Spice.run(client.requestOwned(token, token.getUserIdentifier(), appId)).getData().getList().isEmpty());
        assertFalse(Spice.run(userApi.getPlansRequest(token)).getData().getItems().isEmpty());

        // The old token is kept so the assert can show the refresh put a different one into the
        // session.
        String before = token.getAccessToken();
        api.refreshAuthorization(email, AccountFixture.<RefreshResponse>into(box), true, false);
        AccountFixture.await(box);
        assertNotEquals(before, users.getSession().getUser().getToken().getAccessToken());

        // Signing out installs a "Guest" user with an empty AuthSession, after which the session
        // reads as unregistered again.
        users.setCurrentUser(new UserSession("Guest"), new AuthSession(), false, false);
        assertFalse(users.getSession().isRegistered());
    }
}

/*
 * Robolectric tests of signed-in account calls against the local test server. Each test starts the
 * server and an ApiServiceManager through started(), signs in through AccountFixture, then sends
 * requests either directly with Spice.run or through the manager's queue. Queued callbacks fill a
 * one-element box that AccountFixture.await reads. Server behaviour is checked from LocalServer's
 * request log through count, which matches logged requests against a path pattern. The token test
 * shortens the token lifetime only for its sign-in, then checks that two queued requests cause
 * exactly one refresh.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melnevex.buffet.AppLoader;
import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailResponse;
import melnevex.lib.ookbeeme.service.userapi.UploadUrlInfo;
import melnevex.lib.ookbeeme.service.userapi.UserApiFactory;
import melnevex.lib.ookbeeme.service.userapi.device.ListResponse;
import melnevex.lib.ookbeeme.service.userapi.plan.PlansCore;
import melnevex.lib.ookbeeme.service.userapi.trial.TrialCore;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requests held while an expired token is refreshed, the avatar, the corporate step of sign-in, push registration, the trial. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Shared setup: the local server is started before a new manager, so the sign-in that follows
     * in each test talks to that server.
     */
    private static ApiServiceManager started() {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        ApiServiceManager api = new ApiServiceManager();
        api.start(app);
        return api;
    }

    @Test
    public void heldRequestsGoOutWithTheRefreshedToken() throws Exception {
        ApiServiceManager api = started();
        System.setProperty("server.tokenTtl", "8000"); // the server gives this sign-in's tokens eight seconds
        final AuthSession token;
        // The finally clears the property even if sign-in throws, so later sign-ins get the
        // server's usual token lifetime.
        try {
            token = AccountFixture.signIn(api, "Tess");
        } finally {
            System.clearProperty("server.tokenTtl");
        }
        // Polls until the eight-second token has run out; both requests below are then sent with
        // an expired token.
        AccountFixture.await(token::isExpired);
        assertTrue(token.isExpired());
        // The baseline is taken after the sign-in, so only refreshes caused by the two requests
        // below are counted.
        int refreshes = count("meauth/accesstoken/refresh");

        // as the devices screen does; the plans go through the same queue
        api.setServiceHolder(UserManager.getInstance().getSession());
        Object[] devices = new Object[1];
        Object[] plans = new Object[1];
        api.requestOwnedItems(AccountFixture.into(devices));
        api.requestUserSettings(AccountFixture.into(plans));
        assertFalse(((ListResponse) AccountFixture.await(devices)).getData().getList().isEmpty());
        assertFalse(((PlansCore) AccountFixture.await(plans)).getData().getItems().isEmpty());
        // Two requests sent with the same expired token must raise the count by exactly one: e.g.
        // a baseline of 0 must become 1, not 2, so the second request has to wait for the first
        // refresh instead of starting its own.
        assertEquals(refreshes + 1, count("meauth/accesstoken/refresh"));
        // The session's token must differ from the expired one still held in token.
        assertNotEquals(token.getAccessToken(), UserManager.getInstance().getSession().getUser().getToken().getAccessToken());
    }

    @Test
    public void avatarUploadedAndShownWithTheProfile() throws Exception {
        ApiServiceManager api = started();
        AuthSession token = AccountFixture.signIn(api, "Ava");
        UserApiFactory userApi = UserManager.getInstance().getApi().getUserApi();
        String appCode = AppConfig.getInstance().getAppCode();
        // target carries both the URL the picture is sent to and the key that the commit request
        // below passes back to the server.
        UploadUrlInfo target = Spice.run(userApi.getAvatarUploadTargetRequest(appCode, token.getUserId())).getData();
        // the picture itself goes to the address the server gave (the app has no code that sends it)
        HttpURLConnection upload = (HttpURLConnection) new URL(target.getUploadPostUrl()).openConnection();
        upload.setRequestMethod("PUT");
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // The PUT must succeed before the commit, which refers to the stored picture only through
        // the upload key.
        assertEquals(200, upload.getResponseCode());
        assertTrue(Spice.run(userApi.getAvatarCommitRequest(appCode, token.getUserId(), token, target.getUploadKey())).getData().isSuccess());

        // the drawer header asks for the profile through the queue and shows its picture
        Object[] box = new Object[1];
        api.enqueueProfileRequest(UserManager.getInstance().getApi().getHistoryApi().requestProfile(token), AccountFixture.into(box));
        // The profile's image URL must equal the upload URL, so the server serves the picture from
        // where it was put.
        assertEquals(target.getUploadPostUrl(), ((ProfileDetailResponse) AccountFixture.await(box)).getData().getProfileImageUrl());
    }

    @Test
    public void corporateStepKeepsTheAppOfAnAccountWithNoCorporatePlan() throws Exception {
        ApiServiceManager api = started();
        AccountFixture.signIn(api, "Cora");
        // authorize/withcorporate answered with the app's own code: no switch to a corporate app
        assertEquals(AppLoader.appCode, AppConfig.getInstance().getAppCode());
        assertFalse(AppPrefs.getApplicationPrefs(RuntimeEnvironment.getApplication()).contains("coperateAppCode"));
        // The corporate step was still requested during sign-in, even though it changed nothing.
        assertTrue(count("authorize/withcorporate") > 0);
        // Spice.run signals a failed status as an AssertionError whose message carries the HTTP
        // status, here 404. The IllegalStateException is not caught by this catch, so a successful
        // answer fails the test.
        try {
            Spice.run(UserManager.getInstance().getApi().getUserApi().getCorporateRequest(UserManager.getInstance().getSession().getUser().getToken()));
            throw new IllegalStateException("an account with no corporate plan got one");
        } catch (AssertionError none) {
            assertTrue(none.getMessage(), none.getMessage().contains("404"));
        }
        assertNull(UserManager.getInstance().getSession().getUser().getCorporateInfo());   // no company package in the session
    }

    @Test
    public void pushRegisteredForTheSignedInDevice() throws Exception {
        ApiServiceManager api = started();
        AuthSession token = AccountFixture.signIn(api, "Pia");
        String appId = AppConfig.getInstance().getAppId();
        assertTrue(Spice.run(UserManager.getInstance().getApi().getUserApi().getRegisterPushRequest(token, "arn-1", appId)).getData().isSuccess());
        assertTrue(Spice.run(UserManager.getInstance().getApi().getCacheApi().createRequest(token, "gcm-1", appId)).getData().isSuccess());
        // The regular expressions accept any app segment ("[^/]+") and any device id (".+");
        // exactly one registration of each kind must be logged.
        assertEquals(1, count("/user/" + token.getUserId() + "/app/[^/]+/authorizeddevices/deva/.+/registerpush"));
        assertEquals(1, count("/user/" + token.getUserId() + "/gcm/deviceToken/gcm-1"));
    }

    @Test
    public void trialAskedForTheSignedInAccount() throws Exception {
        ApiServiceManager api = started();
        AuthSession token = AccountFixture.signIn(api, "Tia");
        Object[] box = new Object[1];
        api.requestUserInfo(AccountFixture.into(box));
        // The trial call goes through the manager's queue; the answer's value must be false, and
        // the server must have seen exactly one trial request for this user.
        assertFalse(((TrialCore) AccountFixture.await(box)).getData().getValue()); // the server offers no trial here
        assertEquals(1, count("/user/" + token.getUserId() + "/trial"));
    }

    /** How many requests the server saw whose path ends as the pattern says. */
    private static int count(String pattern) {
        // The pattern is a regular expression prefixed with ".*", and String.matches needs the
        // whole string to match, so it must reach the end: e.g. "/trial" matches "GET
        // /user/7/trial" but not "GET /user/7/trial?x=1". Regex characters such as "." in a
        // pattern are not literal.
        int n = 0;
        for (String r : LocalServer.requests()) {
            n += r.matches(".*" + pattern) ? 1 : 0;
        }
        return n;
    }
}

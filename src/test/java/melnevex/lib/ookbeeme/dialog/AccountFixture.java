package melnevex.lib.ookbeeme.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Callable;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the account tests share: the app started to its home screen, an account on the local server, waiting for answers. */
public final class AccountFixture {
    private AccountFixture() {
    }

    /** Starts the app from the manifest's launcher and returns the screen it opens. */
    public static FragmentActivity home() throws Exception {
        return (FragmentActivity) homeController().get();
    }

    /** The same start, with the home screen's controller, for tests that rebuild it. */
    public static ActivityController<? extends Activity> homeController() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // a first run has the screen measured before the home screen opens
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
    }

    /**
     * Takes down every window the test left open, so that work still arriving from its threads
     * (covers, replies) lays out nothing in the next test's start.
     */
    public static void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
    }

    /** A finger's tap on the view's centre, sent through its window as the touch screen sends it. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens sign-in as the drawer's sign-in row does and returns the dialog. */
    public static SignInDialog signInDialog(FragmentActivity home) {
        DrawerManager.getInstance().getDrawerListener().showSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        return (SignInDialog) home.getSupportFragmentManager().findFragmentByTag("SIGN_IN_DIALOG_FRAGMENT_TAG");
    }

    /** Opens the settings hub as the drawer's settings row does and returns it. */
    public static QuickSettingFragment settingsHub(FragmentActivity home) {
        DrawerManager.getInstance().getDrawerListener().openSettings();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuickSettingFragment) return (QuickSettingFragment) f;
        }
        throw new AssertionError("no settings hub");
    }

    /** Registers an account on the local server, as another device would have. */
    public static void register(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.url("userapi")
                + "meauth/melnevex/user/" + email + "/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"firstName\":\"Ann\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new AssertionError("register: " + c.getResponseCode());
    }

    /** Signs the account in on another device, with the login hash the app sends (password "secret1"). */
    public static void signInElsewhere(String email, String deviceId) throws Exception {
        String first = sha256("secret1|" + email.toLowerCase(Locale.ROOT));
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.url("userapi") + "meauth/melnevex/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"userName\":\"" + email + "\",\"passwordHash\":\"" + sha256(email.toUpperCase(Locale.ROOT) + "|" + first + "|n1")
                    + "\",\"nonce\":\"n1\",\"deviceId\":\"" + deviceId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new AssertionError("sign-in elsewhere: " + c.getResponseCode());
    }

    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A request listener that puts the answer (or the SpiceException) into box[0]. */
    public static <T> RequestListener<T> spiceInto(final Object[] box) {
        return new RequestListener<T>() {
            @Override
            public void onRequestSuccess(T data) {
                box[0] = data;
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                box[0] = e;
            }
        };
    }

    /** A callback that puts the answer (or the ServiceError) into box[0]. */
    public static <T> ResponseCallback<T> into(final Object[] box) {
        return new ResponseCallback<T>() {
            @Override
            public void onSuccess(T data) {
                box[0] = data;
            }

            @Override
            public void onFailure(ServiceError error) {
                box[0] = error;
            }
        };
    }

    /** Waits until box[0] holds an answer, empties the box and returns the answer; an error fails the test. */
    public static Object await(final Object[] box) throws Exception {
        await(() -> box[0] != null);
        Object answer = box[0];
        box[0] = null;
        if (answer instanceof ServiceError) {
            throw new AssertionError("no answer: " + ((ServiceError) answer).getCode() + " " + ((ServiceError) answer).getMessage());
        }
        if (answer == null || answer instanceof Exception) {
            throw new AssertionError("no answer: " + answer);
        }
        return answer;
    }

    /** Registers a new account on the server and signs it in as the sign-in dialog does (api.signIn); returns its email. */
    public static String signInNew(ApiServiceManager api, String prefix) throws Exception {
        String email = prefix + System.nanoTime() + "@example.com";
        register(email, "secret1");
        Object[] box = new Object[1];
        api.signIn(email, "secret1", into(box));
        if (!(await(box) instanceof LoginResponse)) throw new AssertionError("not signed in: " + email);
        return email;
    }

    /** Registers a new account through the app's client and signs it in as the app does (credentials, then the token chain); returns its token. */
    public static AuthSession signIn(ApiServiceManager api, String firstName) throws Exception {
        String email = firstName.toLowerCase(Locale.ROOT) + System.nanoTime() + "@example.com";
        Object[] box = new Object[1];
        api.getSpiceManager().execute(UserManager.getInstance().getApi().getHistoryApi().registerAccount(email, "secret1", firstName,
                "Reader", "me", "test", "unspecified", null), into(box));
        await(box);
        api.loginWithCredentials(email, "secret1", into(box));
        api.loginWithToken(email, ((LoginResponse) await(box)).getData().getAccessToken(), into(box));
        await(box);
        return UserManager.getInstance().getSession().getUser().getToken();
    }
}

package melnevex.lib.ookbeeme.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the account tests share: the app started to its home screen, an account on the local server, waiting for answers. */
public final class AccountFixture {
    private AccountFixture() {
    }

    /** Starts the app from the manifest's launcher and returns the screen it opens. */
    public static FragmentActivity home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // a first run has the screen measured before the home screen opens
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return (FragmentActivity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Registers an account on the local server, as another device would have. */
    public static void register(String email, String password) throws Exception {
        post("meauth/melnevex/user/" + email + "/register",
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"firstName\":\"Ann\"}");
    }

    /** Signs the account in on another device, with the login hash the app sends. */
    public static void signInElsewhere(String email, String password, String deviceId) throws Exception {
        String first = sha256(password + "|" + email.toLowerCase(Locale.ROOT));
        post("meauth/melnevex/login", "{\"userName\":\"" + email + "\",\"passwordHash\":\""
                + sha256(email.toUpperCase(Locale.ROOT) + "|" + first + "|n1") + "\",\"nonce\":\"n1\",\"deviceId\":\"" + deviceId + "\"}");
    }

    /** Registers a new account and signs the app in with it, as the sign-in dialog does; returns its e-mail. */
    public static String signIn(Context context, String password) throws Exception {
        String email = "reader" + System.nanoTime() + "@example.com";
        register(email, password);
        ApiServiceManager api = new ApiServiceManager();
        api.start(context);
        final Object[] box = new Object[1];
        api.signIn(email, password, new ResponseCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
                box[0] = response;
            }

            @Override
            public void onFailure(ServiceError error) {
                box[0] = error.getCode() + " " + error.getMessage();
            }
        });
        await(() -> box[0] != null);
        if (!UserManager.getInstance().getSession().isRegistered()) throw new AssertionError("sign-in: " + box[0]);
        return email;
    }

    private static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.url("userapi") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new AssertionError(path + ": " + c.getResponseCode());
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
}

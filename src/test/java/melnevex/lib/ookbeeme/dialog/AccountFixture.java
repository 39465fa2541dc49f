package melnevex.lib.ookbeeme.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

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

    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

package melnevex.lib.ookbeeme.activity.dialog;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevex.buffet.R;
import com.melnevex.buffet.server.LocalServer;

import melnevex.lib.ookbeeme.dialog.AccountFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Forgot password, opened from sign-in's link: the e-mail typed on the screen goes to the server's reset request, and the screen confirms it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class ForgotPasswordTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    @Test
    public void resetRequestIsSentAndConfirmed() throws Exception {
        FragmentActivity home = AccountFixture.home();
        AccountFixture.signInDialog(home).getView().findViewById(R.id.txt_forgotpass).performClick();
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        ForgotPassActivityDialog screen = Robolectric.buildActivity(ForgotPassActivityDialog.class, started).setup().get();
        ((EditText) screen.findViewById(R.id.edt_email)).setText("ann@example.com");
        Dialog signIn = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.button1).performClick();

        long end = System.currentTimeMillis() + 20000;
        while (ShadowDialog.getLatestDialog() == signIn && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        TextView message = (TextView) confirm.findViewById(R.id.txtDetail);
        assertTrue(message.getText().toString().contains("check your e-mail"));
        boolean sent = false;
        for (String request : LocalServer.requests()) {
            sent |= request.startsWith("POST") && request.contains("/resetpassword");
        }
        assertTrue(sent);
    }
}

package melnevex.lib.ookbeeme.activity.dialog;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Forgot password: the e-mail typed on the screen goes to the server's reset request, and the screen confirms it. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void resetRequestIsSentAndConfirmed() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        ForgotPassActivityDialog screen = Robolectric.buildActivity(ForgotPassActivityDialog.class).setup().get();
        ((EditText) screen.findViewById(R.id.edt_email)).setText("ann@example.com");
        screen.findViewById(R.id.button1).performClick();

        long end = System.currentTimeMillis() + 20000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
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

package melnevex.lib.ookbeeme.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.time.Duration;

import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.service.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Register, opened from sign-in's "create an account", its fields as wide as the screen and its passwords as dots: after a mistake is corrected, the new account is created on the server and the screen signs it in and closes with RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class RegisterTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    @Test
    public void newAccountIsCreatedAndSignedIn() throws Exception {
        FragmentActivity home = AccountFixture.home();
        AccountFixture.signInDialog(home).getView().findViewById(R.id.txt_create_new_account).performClick();
        Intent started = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        Register screen = Robolectric.buildActivity(Register.class, started).setup().get();
        String email = "new" + System.nanoTime() + "@example.com";
        ((EditText) screen.findViewById(R.id.edt_firstname)).setText("Ann");
        ((EditText) screen.findViewById(R.id.edt_lastname)).setText("Reader");
        ((EditText) screen.findViewById(R.id.edt_email)).setText(email);
        ((EditText) screen.findViewById(R.id.edt_password)).setText("secret1");
        ((EditText) screen.findViewById(R.id.edt_retype)).setText("secret2");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int id : new int[]{R.id.edt_firstname, R.id.edt_lastname, R.id.edt_email, R.id.edt_password, R.id.edt_retype}) {
            View field = screen.findViewById(id);
            assertEquals(((View) field.getParent()).getWidth(), field.getWidth());   // each field takes the screen's width
        }
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022", ((EditText) screen.findViewById(R.id.edt_password)).getLayout().getText().toString());   // passwords show as dots
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022", ((EditText) screen.findViewById(R.id.edt_retype)).getLayout().getText().toString());
        ((CheckBox) screen.findViewById(R.id.checkbox_agree_policy)).setChecked(true);
        screen.findViewById(R.id.btn_register).performClick();
        // a mistake is reported and the form stays usable: corrected, it registers
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("password not match.", ((TextView) error.findViewById(R.id.txtDetail)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) screen.findViewById(R.id.edt_retype)).setText("secret1");
        screen.findViewById(R.id.btn_register).performClick();

        long end = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertTrue(UserManager.getInstance().getSession().isRegistered());
        assertEquals(email, UserManager.getInstance().getSession().getUser().getUserName());

        // back on the home screen, the sign-in dialog that started it closes
        Shadows.shadowOf(home).receiveResult(started, Activity.RESULT_OK, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("SIGN_IN_DIALOG_FRAGMENT_TAG"));
    }

    /** Held sideways, the form scrolls to Register and Cancel, each with its full height, and Cancel closes it. */
    @Test
    @Config(qualifiers = "+land")
    public void buttonsAreReachedSideways() throws Exception {
        FragmentActivity home = AccountFixture.home();
        AccountFixture.signInDialog(home).getView().findViewById(R.id.txt_create_new_account).performClick();
        Register screen = Robolectric.buildActivity(Register.class, Shadows.shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        for (int id : new int[]{R.id.btn_register, R.id.btn_cancel}) {
            View button = screen.findViewById(id);
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);   // scrolled to
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Rect shown = new Rect();
            assertTrue(button.getWidth() + "x" + button.getHeight(), button.getHeight() >= button.getMinimumHeight()
                    && button.getGlobalVisibleRect(shown) && shown.height() == button.getHeight());
        }
        screen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
    }
}

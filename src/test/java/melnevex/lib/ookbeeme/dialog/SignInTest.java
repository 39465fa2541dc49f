package melnevex.lib.ookbeeme.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.melnevex.buffet.R;

import java.time.Duration;

import melnevex.lib.ookbeeme.service.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Sign in from the home screen: the drawer's sign-in opens the dialog, and a registered e-mail and password, typed into fields as wide as the dialog (the password as dots), sign the user in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class SignInTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    @Test
    public void registeredUserSignsIn() throws Exception {
        FragmentActivity home = AccountFixture.home();
        String email = "reader" + System.nanoTime() + "@example.com";
        AccountFixture.register(email, "secret1");

        SignInDialog dialog = AccountFixture.signInDialog(home);
        assertNotNull(dialog);
        View root = dialog.getView();
        EditText user = (EditText) root.findViewById(R.id.edt_user);
        EditText password = (EditText) root.findViewById(R.id.edt_password);
        AccountFixture.touch(user);
        user.setText(email);
        AccountFixture.touch(password);
        password.setText("secret1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(root.getWidth(), user.getWidth());       // the fields take the dialog's width
        assertEquals(root.getWidth(), password.getWidth());
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022", password.getLayout().getText().toString());   // the password shows as dots
        AccountFixture.touch(root.findViewById(R.id.btn_signin));

        AccountFixture.await(() -> UserManager.getInstance().getSession().isRegistered());
        assertTrue(UserManager.getInstance().getSession().isRegistered());
        assertEquals(email, UserManager.getInstance().getSession().getUser().getUserName());
        // the drawer's header follows the new session
        AccountFixture.await(() -> home.findViewById(R.id.txt_signin_here).getVisibility() == View.GONE);
        assertEquals(View.GONE, home.findViewById(R.id.txt_signin_here).getVisibility());
    }

    /** Enter on the password field signs in too, and the name typed is the one remembered for the next sign-in. */
    @Test
    public void enterSignsInAndRemembersTheName() throws Exception {
        FragmentActivity home = AccountFixture.home();
        String email = "reader" + System.nanoTime() + "@example.com";
        AccountFixture.register(email, "secret1");

        SignInDialog dialog = AccountFixture.signInDialog(home);
        EditText password = (EditText) dialog.getView().findViewById(R.id.edt_password);
        ((EditText) dialog.getView().findViewById(R.id.edt_user)).setText(email);
        password.setText("secret1");
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        AccountFixture.await(() -> !dialog.getSavedUsernames().isEmpty());   // saved once the sign-in answers
        assertTrue(UserManager.getInstance().getSession().isRegistered());
        assertTrue(dialog.getSavedUsernames().toString(), dialog.getSavedUsernames().contains(email));
    }
}

package melnevex.lib.ookbeeme.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.melnevex.buffet.R;

import melnevex.lib.ookbeeme.service.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Sign in from the home screen: the drawer's sign-in opens the dialog, and a registered e-mail and password sign the user in. */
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
        ((EditText) root.findViewById(R.id.edt_user)).setText(email);
        ((EditText) root.findViewById(R.id.edt_password)).setText("secret1");
        root.findViewById(R.id.btn_signin).performClick();

        AccountFixture.await(() -> UserManager.getInstance().getSession().isRegistered());
        assertTrue(UserManager.getInstance().getSession().isRegistered());
        assertEquals(email, UserManager.getInstance().getSession().getUser().getUserName());
        // the drawer's header follows the new session
        AccountFixture.await(() -> home.findViewById(R.id.txt_signin_here).getVisibility() == View.GONE);
        assertEquals(View.GONE, home.findViewById(R.id.txt_signin_here).getVisibility());
    }
}

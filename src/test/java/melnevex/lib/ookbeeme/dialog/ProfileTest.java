/*
 * Drives one freshly signed-in account through the profile dialog against the local test server:
 * the dialog shows the account and its points, the password is changed and the new one signs in,
 * the points history lists the account's one transaction, and the user signs out.
 * AccountFixture.await polls until each asynchronous screen or server answer appears. A one-slot
 * array receives the callback's result from the sign-in call. The steps depend on their order: the
 * new password is tried only after the save form has closed, and sign-out comes last so that every
 * earlier check sees a registered session.
 */
package melnevex.lib.ookbeeme.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.activity.dialog.HoneyPointInformationActivityDialog;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Profile: the drawer header's profile shows the signed-in account and its points; the password is changed; the points history lists the account's transactions; the user signs out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class ProfileTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    @Test
    public void profilePasswordAndPoints() throws Exception {
        // The server is started before the activity and the API manager are built, so the requests
        // they make below can be answered.
        TestServer.start(RuntimeEnvironment.getApplication());
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ApiServiceManager api = new ApiServiceManager();
        api.start(home);
        String email = AccountFixture.signInNew(api, "profile");
        // A one-slot array lets the callback that AccountFixture.into wraps hand back its result,
        // because a lambda can only capture effectively final locals while the array's slot stays
        // writable.
        final Object[] box = new Object[1];
        assertTrue(UserManager.getInstance().getSession().isRegistered());

        // as the drawer header does for a signed-in user
        UserProfileDialogFragment profile = UserProfileDialogFragment.newInstance();
        // The context is set before show, as the drawer header does for this fragment.
        profile.setContext(home);
        profile.show(home.getSupportFragmentManager(), "USER_PROFILE_DIALOG_FRAGMENT_TAG");
        AccountFixture.await(() -> profile.getView() != null);
        View root = profile.getView();
        TextView points = (TextView) root.findViewById(R.id.txt_point);
        // The points load asynchronously, so the text is awaited until it has its final form; a
        // new account then reads exactly "0 Point".
        AccountFixture.await(() -> points.getText().toString().endsWith("Point"));
        assertEquals("0 Point", points.getText().toString());
        assertEquals(email, ((TextView) root.findViewById(R.id.txtMelnevexID)).getText().toString());

        root.findViewById(R.id.change_password_frameLayout).performClick();
        // The save button exists only once the change-password form has been shown, so waiting for
        // it proves the form opened.
        AccountFixture.await(() -> root.findViewById(R.id.txtview_profile_password_save) != null);
        ((EditText) root.findViewById(R.id.edittext_profile_password_currentpassword)).setText("secret1");
        ((EditText) root.findViewById(R.id.edittext_profile_password_newpassword)).setText("secret2");
        ((EditText) root.findViewById(R.id.edittext_profile_password_retypepassword)).setText("secret2");
        root.findViewById(R.id.txtview_profile_password_save).performClick();
        // The save button leaving the view tree marks the form as closed after the change was
        // answered, so the new password can be tried next.
        AccountFixture.await(() -> root.findViewById(R.id.txtview_profile_password_save) == null);
        // The slot is cleared so the wait below ends on this sign-in's answer and not on an
        // earlier one.
        box[0] = null;
        api.loginWithCredentials(email, "secret2", AccountFixture.into(box));
        AccountFixture.await(() -> box[0] != null);
        // The slot's content is the failure message, so a failed sign-in shows the object the
        // callback received.
        assertTrue(String.valueOf(box[0]), box[0] instanceof LoginResponse);

        points.performClick();
        // Tapping the points starts an activity instead of showing a view; Robolectric only
        // records the intent, so the history screen is built by hand from it.
        Intent next = shadowOf(home).getNextStartedActivity();
        HoneyPointInformationActivityDialog history = Robolectric.buildActivity(HoneyPointInformationActivityDialog.class, next).setup().get();
        ListView rows = (ListView) history.findViewById(R.id.listView1);
        // Rows are laid out only after the history's request answers, so the child count is
        // awaited before the spinner and the row are checked.
        AccountFixture.await(() -> rows.getChildCount() > 0);
        assertEquals(View.GONE, history.findViewById(R.id.progressBarListView).getVisibility());
        assertEquals(1, rows.getCount());   // the account's sign-up, asked by the profile's user key
        assertEquals(email, ((TextView) rows.getChildAt(0).findViewById(R.id.txt_email)).getText().toString());
        assertEquals("+0", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_point)).getText().toString());

        // sign out: the profile's last row, confirmed
        root.findViewById(R.id.logout_framLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work that the confirmed sign-out queued on the main looper runs here, before the session
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserManager.getInstance().getSession().isRegistered());
    }
}

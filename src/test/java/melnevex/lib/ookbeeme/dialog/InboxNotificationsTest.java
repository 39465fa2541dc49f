/*
 * A Robolectric test that starts the app to its home screen and signs in a freshly registered
 * account. It puts one book on that user's shelf and waits until the server confirms with true. It
 * then clicks the drawer's notification button and waits until the notification dialog, found by
 * its tag, lists at least one message. Finally it checks the first message's title.
 */
package melnevex.lib.ookbeeme.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.melnevex.buffet.R;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.inbox.Notification2;
import melnevex.lib.ookbeeme.service.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.springframework.http.HttpMethod;

/**
 * Notifications: the drawer's notification button opens the signed-in user's notifications (one per title on the shelf).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class InboxNotificationsTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    @Test
    public void drawerOpensTheNotificationsOfTheShelf() throws Exception {
        FragmentActivity home = AccountFixture.home();
        ApiServiceManager api = new ApiServiceManager();
        api.start(home);
        AccountFixture.signIn(api, "Ann");
        // Gives the api the session that the sign-in filled, before the library call below is
        // made.
        api.setServiceHolder(UserManager.getInstance().getSession());
        final Object[] added = new Object[1];
        // A PUT adds item B201 to the library as a book.
        api.manageLibraryItem(HttpMethod.PUT, "B201", ContentType.BOOK.getIntValue(), AccountFixture.into(added));
        assertEquals(Boolean.TRUE, AccountFixture.await(added));

        home.findViewById(R.id.layout_notification).performClick();
        // This polls for up to 20 s until the dialog exists, its view is built and its list has a
        // row. A timeout returns quietly, leaving the assertions below to fail.
        AccountFixture.await(() -> notifications(home) != null && notifications(home).getView() != null
                && ((ListView) notifications(home).getView().findViewById(R.id.listview_message)).getCount() > 0);
        ListView list = (ListView) notifications(home).getView().findViewById(R.id.listview_message);
        assertTrue(list.getCount() > 0);
        assertEquals("In your library", ((Notification2) list.getItemAtPosition(0)).getTitle());
    }

    private static NotificationDialog notifications(FragmentActivity home) {
        // Returns null until the notification button has shown the dialog under this tag.
        return (NotificationDialog) home.getSupportFragmentManager().findFragmentByTag(MainMenu.NOTIFICATION_DIALOG_TAG);
    }
}

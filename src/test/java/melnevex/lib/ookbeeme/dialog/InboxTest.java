package melnevex.lib.ookbeeme.dialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.melnevex.buffet.R;

import melnevex.lib.ookbeeme.MainMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Inbox: the drawer's message button opens the message dialog, which lists the messages the server holds for the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class InboxTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    @Test
    public void drawerOpensTheMessagesFromTheServer() throws Exception {
        FragmentActivity home = AccountFixture.home();
        home.findViewById(R.id.layout_msg).performClick();
        AccountFixture.await(() -> dialog(home) != null && dialog(home).getView() != null
                && ((ListView) dialog(home).getView().findViewById(R.id.listview_message)).getCount() > 0);
        MessageDialog messages = dialog(home);
        assertNotNull(messages);
        assertTrue(((ListView) messages.getView().findViewById(R.id.listview_message)).getCount() > 0);
    }

    private static MessageDialog dialog(FragmentActivity home) {
        return (MessageDialog) home.getSupportFragmentManager().findFragmentByTag(MainMenu.MESSAGE_DIALOG_TAG);
    }
}

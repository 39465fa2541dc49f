package melnevex.lib.ookbeeme.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.melnevex.buffet.R;
import com.melnevex.buffet.server.LocalServer;

import java.util.HashSet;
import java.util.Set;

import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.inbox.Message2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Inbox: the drawer's message button opens the message dialog, which lists the messages the server holds for the app, each once (the next page starts after the last one shown). */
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
        ListView list = (ListView) messages.getView().findViewById(R.id.listview_message);
        // the last row shown asks for the page after it; the server answers the rest (here: none)
        View loading = messages.getView().findViewById(R.id.layout_loading);
        AccountFixture.await(() -> loading.getVisibility() == View.GONE
                && LocalServer.requests().stream().anyMatch(q -> q.contains("/messages/") && !q.contains("/messages/n,")));
        assertTrue(list.getCount() > 0);
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) ids.add(((Message2) list.getItemAtPosition(i)).getMessageId());
        assertEquals(ids.size(), list.getCount());
    }

    private static MessageDialog dialog(FragmentActivity home) {
        return (MessageDialog) home.getSupportFragmentManager().findFragmentByTag(MainMenu.MESSAGE_DIALOG_TAG);
    }
}

/*
 * Drives the player screen through the popup menu that its share button opens. The first entry
 * opens the sleep timer dialog, whose list item picks a delay; time is then advanced with
 * PlayerStart.pass to check playback before and after that delay. The second entry leads to mail
 * sharing, which starts a send intent once the local TestServer has answered. Each test builds its
 * own PlayerStart, and the menu and dialog are reached through Robolectric's latest popup window
 * and latest dialog, so each lookup must come after the click that opens it.
 */
package melnevex.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melnevex.buffet.TestServer;

import melnevex.lib.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The player's menu: the sleep timer stops playback when its time is up; share by mail sends the server's share text. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    @Test
    public void stopsPlaybackAfterTheChosenTime() throws Exception {
        PlayerStart player = new PlayerStart(10, 2);
        assertTrue(player.service.isMediaPlaying());

        // The share button opens a popup window, not a dialog, so the menu is found through the
        // application shadow's latest popup and the tracks container inside it.
        player.screen.findViewById(AppResources.Id.share_button).performClick();
        LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(melnevex.lib.R.id.tracks);
        menu.getChildAt(0).performClick();     // Sleep timer
        ListView times = (ListView) ShadowDialog.getLatestDialog().findViewById(AppResources.Id.list_timer);
        shadowOf(times).performItemClick(1);   // 30 secs
        View message = player.screen.findViewById(AppResources.Id.message_text);

        // Against a 30-second timer, 25 seconds in, playback is still on and the message view is
        // visible; another 6 seconds (31 in all) passes the deadline, which must stop playback and
        // hide the message.
        PlayerStart.pass(25);
        assertTrue(player.service.isMediaPlaying());
        assertEquals(View.VISIBLE, message.getVisibility());
        PlayerStart.pass(6);
        assertFalse(player.service.isMediaPlaying());
        assertEquals(View.GONE, message.getVisibility());
    }

    /** A sleep timer dialog kept after its timer was cancelled still sets the timer picked in it. */
    @Test
    public void keptDialogSetsATimerAfterCancel() throws Exception {
        PlayerStart player = new PlayerStart(11, 2);
        // The dialog is built directly from the screen and service, and cancelTimer runs before it
        // is shown, so the item click below happens on a dialog whose timer was already cancelled.
        SleepTimerDialog timer = new SleepTimerDialog(player.screen, player.service, player.screen);
        timer.cancelTimer();
        timer.show();
        ListView times = (ListView) ShadowDialog.getLatestDialog().findViewById(AppResources.Id.list_timer);
        shadowOf(times).performItemClick(1);   // 30 secs

        // 31 seconds is one past the 30-second choice, so playback must have stopped by then.
        PlayerStart.pass(31);
        assertFalse(player.service.isMediaPlaying());
    }

    @Test
    public void sharesByMailWithTheServersText() throws Exception {
        // The local server is started before the player opens because the share text asserted
        // below comes from its reply.
        TestServer.start(RuntimeEnvironment.getApplication());
        PlayerStart player = new PlayerStart(400, 1);

        player.screen.findViewById(AppResources.Id.share_button).performClick();
        LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(melnevex.lib.R.id.tracks);
        menu.getChildAt(1).performClick();     // Share
        menu.getChildAt(3).performClick();     // Mail
        Intent mail = null;
        // Started activities are drained one at a time while the main looper idles, for up to 300
        // rounds, until one carries ACTION_SEND; intents with other actions are passed over.
        for (int i = 0; i < 300 && (mail == null || !Intent.ACTION_SEND.equals(mail.getAction())); i++) {
            PlayerStart.idle();
            mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("text/plain", mail.getType());
        assertEquals("Listen to River Tales by Mara Quill: melnevexme://au/A400", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}

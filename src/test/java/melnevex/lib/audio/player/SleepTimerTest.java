package melnevex.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import melnevex.lib.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The sleep timer, chosen from the player's menu, stops playback when its time is up. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    @Test
    public void stopsPlaybackAfterTheChosenTime() throws Exception {
        PlayerStart player = new PlayerStart(10, 2);
        assertTrue(player.service.isMediaPlaying());

        player.screen.findViewById(AppResources.Id.share_button).performClick();
        LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(melnevex.lib.R.id.tracks);
        menu.getChildAt(0).performClick();     // Sleep timer
        ListView times = (ListView) ShadowDialog.getLatestDialog().findViewById(AppResources.Id.list_timer);
        shadowOf(times).performItemClick(1);   // 30 secs
        View message = player.screen.findViewById(AppResources.Id.message_text);

        PlayerStart.pass(25);
        assertTrue(player.service.isMediaPlaying());
        assertEquals(View.VISIBLE, message.getVisibility());
        PlayerStart.pass(6);
        assertFalse(player.service.isMediaPlaying());
        assertEquals(View.GONE, message.getVisibility());
    }
}

package melnevex.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import melnevex.lib.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The audiobook player: the screen shows the book's title and binds MusicService, which plays the chapter; pause,
 * next and previous chapter; closed with "keep playing", the service plays on and lets the screen go.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void playsPausesAndSkips() throws Exception {
        PlayerStart player = new PlayerStart(8, 2);
        MusicService service = player.service;
        assertTrue(service.isMediaPlaying());
        TextView title = (TextView) player.screen.findViewById(AppResources.Id.title_text);
        for (int i = 0; i < 100 && title.getText().length() == 0; i++) PlayerStart.idle();
        assertEquals("Book 8", title.getText().toString());

        player.screen.findViewById(AppResources.Id.play_pause_button).performClick();
        PlayerStart.idle();
        assertFalse(service.isMediaPlaying());

        player.screen.findViewById(AppResources.Id.next_button).performClick();
        for (int i = 0; i < 200 && (service.getChapterIndex() != 1 || service.isShowLoading()); i++) PlayerStart.idle();
        assertEquals(1, service.getChapterIndex());

        player.screen.findViewById(AppResources.Id.prev_button).performClick();
        for (int i = 0; i < 200 && service.getChapterIndex() != 0; i++) PlayerStart.idle();
        assertEquals(0, service.getChapterIndex());
    }

    /** Closed with "keep playing", the screen is let go by the service, which plays on. */
    @Test
    public void keepPlayingLeavesTheServiceNoListenerOfTheClosedScreen() throws Exception {
        PlayerStart player = new PlayerStart(9, 2);
        // the screen binds the service twice; a device connects it once, Robolectric once a bind: keep one listener
        while (player.service.removeObserver(player.screen.playerEventListener)) ;
        player.service.addObserver(player.screen.playerEventListener);
        player.screen.findViewById(AppResources.Id.back_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PlayerStart.idle();
        assertTrue(player.screen.isFinishing());
        player.controller.pause().stop().destroy();

        assertTrue(player.service.isMediaPlaying());
        assertFalse(player.service.removeObserver(player.screen.playerEventListener));
    }
}

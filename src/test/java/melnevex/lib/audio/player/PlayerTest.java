package melnevex.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import melnevex.lib.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The audiobook player: the screen shows the book's title and binds MusicService, which plays the chapter; pause,
 * next and previous chapter.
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
}

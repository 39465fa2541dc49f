/*
 * Starts the player with one stored chapter and one served chapter, then seeks by calling the seek
 * bar's listener the way a drag does: start tracking, set progress, stop tracking. Positions are
 * read back from MusicService in the same units as the bar, whose maximum of 60 follows from the
 * 60000 ms length that PlayerStart gives every source. The chapter list dialog then picks row 1,
 * and the same drag is repeated in that chapter.
 */
package melnevex.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.Content;

import java.net.URL;

import melnevex.lib.AppResources;
import melnevex.lib.v3.audio.AudioChapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dragging the seek bar (while playing, and while paused before play) and the forward button move the play position;
 * the chapter list plays the chapter picked in it, the next one, which the server's download brought behind the first.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterSeekTest {

    @Test
    public void seeksAndPlaysTheChosenChapter() throws Exception {
        String url = TestServer.start(RuntimeEnvironment.getApplication()) + "files/audio/A401/2.oba";
        AudioChapter evening = new AudioChapter(2, url, Content.audioKey("A401", 2));
        evening.setTitle("Evening");
        evening.setSize(new URL(url).openConnection().getContentLengthLong());
        PlayerStart player = new PlayerStart(401, 1, evening);
        MusicService service = player.service;
        SeekBar seekBar = (SeekBar) player.screen.findViewById(AppResources.Id.seek_bar);
        // Waits until the screen has set the bar's range from the playing chapter, so progress 20
        // maps to position 20.
        for (int i = 0; i < 200 && seekBar.getMax() != 60; i++) PlayerStart.idle();

        // Taken from the shadow so the test calls the same callbacks a touch would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(20);
        drag.onStopTrackingTouch(seekBar);
        PlayerStart.idle();
        assertEquals(20, service.getCurrentPosition());
        player.screen.findViewById(AppResources.Id.forward_button).performClick();
        PlayerStart.idle();
        // Forward moves 30: from 20 to 50.
        assertEquals(50, service.getCurrentPosition());
        // Pauses, drags to 10 while paused, then plays again; the position must still be 10 once
        // playing resumes.
        player.screen.findViewById(AppResources.Id.play_pause_button).performClick();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(10);
        drag.onStopTrackingTouch(seekBar);
        player.screen.findViewById(AppResources.Id.play_pause_button).performClick();
        PlayerStart.idle();
        assertTrue(service.isMediaPlaying());
        assertEquals(10, service.getCurrentPosition());

        player.screen.findViewById(AppResources.Id.chapter_list_button).performClick();
        RecyclerView rows = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(AppResources.Id.chapter_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Two rows: the stored chapter 1 and the served "Evening" chapter.
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(AppResources.Id.state_icon).performClick();
        TextView chapterName = (TextView) player.screen.findViewById(AppResources.Id.chapter_name_text);
        // Waits on the service and on the screen's chapter name, so the checks below see the
        // screen updated for the new chapter.
        for (int i = 0; i < 300 && !(service.isMediaPlaying() && "Evening".contentEquals(chapterName.getText())); i++) PlayerStart.idle();
        assertEquals(1, service.getChapterIndex());
        assertTrue(service.isMediaPlaying());
        assertEquals("Evening", chapterName.getText().toString());
        // The range is awaited again for the picked chapter before dragging in it.
        for (int i = 0; i < 200 && seekBar.getMax() != 60; i++) PlayerStart.idle();
        drag.onStartTrackingTouch(seekBar);   // and a drag in the picked chapter
        seekBar.setProgress(20);
        drag.onStopTrackingTouch(seekBar);
        PlayerStart.idle();
        assertEquals(20, service.getCurrentPosition());
    }
}

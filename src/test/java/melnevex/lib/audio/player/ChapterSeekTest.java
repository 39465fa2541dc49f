package melnevex.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import melnevex.lib.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Dragging the seek bar and the forward button move the play position; the chapter list plays the chapter picked in it. */
@RunWith(RobolectricTestRunner.class)
public class ChapterSeekTest {

    @Test
    public void seeksAndPlaysTheChosenChapter() throws Exception {
        PlayerStart player = new PlayerStart(9, 3);
        MusicService service = player.service;
        SeekBar seekBar = (SeekBar) player.screen.findViewById(AppResources.Id.seek_bar);
        for (int i = 0; i < 200 && seekBar.getMax() != 60; i++) PlayerStart.idle();

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(20);
        drag.onStopTrackingTouch(seekBar);
        PlayerStart.idle();
        assertEquals(20, service.getCurrentPosition());
        player.screen.findViewById(AppResources.Id.forward_button).performClick();
        PlayerStart.idle();
        assertEquals(50, service.getCurrentPosition());

        player.screen.findViewById(AppResources.Id.chapter_list_button).performClick();
        RecyclerView rows = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(AppResources.Id.chapter_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(3, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(AppResources.Id.state_icon).performClick();
        TextView chapterName = (TextView) player.screen.findViewById(AppResources.Id.chapter_name_text);
        for (int i = 0; i < 300 && !(service.isMediaPlaying() && "Chapter 3".contentEquals(chapterName.getText())); i++) PlayerStart.idle();
        assertEquals(2, service.getChapterIndex());
        assertTrue(service.isMediaPlaying());
        assertEquals("Chapter 3", chapterName.getText().toString());
    }
}

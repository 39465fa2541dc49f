/*
 * Builds a two-chapter player with PlayerStart, saves a named bookmark in chapter 0 through the
 * add dialog, moves on to chapter 1, then opens BookmarkActivity from the intent that the player
 * screen started and taps the only row. Time moves only through PlayerStart.pass and idle.
 */
package melnevex.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import melnevex.lib.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A bookmark added in the player is listed on the bookmark screen; tapping it plays its chapter from its time. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    @Test
    public void addsListsAndJumpsToABookmark() throws Exception {
        PlayerStart player = new PlayerStart(11, 2);
        MusicService service = player.service;
        // The bookmark is taken after 21 s on the looper clock; the jump back is later expected to
        // land at 20.
        PlayerStart.pass(21);

        player.screen.findViewById(AppResources.Id.bookmark_button).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(AppResources.Id.dialog_input)).setText("The storm");
        add.findViewById(AppResources.Id.dialog_second_button).performClick();   // Save

        // Forward and next move away from chapter 0, so the jump must change both chapter and
        // position.
        player.screen.findViewById(AppResources.Id.forward_button).performClick();
        player.screen.findViewById(AppResources.Id.next_button).performClick();
        // Up to 300 idles of 20 ms, about 6 s, until chapter 1 is both selected and playing.
        for (int i = 0; i < 300 && !(service.getChapterIndex() == 1 && service.isMediaPlaying()); i++) PlayerStart.idle();
        assertEquals(1, service.getChapterIndex());

        player.screen.findViewById(AppResources.Id.bookmark_list_button).performClick();
        // The list button only records a started activity under Robolectric, so the test builds
        // BookmarkActivity from that intent itself.
        Intent open = shadowOf(player.screen).getNextStartedActivity();
        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class, open).setup().get();
        ListView list = (ListView) bookmarks.findViewById(AppResources.Id.bookmark_list);
        // Makes the ListView create its rows so getChildAt(0) returns a view.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        TextView description = (TextView) list.getChildAt(0).findViewById(AppResources.Id.bookmark_description);
        assertEquals("The storm", description.getText().toString());
        shadowOf(list).performItemClick(0);

        for (int i = 0; i < 300 && !(service.getChapterIndex() == 0 && service.isMediaPlaying()); i++) PlayerStart.idle();
        // The position is awaited only after chapter 0 plays again, in its own loop.
        for (int i = 0; i < 300 && service.getCurrentPosition() < 20; i++) PlayerStart.idle();
        assertEquals(0, service.getChapterIndex());
        assertEquals(20, service.getCurrentPosition());
    }
}

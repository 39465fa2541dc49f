/*
 * Checks that the bookmark list screen returns the bookmark the user picks. The test saves one
 * bookmark to the file that HostBookmarks reads. It then opens the screen with a lane and a
 * two-section index as extras, clicks the list's only row, and reads the bookmark back from the
 * activity's result intent.
 */
package com.ixvavel.gapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import com.ixvavel.gapp.model.Bookmark;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Section;
import com.ixvavel.gapp.storage.BookmarkStore;
import com.ixvavel.gapp.ui.BookmarksActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bookmark list as the lane and article menus open it (extras LaneInfo, LaneIndex; request 111). */
@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {

    /** What GBookmarkActivity gives the list: the host account's bookmark and recent files. */
    public static class HostBookmarks extends BookmarksActivity {
        /**
         * Both files sit in the activity's files directory; the first is where the test stores its
         * bookmark.
         */
        @Override protected String getUserBookmarkPath() { return new File(getFilesDir(), "gbookmarks.json").getPath(); }
        @Override protected String getUserRecentPath() { return new File(getFilesDir(), "grecent.txt").getPath(); }
    }

    @Test
    public void choosingABookmarkReturnsIt() {
        Application app = RuntimeEnvironment.getApplication();
        Lane lane = new Lane();
        lane.isbn = LaneJobsTest.ISBN;
        LaneIndex index = new LaneIndex();
        // Builds sections 1 and 2, so section2.html in the bookmark names a section of the index.
        for (int i = 1; i <= 2; i++) {
            Section s = new Section();
            s.id = String.valueOf(i);
            s.fileName = "section" + i + ".html";
            s.title = "Chapter " + i;
            index.sections.add(s);
        }
        // Section section2.html and element 4 are the values the final assertions expect back.
        Bookmark mark = new Bookmark(lane.isbn, "section2.html", 4);
        mark.setText("A marked line");
        // Writes to the same gbookmarks.json path that HostBookmarks reports, so the screen finds
        // this bookmark.
        BookmarkStore.toggleBookmark(null, mark, new File(app.getFilesDir(), "gbookmarks.json").getPath());

        Intent intent = new Intent().putExtra("LaneInfo", lane).putExtra("LaneIndex", index);
        HostBookmarks screen = Robolectric.buildActivity(HostBookmarks.class, intent).setup().get();
        // Runs work still queued on the main looper, so anything the screen posted during setup is
        // done before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ListView> lists = new ArrayList<>();
        collectLists(screen.getWindow().getDecorView(), lists);
        // The lists are collected depth-first, and the last one found is taken as the bookmark
        // list.
        ListView bookmarks = lists.get(lists.size() - 1);
        assertEquals(1, bookmarks.getAdapter().getCount());
        // A row with a height shows the list was laid out, not only filled.
        assertTrue(bookmarks.getChildCount() == 1 && bookmarks.getChildAt(0).getHeight() > 0); // the row is on screen
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bookmark chosen = (Bookmark) shadowOf(screen).getResultIntent().getSerializableExtra("bookmark");
        assertEquals("section2.html", chosen.getSectionName());
        assertEquals(4, chosen.getElementId());
    }

    /**
     * Adds v, then every ListView below it, to out, with parents before their children.
     */
    private static void collectLists(android.view.View v, List<ListView> out) {
        if (v instanceof ListView) out.add((ListView) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectLists(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

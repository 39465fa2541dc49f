/*
 * Lists the saved audio bookmarks that belong to the audiobook now playing. A tap broadcasts that
 * bookmark's chapter and time for the player screen, then closes this screen. The remove button
 * deletes the bookmark, reloads the list from storage and gives the new list to the adapter.
 */
package melnevex.lib.audio.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.audio.model.ObAudioBookmark;

/**
 * The bookmarks of the audiobook that is playing: a tap plays from the bookmark, the delete button
 * removes it.
 */
public class BookmarkActivity extends Activity {

    private BookmarkAdapter adapter;
    /**
     * loadBookmarks replaces this list with a new object each time, so the adapter must be handed
     * the list again after every reload.
     */
    private List<ObAudioBookmark> bookmarks = new ArrayList<ObAudioBookmark>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout2.activity_bookmark);
        ListView listView = (ListView) findViewById(AppResources.Id.bookmark_list);
        // Runs before the adapter is built so that the adapter starts out with the filled list.
        loadBookmarks();
        adapter = new BookmarkAdapter(this, AppResources.Layout2.bookmark_item, bookmarks);
        adapter.setListener(new BookmarkAdapter.BookmarkListener() {
            @Override
            public void onItemRemove(int index) {
                // The row is deleted by its stored object, and then all bookmarks are read again
                // instead of removing the index, so the list matches what storage holds.
                bookmarks.get(index).delete(BookmarkActivity.this);
                loadBookmarks();
                // Without this call the adapter would still show the old list object that
                // loadBookmarks replaced.
                adapter.setBookmarks(bookmarks);
            }

            @Override
            public void onItemClick(int index) {
                ObAudioBookmark bookmark = bookmarks.get(index);
                // The player screen's receiver seeks to the chapter ("STOP") and position ("PAUSE").
                sendBroadcast(new Intent("ACTION_PLAYBOOKMARK").putExtra("STOP", bookmark.getChapter())
                        .putExtra("PAUSE", bookmark.getTime()));
                finish();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List taps go through the adapter's listener, so they take the same path as
                // clicks that the adapter raises itself.
                adapter.getListener().onItemClick(position);
            }
        });
    }

    private void loadBookmarks() {
        bookmarks = new ArrayList<ObAudioBookmark>();
        AudioBookIssue audiobook = AudioBookIssue.getCurrentAudiobook();
        for (ObAudioBookmark bookmark : ObAudioBookmark.findAll(this)) {
            // When no audiobook is current, no bookmark matches and the list stays empty.
            if (audiobook != null && bookmark.getAudiobookId() == audiobook.getAudioId()) {
                bookmarks.add(bookmark);
            }
        }
    }
}

package com.ixvavel.gapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import com.ixvavel.gapp.app.AppContainer;
import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.storage.BookmarkStore;
import com.ixvavel.gapp.ui.ArticleActivity;
import com.ixvavel.gapp.ui.views.ArticleWebView;
import com.melnevex.buffet.R;
import com.melnevex.buffet.server.LocalServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The section reader as the lane screen opens it (extras laneInfo, laneIndex, position), on a downloaded section. */
@RunWith(RobolectricTestRunner.class)
public class SectionReaderTest {

    /** What GArticleActivity gives the reader, with the host's account paths in the app's files. */
    public static class HostArticle extends ArticleActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.LaneTheme);
            super.onCreate(savedInstanceState);
        }
        @Override protected String getUserBookmarkPath() { return new File(getFilesDir(), "gbookmarks.json").getPath(); }
        @Override protected String getUserRecentPath() { return new File(getFilesDir(), "grecent.txt").getPath(); }
        @Override protected Class getBookmarkActivity() { return HostArticle.class; }
        @Override protected Class getQuoteActivity() { return HostArticle.class; }
        @Override protected Class getImageViewActivity() { return HostArticle.class; }
        @Override protected void onSectionTapped(int position) { }
        @Override protected void onSectionOpened(String laneTitle, int position) { }
        @Override protected void onVideoPlay(String laneTitle, String videoUrl) { }
        @Override protected void getPrivateUrl(String sourceUrl, PrivateUrlCallback callback) { }
    }

    @Test
    public void readerShowsTheSectionAndKeepsBookmarksAndPosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContainer.getInstance().init(app);
        String dir = new File(app.getFilesDir(), "lanes/" + LaneJobsTest.ISBN).getPath();
        Lane lane = LaneJobsTest.loadLane(LocalServer.url("files") + "lane/" + LaneJobsTest.ISBN + "/", dir);
        LaneIndex index = LaneIndex.load(dir + "/index.json");
        assertNotNull(LaneJobsTest.downloadFirstSection(app, lane, index));

        Intent intent = new Intent().putExtra("laneInfo", lane).putExtra("laneIndex", index).putExtra("position", 0);
        HostArticle reader = Robolectric.buildActivity(HostArticle.class, intent).setup().get();
        ArticleWebView page = null;
        String shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            View item = reader.findViewById(R.id.view_pager).findViewWithTag(0);
            page = item == null ? null : (ArticleWebView) item.findViewById(R.id.article_web_view);
            shown = page == null || shadowOf(page).getLastLoadDataWithBaseURL() == null ? null
                    : shadowOf(page).getLastLoadDataWithBaseURL().data;
        }
        assertTrue(String.valueOf(shown), shown != null && shown.contains(index.sections.get(0).title));

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmark));
        assertEquals(1, BookmarkStore.readBookmarks(new File(app.getFilesDir(), "gbookmarks.json").getPath())
                .get(lane.isbn).size());

        reader.onBackPressed(); // queues the reading position to sync
        assertEquals(1, DataStore.getInstance().listRecords().size());
        assertTrue(DataStore.getInstance().listRecords().get(0).getData().contains("save_recent_position"));
    }
}

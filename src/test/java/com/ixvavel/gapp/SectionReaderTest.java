package com.ixvavel.gapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.ixvavel.gapp.app.AppContainer;
import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Section;
import com.ixvavel.gapp.storage.BookmarkStore;
import com.ixvavel.gapp.ui.ArticleActivity;
import com.ixvavel.gapp.ui.views.ArticleWebView;
import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import melnevex.lib.ixvavel.activity.GArticleActivity;
import melnevex.lib.ixvavel.activity.GImageViewActivity;
import melnevex.lib.ixvavel.activity.GlaneActivity;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.IxvavelApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/** The section reader as the lane screen opens it (extras laneInfo, laneIndex, position), on a downloaded section. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SectionReaderTest.ScriptsSeen.class) // for every page of the class: the pages live on in ArticleWebView's list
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
        @Override protected Class getImageViewActivity() { return GImageViewActivity.class; }
        @Override protected void onSectionTapped(int position) { }
        @Override protected void onSectionOpened(String laneTitle, int position) { }
        @Override protected void onVideoPlay(String laneTitle, String videoUrl) { }
        @Override protected void getPrivateUrl(String sourceUrl, PrivateUrlCallback callback) { }
    }

    private Application app;
    private Lane lane;
    private LaneIndex index;
    private HostArticle reader;

    /** The lane as the lane screen has it when a section is opened: stored, with its index. */
    private void loadLane() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContainer.getInstance().init(app);
        String dir = new File(app.getFilesDir(), "lanes/" + LaneJobsTest.ISBN).getPath();
        lane = LaneJobsTest.loadLane(LocalServer.url("files") + "lane/" + LaneJobsTest.ISBN + "/", dir);
        index = LaneIndex.load(dir + "/index.json");
    }

    /** Opens the reader at a section, with the extras LaneActivity.openSection sends. */
    private void openAt(int position) {
        Intent intent = new Intent().putExtra("laneInfo", lane).putExtra("laneIndex", index).putExtra("position", position);
        reader = Robolectric.buildActivity(HostArticle.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the reader on the downloaded first section; returns its page once the section is shown. */
    private ArticleWebView openReader() throws Exception {
        loadLane();
        assertNotNull(LaneJobsTest.downloadFirstSection(app, lane, index));
        openAt(0);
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
        return page;
    }

    @Test
    public void readerShowsTheSectionAndKeepsBookmarksAndPosition() throws Exception {
        openReader();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmark));
        assertEquals(1, BookmarkStore.readBookmarks(new File(app.getFilesDir(), "gbookmarks.json").getPath())
                .get(lane.isbn).size());

        reader.onBackPressed(); // queues the reading position to sync
        assertEquals(1, DataStore.getInstance().listRecords().size());
        assertTrue(DataStore.getInstance().listRecords().get(0).getData().contains("save_recent_position"));
    }

    /** A double tap on a picture of the page (the page reports it under the finger) opens the image viewer on it. */
    @Test
    public void aDoubleTapOnAPictureOpensTheImageViewer() throws Exception {
        ArticleWebView page = openReader();
        String picture = "file://" + lane.localDir + "/" + lane.coverFileName;
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, picture));
        long t = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * tap, MotionEvent.ACTION_DOWN, 10, 10, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * tap + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        Intent viewer = shadowOf(reader).getNextStartedActivity();
        assertEquals(GImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(picture, viewer.getStringExtra("url"));
    }

    /** Every URL a page is given, scripts included (the reading settings reach the page as scripts). */
    @Implements(WebView.class)
    public static class ScriptsSeen extends ShadowWebView {
        static final List<String> urls = new ArrayList<>();
        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    @Test
    public void readingSettingsAreAppliedToThePageAndKept() throws Exception {
        ArticleWebView page = openReader();
        shadowOf(page).getWebViewClient().onPageFinished(page, "file://" + lane.localDir + "/"); // the page is ready
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_reading_settings));
        View panel = reader.findViewById(R.id.reading_settings);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ScriptsSeen.urls.clear();
        press(panel, R.string.reading_larger);
        press(panel, R.string.reading_theme_night);
        assertTrue(ScriptsSeen.urls.toString(), ScriptsSeen.urls.contains("javascript:app.setFontLevel(2);"));
        assertTrue(ScriptsSeen.urls.toString(), ScriptsSeen.urls.contains("javascript:app.setTheme(2);"));
        press(panel, R.string.reading_mode_pages);
        press(panel, R.string.reading_mode_scroll); // back from pages: the columns go
        assertTrue(ScriptsSeen.urls.toString(), ScriptsSeen.urls.contains("javascript:removePagination();"));
        SharedPreferences kept = app.getSharedPreferences("ixvavel", 0);
        assertEquals(2, kept.getInt("font_level", -1));
        assertEquals(2, kept.getInt("reading_theme", -1));
    }

    private void press(View panel, int label) {
        ArrayList<View> found = new ArrayList<>();
        panel.findViewsWithText(found, reader.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void aNoteOfTheSectionIsShownWhenItsLinkIsTapped() throws Exception {
        ArticleWebView page = openReader();
        String note = "Quoted from the 1998 edition";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "call:doViewNote(" + Uri.encode(note) + ")");
        TextView shown = (TextView) reader.findViewById(R.id.note_text);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(note, shown.getText().toString());
    }

    /** (The picture itself is decoded by Glide through a file descriptor, which this JVM's module rules refuse.) */
    @Test
    public void aPhotoSectionShowsItsTitleAndCaption() throws Exception {
        loadLane();
        Section photo = index.sections.get(0);
        photo.type = "photo";
        photo.imageFileName = lane.coverFileName; // a picture on the device
        openAt(0);
        View page = reader.findViewById(R.id.view_pager).findViewWithTag(0);
        assertNotNull(page.findViewById(R.id.photo_view));
        assertEquals(photo.title, ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals(photo.description, ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
    }

    @Test
    public void aPrivateSectionWithoutAccessOffersTheSubscription() throws Exception {
        loadLane();
        lane.setAccess(0, null); // no membership, as the lane screen stores it
        DataStore.getInstance().saveLane(lane);
        openAt(1);
        ArrayList<View> titles = new ArrayList<>();
        reader.findViewById(R.id.view_pager).findViewsWithText(titles, index.sections.get(1).title, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(R.id.private_title, titles.get(0).getId());
        assertEquals(View.VISIBLE, ((View) titles.get(0).getParent()).findViewById(R.id.subscribe_button).getVisibility());
    }

    /** In the host's reader, a private section whose signed address the server refuses (no plan here) says so on its page. */
    @Test
    public void aPrivateSectionWhoseAddressIsRefusedSaysSo() throws Exception {
        loadLane();
        ApiServiceManager api = new ApiServiceManager();
        TestServer.start(app);
        api.start(app);
        AccountFixture.signIn(api, "Reader");
        // what IxvavelViewer and GlaneActivity set up before the reader opens
        IxvavelApi.setmCurrentInstance(UserManager.getInstance().getApi().getLibraryApi().getIxvavelFactory());
        GlaneActivity.mBookCode = LaneJobsTest.ISBN;
        GlaneActivity.laneUrl = LocalServer.url("files") + "lane/" + LaneJobsTest.ISBN + "/";
        Intent intent = new Intent().putExtra("laneInfo", lane).putExtra("laneIndex", index).putExtra("position", 1);
        GArticleActivity host = Robolectric.buildActivity(GArticleActivity.class, intent).setup().get();
        ArrayList<View> error = new ArrayList<>();
        for (int i = 0; i < 100 && error.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            host.findViewById(R.id.view_pager).findViewsWithText(error, "Error signing url", View.FIND_VIEWS_WITH_TEXT);
        }
        // the pager's neighbour page may be private too and say the same
        assertFalse(error.isEmpty());
        assertTrue(error.get(0).isShown());
    }
}

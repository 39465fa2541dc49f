package melnevex.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppContext;
import melnevex.lib.AppUtils2;
import melnevex.lib.R;
import melnevex.lib.SharedPrefsHelper;
import melnevex.lib.data.PageInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.pdf.PdfIssueReader;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ui.custom.ScrollThumnailPageController;
import melnevex.lib.ui.custom.ThumbnailGridListener;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings.ReadingKey;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings.ReadingTheme;
import melnevex.lib.v3.storage.BookFileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Reading a PDF magazine from the library (LibraryUtils.startReading's PDF branch): the issue's plist and
 * page list come from the local server, the pages are downloaded to the device, the reader starts
 * ObViewerMainView with the pages; there the reader turns a page, bookmarks it, and the page read last
 * is saved when it leaves; it lays the pages out one or two a screen, offers thumbnails, a night theme and
 * right-to-left reading. PdfRenderer opens no file under Robolectric, so no pixels are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    @Test
    public void readMagazine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = loadMagazine();

        ActivityController<ObViewerMainView> viewer = Robolectric.buildActivity(ObViewerMainView.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // turn to the second page, bookmark it (the bookmark button of the menu bar), leave
        ((ScrollPager) viewer.get().findViewById(R.id.scroll_view)).setCurrentItem(1);
        viewer.get().findViewById(R.id.btn_view_bar).performClick();
        viewer.pause();
        // the bookmark and the last page go to the user library too
        long end = System.currentTimeMillis() + 20000;
        while (!(sent("/usersync/bookmark/M100-0001/sync") && sent("/usersync/lastestpage/M100-0001/Magazine/page/1"))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // the link its share action sends, asked of the store when the reader opened
        assertEquals("melnevexme://mi/M100-0003", viewer.get().viewerKey);
        viewer.stop().destroy();
        assertTrue("bookmark not synced", sent("/usersync/bookmark/M100-0001/sync"));
        assertTrue("last page not synced", sent("/usersync/lastestpage/M100-0001/Magazine/page/1"));

        String bookmarks = SharedPrefsHelper.getPreferences(app).getString("keyuserbookmarkM100-0001", "");
        assertEquals(bookmarks, 1, new JSONArray(bookmarks).getJSONObject(0).getInt("pageIndex"));
        File dir = BookFileUtils.getFormatDir(FileFormat.PDF, "M100-0001", AppContext.getInstance().getUser().getUserId());
        String savePoint = new String(AppUtils2.readFile(new File(dir, "savePoint.ob"), true));
        assertEquals(savePoint, 1, new JSONObject(savePoint).getInt("a"));
    }

    @Test
    public void pageLayoutThumbnailsThemeAndDirection() throws Exception {
        Intent started = loadMagazine();
        // landscape shows one page a screen (the default), or after the page-mode button two: the cover alone, then 2-3
        RuntimeEnvironment.setQualifiers("land");
        ObViewerMainView viewer = Robolectric.buildActivity(ObViewerMainView.class, started).setup().get();
        ScrollPager pager = (ScrollPager) viewer.findViewById(R.id.scroll_view);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(pageViews(pager).stream().allMatch(v -> v instanceof PageView2));
        assertFillsTheScreen(pager);
        viewer.findViewById(R.id.btn_page_type).performClick();
        viewer = Robolectric.buildActivity(ObViewerMainView.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        pager = (ScrollPager) viewer.findViewById(R.id.scroll_view);
        assertEquals(2, pager.getAdapter().getCount());
        View spread = (View) pageViews(pager).stream().filter(v -> v instanceof DualPageView).findFirst().get(); // next to the cover
        assertFillsTheScreen(pager);
        assertEquals(pager.getHeight(), spread.getHeight());

        RuntimeEnvironment.setQualifiers("port");
        viewer = Robolectric.buildActivity(ObViewerMainView.class, started).setup().get();
        pager = (ScrollPager) viewer.findViewById(R.id.scroll_view);
        assertFillsTheScreen(pager);
        // the thumbnail strip pairs the pages behind the cover; a tap on the second pair's left page turns to it
        ScrollThumnailPageController strip = (ScrollThumnailPageController) viewer.findViewById(R.id.thumbnails_page_controller);
        assertEquals(2, strip.getThumbnailCount());
        strip.performItemClick(strip.getAdapter().getView(1, null, strip), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // the night theme chosen from the theme menu is kept and named on its button
        viewer.findViewById(R.id.font_setting_image).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(viewer.getString(R.string.txt_menu_night), ((TextView) viewer.findViewById(R.id.txt_font_setting)).getText().toString());
        assertEquals(ReadingTheme.THEME_NIGHT.getValue(), ReadingSettings.getReadingInt(viewer, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME));
        // right to left: the cover is the last page to turn to
        viewer.findViewById(R.id.reading_direction_btn).performClick();
        viewer.findViewById(R.id.img_skip_before).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }

    /** A theme chosen on the last page leaves the reader on that page. */
    @Test
    public void themeChosenOnTheLastPageKeepsThePage() throws Exception {
        ObViewerMainView viewer = Robolectric.buildActivity(ObViewerMainView.class, loadMagazine()).setup().get();
        ScrollPager pager = (ScrollPager) viewer.findViewById(R.id.scroll_view);
        int last = pager.getAdapter().getCount() - 1;
        pager.setCurrentItem(last);
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.font_setting_image).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick(); // night
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, pager.getCurrentItem());
    }

    @Test
    public void controlsThumbnailGridAndBookmarkDelete() throws Exception {
        ObViewerMainView viewer = Robolectric.buildActivity(ObViewerMainView.class, loadMagazine()).setup().get();
        ScrollPager pager = (ScrollPager) viewer.findViewById(R.id.scroll_view);
        assertFillsTheScreen(pager);
        // the back arrow, the bookmark list, the page grid and share can be seen and take a finger
        int finger = Math.round(48 * viewer.getResources().getDisplayMetrics().density);
        for (int id : new int[] {R.id.btn_back, R.id.txt_bookmark, R.id.txt_thumbnail, R.id.btn_share}) {
            View control = viewer.findViewById(id);
            assertTrue(viewer.getResources().getResourceEntryName(id), control.isShown()
                    && control.getWidth() >= finger && control.getHeight() >= finger);
        }
        // the page grid opens; a tap on page 2 (the second row's left page) turns to it
        viewer.findViewById(R.id.txt_thumbnail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog grid = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) grid.findViewById(R.id.thumbnailGrid);
        tap(rows.getChildAt(1).findViewById(R.id.leftThumbnail));
        assertEquals(1, pager.getCurrentItem());
        assertFalse(grid.isShowing());
        // a bookmark on page 2, which the server holds (with its id) once the reader is left and opened again,
        // is deleted through its row in the bookmark list and the confirm box
        viewer.findViewById(R.id.btn_view_bar).performClick();
        waitFor("the server holds the bookmark", () -> serverBookmarks().contains("\"pageIndex\":1"));
        ShadowDialog.getLatestDialog().dismiss();
        for (int i = 0; i < 3 && !viewer.isFinishing(); i++) {
            viewer.onBackPressed(); // the menus hide, then the reader closes
        }
        viewer = Robolectric.buildActivity(ObViewerMainView.class, viewer.getIntent()).setup().get();
        ObViewerMainView reopened = viewer;
        waitFor("the reopened reader holds its server id", () -> SharedPrefsHelper.getPreferences(reopened).getString("keyuserbookmarkM100-0001", "").matches(".*\"bookMarkId\":[0-9].*"));
        viewer.findViewById(R.id.txt_bookmark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_bookmarks);
        assertEquals(1, list.getAdapter().getCount());
        View delete = list.getChildAt(0).findViewById(R.id.img_delete_bookmark);
        assertTrue(delete.isShown() && delete.getWidth() >= finger && delete.getHeight() >= finger);
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView confirm = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_first_button);
        assertEquals(viewer.getString(R.string.bookmark_delete_confirm), confirm.getText().toString());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("[]", SharedPrefsHelper.getPreferences(viewer).getString("keyuserbookmarkM100-0001", ""));
        waitFor("the server lost the bookmark", () -> !serverBookmarks().contains("pageIndex"));
    }

    @Test
    public void edgeTapsTurnThePage() throws Exception {
        ObViewerMainView viewer = Robolectric.buildActivity(ObViewerMainView.class, loadMagazine()).setup().get();
        ScrollPager pager = (ScrollPager) viewer.findViewById(R.id.scroll_view);
        assertFillsTheScreen(pager);
        float right = pager.getWidth() - 2, left = 2, middle = pager.getHeight() / 2f;
        tap(pager); // the reader opens with its controls shown: a first tap hides them
        tap(pager, right, middle);
        assertEquals(1, pager.getCurrentItem());
        tap(pager, right, middle);
        assertEquals(2, pager.getCurrentItem());
        tap(pager, left, middle);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void thumbnailGridShowsTheLastOfAnOddNumberOfPages() throws Exception {
        ObViewerMainView viewer = Robolectric.buildActivity(ObViewerMainView.class, loadMagazine()).setup().get();
        ScrollPager pager = (ScrollPager) viewer.findViewById(R.id.scroll_view);
        assertFillsTheScreen(pager);
        // three pages: the cover alone, then pages 2 and 3 side by side; a tap on page 3 turns to it
        viewer.findViewById(R.id.txt_thumbnail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.thumbnailGrid);
        tap(rows.getChildAt(1).findViewById(R.id.rightThumbnail));
        assertEquals(2, pager.getCurrentItem());
    }

    /** Opened again offline with a page missing from the device: the load fails and the issue is not marked downloaded. */
    @Test
    public void failedLoadLeavesTheIssueNotDownloaded() throws Exception {
        loadMagazine();
        new File(((PdfIssueReader) AppContext.getInstance().getCurrentDownloader()).getSortedPages().get(2).getFilePath()).delete();
        android.net.ConnectivityManager net = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        FragmentActivity library = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LibraryIssueInfo issue = new LibraryIssueInfo(new JSONObject()
                .put("code", "M100-0001").put("magazineCode", "M100").put("title", "Garden Days").put("kind", 0));
        PdfIssueReader reader = new PdfIssueReader(library, issue,
                AppConfig.getInstance().getServiceConfig().getSpiceManager(), new DownloadCallback() {
                }, false);
        AppContext.getInstance().startDownload(reader);
        waitFor("the load ends", () -> reader.getState() == PdfIssueReader.LoadState.Failed);
        assertFalse(issue.isDownloadedContent());
    }

    /** Idles the main looper until the condition holds, up to 20 s. */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The signed-in user's bookmarks of M100-0001 as the server holds them. */
    private static String serverBookmarks() throws Exception {
        java.net.URL url = new java.net.URL(LocalServer.url("library") + "app/" + AppConfig.getInstance().getAppId()
                + "/user/0/usersync/bookmark/M100-0001?accessToken=" + AppContext.getInstance().getAccessToken());
        try (java.io.InputStream in = url.openStream()) {
            return new String(AppUtils2.readAllBytes(in), "UTF-8");
        }
    }

    /** A finger's tap on the middle of a view of a window. */
    private static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger's tap at a point of a view of a window. */
    private static void tap(View view, float viewX, float viewY) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + viewX, y = at[1] + viewY;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The pages get the whole screen; the reader's controls lie over them. */
    private static void assertFillsTheScreen(ScrollPager pager) {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = pager.getRootView();
        assertTrue(pager.getHeight() > 0);
        assertEquals(screen.getWidth(), pager.getWidth());
        assertEquals(screen.getHeight(), pager.getHeight());
    }

    private static List<PageRenderView> pageViews(ScrollPager pager) {
        List<PageRenderView> views = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            views.add(((ThumbnailGridListener) pager.getChildAt(i)).getPageView());
        }
        return views;
    }

    /** Signs in and loads issue M100-0001 as the library does; answers the viewer's intent once its pages are on the device. */
    private static Intent loadMagazine() throws Exception {
        return loadMagazine("M100-0001", "M100", "Garden Days", 3);
    }

    /** Loads the issue (of that magazine, with that many pages) the same way. */
    static Intent loadMagazine(String code, String magazine, String title, int pages) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        ApiServiceManager api = new ApiServiceManager();
        api.start(app);
        AccountFixture.signIn(api, "Reader");
        FragmentActivity library = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        LibraryIssueInfo issue = new LibraryIssueInfo(new JSONObject()
                .put("code", code).put("magazineCode", magazine).put("title", title).put("kind", 0));
        PdfIssueReader reader = new PdfIssueReader(library, issue,
                AppConfig.getInstance().getServiceConfig().getSpiceManager(), new DownloadCallback() {
                }, false);
        AppContext.getInstance().startDownload(reader);

        ShadowActivity shadow = shadowOf(library);
        ShadowActivity.IntentForResult started = null;
        long end = System.currentTimeMillis() + 30000;
        while ((started == null || reader.hasMorePages()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (started == null) {
                started = shadow.getNextStartedActivityForResult();
            }
            Thread.sleep(20);
        }
        assertNotNull("the viewer was not started", started);
        assertEquals(ObViewerMainView.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(91, started.requestCode);
        assertEquals(pages, reader.getSortedPages().size());
        for (PageInfo page : reader.getSortedPages()) {
            assertTrue("page " + page.getSourcePageIndex() + " not on the device",
                    page.getFilePath() != null && new File(page.getFilePath()).length() > 0);
        }
        return started.intent;
    }

    private static boolean sent(String path) {
        for (String r : LocalServer.requests()) {
            if (r.startsWith("POST /library/app/") && r.endsWith(path)) {
                return true;
            }
        }
        return false;
    }
}

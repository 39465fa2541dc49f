/*
 * Robolectric tests that open titles in the readers against the local test server. signIn runs
 * before each test: it starts the server, mounts external storage with registered free space, and
 * installs a StorageManager whose methods return null, zero or false. It then signs in and builds
 * a plain home activity whose started intents the tests watch. A test hands a launcher or viewer
 * to AppContext, and awaitStarted polls until home starts an activity; the intent's class and
 * extras show which reader was chosen and where the book lies. Several tests then build that
 * reader and check the HTML, audio or pages it loaded.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melnevex.buffet.TestServer;

import java.io.File;
import java.util.List;

import melnevex.lib.AppContext;
import melnevex.lib.AppUtils2;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ixvavel.activity.GlaneActivity;
import melnevex.lib.media.MediaSegment;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.pdf.EpubOfflineLauncher;
import melnevex.lib.ookbeeme.pdf.IxvavelViewer;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetail;
import melnevex.lib.ookbeeme.service.catalogapi.MeClientCatalogAPIService;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.ookbeeme.utils.MagazineOpener;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ui.DisneyActivity;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.EPUBUseListSpanActivity;
import melnevex.lib.ui.ObViewerMainView;
import melnevex.lib.ui.ScrollPager;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.BookFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Opening a title from the library (LibraryUtils.startReading: the EPUB launcher or the lane viewer, started
 * as the app's current downloader) against the local server: the book is downloaded and unpacked, and the
 * reader the title needs is started with it. A PDF sample opened from the store's detail screen is read the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderOpenJobsTest {
    /**
     * Context given to every launcher; started readers are read from its shadow, and the sample
     * tests replace it with a FragmentActivity.
     */
    private Activity home;

    @Before
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The storage root reports 100000 blocks in all, 90000 free and 90000 available, so a
        // free-space check finds room.
        ShadowStatFs.registerStats(StorageManager.getRootDir(), 100000, 90000, 90000);
        // the app's storage manager is LibraryUtils (not in the build yet); the storage check the launcher
        // asks for is StorageManager's own
        melnevex.lib.v3.storage.StorageManager.setInstance(new melnevex.lib.v3.storage.StorageManager() {
            // With isIssueAvailable and isComplete always false, no issue counts as already
            // stored.
            public List<melnevex.lib.v3.data.item.ContentItem> getItems() { return null; }
            public long getTotalSize() { return 0; }
            public boolean isIssueAvailable(melnevex.lib.ui.touch.model.IssueInfo i, FileFormat f) { return false; }
            public boolean isComplete(melnevex.lib.ui.touch.model.IssueInfo i) { return false; }
            public void showMessage(String m) { }
            public void showProgress(boolean s, boolean u) { }
            public void calculateItemSizes(melnevex.lib.v3.data.item.ItemListener l) { }
            public void refresh() { }
            public void calculateSize(melnevex.lib.ui.touch.StorageUsageCallback c) { }
        });
        ApiServiceManager api = new ApiServiceManager();
        api.start(app);
        AccountFixture.signIn(api, "Ruth");
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a minimal library item; kind is 1 for every entry, and the disney flag is what the
     * tests vary to reach the children's readers.
     */
    private static LibraryIssueInfo entry(String code, String title, boolean disney) {
        LibraryIssueInfo info = new LibraryIssueInfo();
        info.setCode(code);
        info.setTitle(title);
        info.setKind(1);
        info.setIsDisney(disney);
        return info;
    }

    private Intent awaitStarted() throws InterruptedException {
        // Up to 1000 passes of 20 ms, about 20 seconds; each pass runs the main looper so
        // callbacks posted by the background download can start the reader.
        for (int i = 0; i < 1000 && shadowOf(home).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // getNextStartedActivity consumes the intent, so the next wait sees only later starts; it
        // returns null on timeout, and callers then throw on getComponent.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Signs in and opens an EPUB title from the library as readEpubBook does; answers the reader's intent. */
    public static Intent openEpub(String code, String title) throws Exception {
        // This static entry point runs outside JUnit, so @Before does not apply; it makes its own
        // instance and calls signIn itself.
        ReaderOpenJobsTest start = new ReaderOpenJobsTest();
        start.signIn();
        AppContext.getInstance().startDownload(new EpubOfflineLauncher(start.home, entry(code, title, false), null));
        return start.awaitStarted();
    }

    @Test
    public void readEpubBook() throws Exception {
        EpubOfflineLauncher launcher = new EpubOfflineLauncher(home, entry("B201", "The Lighthouse Keeper", false), null);
        AppContext.getInstance().startDownload(launcher);
        Intent started = awaitStarted();
        assertEquals(EPUBActivity.class.getName(), started.getComponent().getClassName());
        // targetFolder names the unpacked book, whose base and source files are checked next; the
        // spine must hold two items.
        File book = new File(started.getStringExtra("targetFolder"));
        assertTrue(new File(book, "base/book.ob").isFile());
        assertTrue(new String(AppUtils2.readFile(new File(book, "source/chap1.ob"), false)).contains("The Storm"));
        assertEquals(2, launcher.getBook().getSpine().size());

        // setup drives the reader through create, start and resume before its web view is read.
        ActivityController<EPUBActivity> reader = Robolectric.buildActivity(EPUBActivity.class, started).setup();
        assertFalse(reader.get().isFinishing());
        android.webkit.WebView page = (android.webkit.WebView) reader.get().findViewById(melnevex.lib.AppResources.Id.webViewEpub);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("The Storm"));
        reader.get().findViewById(melnevex.lib.AppResources.Id.imgNextChapter).performClick();
        leaveWithBack(reader);
        // The save point lives in the user-keyed EPUB folder for B201, so it belongs to this
        // signed-in user.
        File savePoint = new File(BookFileUtils.getFormatDir(FileFormat.Epub, "B201", AppContext.getSession().getUserKey()),
                EPUBActivity.FILE_SAVEPOINT);
        // After one next-chapter click the save point begins "1,", the 0-based index of the second
        // chapter; the reopen loop below expects that chapter's text.
        assertTrue(new String(AppUtils2.readFile(savePoint, true)).startsWith("1,"));
        // opened again (the book is read from its encrypted copy now), and again: the reader opens on chapter 2
        for (int i = 0; i < 2; i++) {
            AppContext.getInstance().startDownload(new EpubOfflineLauncher(home, entry("B201", "The Lighthouse Keeper", false), null));
            reader = Robolectric.buildActivity(EPUBActivity.class, awaitStarted()).setup();
            // Runs the reader's posted chapter load before the page's HTML is read.
            shadowOf(Looper.getMainLooper()).idle();
            page = (android.webkit.WebView) reader.get().findViewById(melnevex.lib.AppResources.Id.webViewEpub);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("At first light"));
            leaveWithBack(reader);
        }
    }

    /** Unpacking the downloaded book leaves no plain copy of it beside the encrypted one. */
    @Test
    public void openedBookLeavesNoUnpackedCopy() throws Exception {
        AppContext.getInstance().startDownload(new EpubOfflineLauncher(home, entry("B201", "The Lighthouse Keeper", false), null));
        File book = new File(awaitStarted().getStringExtra("targetFolder"));
        assertTrue(new File(book, "base/book.ob").isFile());
        // The book's files are present, but the plain unpacked copy named tcheck must be gone.
        assertFalse(new File(book, "base/tcheck").exists());
    }

    /** The user leaves the reader with Back: it closes, and no reader opens again by itself. */
    private void leaveWithBack(ActivityController<? extends Activity> reader) throws InterruptedException {
        reader.get().onBackPressed();
        // Drives the rest of the lifecycle to destroy, as the system would after Back.
        reader.pause().stop().destroy();
        // Up to 100 passes of 20 ms, about 2 seconds; peek does not consume, so any reader that
        // restarts itself is still there for the assertion.
        for (int i = 0; i < 100 && shadowOf(home).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void openChildrensBookWithReadAlong() throws Exception {
        EpubOfflineLauncher launcher = new EpubOfflineLauncher(home, entry("D301", "Moss the Sleepy Bear", true), null);
        AppContext.getInstance().startDownload(launcher);
        Intent started = awaitStarted();
        assertEquals(DisneyActivity.class.getName(), started.getComponent().getClassName());
        File book = new File(started.getStringExtra("targetFolder"));
        assertTrue(new File(book, "base/fix_layout.ob").isFile());
        assertEquals("Moss Cannot Sleep", launcher.getBook().getSpine().getResource(0).getTitle());
        // Media segments are keyed by SMIL path, looked up here from chap1.html; its two clips are
        // page 1's two lines, the second starting at 1000 ms.
        List<MediaSegment> clips = launcher.getMediaSegments().get(launcher.getSmilIndex().findSmilPath("chap1.html"));
        assertEquals(2, clips.size());
        // A clip's label is the audio file's name under source, so the file must exist in the
        // unpacked book.
        File audio = new File(book, "source/" + clips.get(0).getLabel());
        assertTrue(audio.isFile());
        assertEquals(1000, clips.get(1).getStartMs());
        // the reader opens the first chapter and its read-along audio
        final DataSource[] played = new DataSource[1];
        // Records the data source the player is given and reports a 2000 ms duration with no
        // preparation delay, so the player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played[0] = source;
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        DisneyActivity reader = Robolectric.buildActivity(DisneyActivity.class, started).setup().get();
        assertFalse(reader.isFinishing());
        // The reader must play the file named by the first clip, compared as a DataSource made
        // from its file URI.
        assertEquals(DataSource.toDataSource(home, Uri.fromFile(audio)), played[0]);
        // on page 2 the contents list's first row turns back to page 1
        android.webkit.WebView page = (android.webkit.WebView) reader.findViewById(melnevex.lib.AppResources.Id.epubWebView);
        reader.findViewById(melnevex.lib.AppResources.Id.nextChapterButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Mother Bear"));
        reader.findViewById(melnevex.lib.AppResources.Id.tocButton).performClick();
        android.app.Dialog toc = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Clicking the contents list's first row must load page 1 again, replacing page 2's HTML.
        shadowOf((android.widget.ListView) toc.findViewById(melnevex.lib.AppResources.Id.chapterList)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Moss the bear lay awake"));
    }

    @Test
    public void readAlongPlaysPageTwosPartOfTheBooksAudio() throws Exception {
        AppContext.getInstance().startDownload(new EpubOfflineLauncher(home, entry("D301", "Moss the Sleepy Bear", true), null));
        Intent started = awaitStarted();
        // A 4000 ms duration keeps the expected 2000 ms position inside the media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        DisneyActivity reader = Robolectric.buildActivity(DisneyActivity.class, started).setup().get();
        reader.findViewById(melnevex.lib.AppResources.Id.nextChapterButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Play on page 2: the book's audio from page 2's first line (after page 1's two), that line highlighted
        reader.findViewById(melnevex.lib.AppResources.Id.mediaButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // mediaPlayer is private and read by reflection, so renaming that field makes this test
        // fail.
        java.lang.reflect.Field f = DisneyActivity.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        android.media.MediaPlayer player = (android.media.MediaPlayer) f.get(reader);
        assertTrue(player.isPlaying());
        // Page 1's clips start at 0 and 1000 ms, and playing on page 2 must start at 2000 ms,
        // where page 2's first line begins.
        assertEquals(2000, player.getCurrentPosition());
        android.webkit.WebView page = (android.webkit.WebView) reader.findViewById(melnevex.lib.AppResources.Id.epubWebView);
        // getLastLoadedUrl holds the script call sent to the page; the checked text names element
        // 'c2p1' with 'red'.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("'c2p1' , 'red'"));
        reader.findViewById(melnevex.lib.AppResources.Id.mediaButton).performClick();
        // A second click on the same button must stop playback.
        assertFalse(player.isPlaying());
    }

    @Test
    public void childrensReaderFontMenuSetsThePagesFamily() throws Exception {
        AppContext.getInstance().startDownload(new EpubOfflineLauncher(home, entry("D301", "Moss the Sleepy Bear", true), null));
        Intent started = awaitStarted();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        DisneyActivity reader = Robolectric.buildActivity(DisneyActivity.class, started).setup().get();
        reader.findViewById(melnevex.lib.AppResources.Id.fontButton).performClick();
        // The font menu is a popup; its content view's children are the font rows.
        android.view.ViewGroup menu = (android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // the first row is Serif; the reader starts in sans-serif
        assertEquals("Serif", ((android.widget.TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView page = (android.webkit.WebView) reader.findViewById(melnevex.lib.AppResources.Id.epubWebView);
        // After Serif is chosen, the reloaded HTML must contain the CSS exactly as "font-family :
        // serif", spaces included.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("font-family : serif"));
    }

    @Test
    public void openChildrensBookThatScrolls() throws Exception {
        // a children's book neither fixed-layout nor paginated opens in the list-span reader
        AppContext.getInstance().startDownload(new EpubOfflineLauncher(home, entry("D302", "Hazel and the Rain", true), null));
        Intent started = awaitStarted();
        // D302 is a children's title, yet it must open in the list-span reader rather than
        // DisneyActivity.
        assertEquals(EPUBUseListSpanActivity.class.getName(), started.getComponent().getClassName());
        EPUBUseListSpanActivity reader = Robolectric.buildActivity(EPUBUseListSpanActivity.class, started).setup().get();
        // Runs the posted page load before the web view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.isFinishing());
        android.webkit.WebView page = (android.webkit.WebView) reader.findViewById(melnevex.lib.AppResources.Id.epub_web_view);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Rain on the Roof"));
    }

    @Test
    public void openLaneTitle() throws Exception {
        IxvavelViewer viewer = new IxvavelViewer(home, AppConfig.getInstance().getServiceConfig().getSpiceManager(),
                entry("L500", "City Walks", false));
        // The viewer is registered as current before start is called.
        AppContext.getInstance().setCurrent(viewer, false);
        viewer.start();
        Intent started = awaitStarted();
        assertEquals(GlaneActivity.class.getName(), started.getComponent().getClassName());
        // The lane reader receives the code as "isbn" and a URL ending in the title's lane path.
        assertEquals("L500", started.getStringExtra("isbn"));
        assertTrue(started.getStringExtra("url").endsWith("/lane/L500/"));
    }

    /** Opened offline before its index was ever fetched: the lane title cannot open, and the reader is told why. */
    @Test
    public void openLaneTitleOfflineSaysWhy() throws Exception {
        android.net.ConnectivityManager net = (android.net.ConnectivityManager) home.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the connectivity manager report no connection.
        shadowOf(net).setActiveNetworkInfo(null);
        IxvavelViewer viewer = new IxvavelViewer(home, AppConfig.getInstance().getServiceConfig().getSpiceManager(),
                entry("L500", "City Walks", false));
        AppContext.getInstance().setCurrent(viewer, false);
        viewer.start();
        // Up to 250 passes of 20 ms, about 5 seconds, waiting for the first toast.
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No reader may have started, and the latest toast must give the reason.
        assertNull(shadowOf(home).peekNextStartedActivity());
        assertEquals("Network is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readBookSample() throws Exception {
        // the detail screen's sample button: the catalog's title and detail handed to MagazineOpener
        MeClientCatalogAPIService catalog = UserManager.getInstance().getApi().getCatalogApi();
        // Detail and issue come from the catalog as a detail screen would get them; openIssue
        // takes a FragmentActivity, so home is replaced to watch that one.
        MagazineDetail detail = Spice.run(catalog.requestMagazineDetail("B200", 1, AppConfig.getInstance().getLatestVersionId())).getData();
        MagazineIssueInfo issue = Spice.run(catalog.requestMagazineIssues("B200", 1)).getData();
        home = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        new MagazineOpener().openIssue((android.support.v4.app.FragmentActivity) home, issue.getIssueCode(), issue, 1, detail);
        // the progress the reader's screen is told, in percent of the sample's pages
        List<Double> percents = new java.util.ArrayList<>();
        ((melnevex.lib.ookbeeme.pdf.PdfIssueReader) AppContext.getInstance().getCurrentDownloader()).setProgressListener(
                new melnevex.lib.ui.touch.model.ItemStatus() {
                    public void onDownloadProgress(double percent) {
                        percents.add(percent);
                    }
                });
        Intent started = awaitStarted();
        assertEquals(ObViewerMainView.class.getName(), started.getComponent().getClassName());
        melnevex.lib.IssueDownloader reader = AppContext.getInstance().getCurrentDownloader();
        // Up to 1000 passes of 20 ms wait until the reader reports no more pages.
        for (int i = 0; i < 1000 && reader.hasMorePages(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The sample has one page, and its file must not be empty.
        assertEquals(1, reader.getSortedPages().size());
        File page = new File(reader.getSortedPages().get(0).getFilePath());
        assertTrue(page.getPath(), page.length() > 0);
        // The last reported progress must be exactly 100 and every value must lie from 0 to 100.
        assertEquals(100.0, percents.get(percents.size() - 1), 0);
        assertTrue(percents.toString(), percents.stream().allMatch(p -> p >= 0 && p <= 100));
        ObViewerMainView viewer = Robolectric.buildActivity(ObViewerMainView.class, started).setup().get();
        // The viewer's pager shows one page, matching the single page downloaded.
        assertEquals(1, ((ScrollPager) viewer.findViewById(melnevex.lib.R.id.scroll_view)).getAdapter().getCount());
    }

    @Test
    public void readBookSampleClosesItsLoadingDialog() throws Exception {
        MeClientCatalogAPIService catalog = UserManager.getInstance().getApi().getCatalogApi();
        MagazineDetail detail = Spice.run(catalog.requestMagazineDetail("B200", 1, AppConfig.getInstance().getLatestVersionId())).getData();
        MagazineIssueInfo issue = Spice.run(catalog.requestMagazineIssues("B200", 1)).getData();
        home = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        new MagazineOpener().openIssue((android.support.v4.app.FragmentActivity) home, issue.getIssueCode(), issue, 1, detail);
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the latest dialog is the loading dialog that openIssue showed.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The intent is not used; this only waits until the reader has started.
        awaitStarted();
        // the sample's pages all load; the loading dialog goes with the load
        for (int i = 0; i < 1000 && loading.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(loading.isShowing());
    }
}

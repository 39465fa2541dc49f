package com.ixvavel.gapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.ixvavel.gapp.app.AppContainer;
import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.download.DownloadManager;
import com.ixvavel.gapp.m.FileUtils2;
import com.ixvavel.gapp.model.Bookmark;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.offline.RemoteLaneLoader;
import com.ixvavel.gapp.storage.ActionSyncer;
import com.ixvavel.gapp.storage.AppPreferences;
import com.ixvavel.gapp.storage.BookmarkStore;
import com.ixvavel.gapp.storage.XorCipher;
import com.ixvavel.gapp.sync.action.SaveRecentPositionAction;
import com.ixvavel.gapp.sync.action.SyncAction;
import com.ixvavel.gapp.sync.action.SyncRecord;
import com.melnevex.buffet.server.LocalServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lane module's jobs on a lane title of the local server (the steps GlaneActivity runs). */
@RunWith(RobolectricTestRunner.class)
public class LaneJobsTest {
    static final String ISBN = "M110-0002";
    private Application app;
    private String baseUrl;
    private String dir;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        AppContainer.getInstance().init(app); // as LaneActivity.onCreate does
        baseUrl = LocalServer.url("files") + "lane/" + ISBN + "/";
        dir = new File(app.getFilesDir(), "lanes/" + ISBN).getPath();
    }

    /** Lane preview: the index and cover of a title not on the device are fetched and the lane stored. */
    static Lane loadLane(String baseUrl, String dir) throws Exception {
        final Lane[] loaded = new Lane[1];
        new RemoteLaneLoader(null, baseUrl, true, ISBN, dir) {
            @Override
            protected void onPostExecute(Lane lane) {
                loaded[0] = lane;
            }
        }.start();
        for (int i = 0; i < 100 && loaded[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return loaded[0];
    }

    @Test
    public void lanePreviewLoadsIndexAndSections() throws Exception {
        Lane lane = loadLane(baseUrl, dir);
        assertNotNull(lane);
        LaneIndex index = LaneIndex.load(dir + "/index.json");
        assertTrue(index.getSectionCount() >= 2);
        assertEquals("public", index.sections.get(0).access);
        assertTrue(index.sections.get(1).isPrivate());
        assertEquals(ISBN, DataStore.getInstance().getLaneByIsbn(ISBN).isbn);
        assertTrue(new File(dir, lane.coverFileName).isFile());
    }

    /** Download to device (public sections; private ones need the host's signed URLs): returns section 1's page. */
    static String downloadFirstSection(Application app, Lane lane, LaneIndex index) throws Exception {
        DownloadManager.getInstance().setDownloader(new DownloadManager.Downloader() {
            @Override
            public void download(String url, DownloadManager.DownloadListener listener) {
                listener.onError("no membership");
            }
        });
        DownloadManager.getInstance().startDownload(app, lane, index);
        String page = lane.localDir + "/" + index.sections.get(0).fileName;
        // the section reader's step: decrypt the stored page with the device key of the lane
        String html = null;
        for (int i = 0; i < 100 && html == null; i++) {
            Thread.sleep(100);
            html = FileUtils2.hasHtmlFile(page) ? new FileManager(app).decryptFile(page, XorCipher.deviceKey(lane.isbn)) : null;
        }
        return html;
    }

    @Test
    public void downloadToDeviceStoresEncryptedSectionsTheReaderOpens() throws Exception {
        Lane lane = loadLane(baseUrl, dir);
        String html = downloadFirstSection(app, lane, LaneIndex.load(dir + "/index.json"));
        assertTrue(new File(dir, "Images/s1.png").isFile());
        assertTrue(html, html.contains("<h1 id=\"e0\">"));
        assertTrue(new FileManager(app).isFreeLaneDownloaded(lane)); // every public section is on the device
    }

    @Test
    public void bookmarkToggleIsStoredAndRemoved() {
        String file = new File(app.getFilesDir(), "gbookmarks.json").getPath();
        Bookmark mark = new Bookmark(ISBN, "section1.html", 3);
        Map<String, List<Bookmark>> all = BookmarkStore.toggleBookmark(null, mark, file);
        assertEquals(1, BookmarkStore.readBookmarks(file).get(ISBN).size());
        BookmarkStore.toggleBookmark(all, new Bookmark(ISBN, "section1.html", 3), file);
        assertEquals(0, BookmarkStore.readBookmarks(file).get(ISBN).size());
    }

    @Test
    public void firstBookmarkOfAnotherTitleIsStored() {
        String file = new File(app.getFilesDir(), "gbookmarks.json").getPath();
        BookmarkStore.toggleBookmark(null, new Bookmark("M110-0001", "section1.html", 1), file);
        BookmarkStore.toggleBookmark(BookmarkStore.readBookmarks(file), new Bookmark(ISBN, "section1.html", 3), file);
        assertEquals(1, BookmarkStore.readBookmarks(file).get(ISBN).size());
    }

    /** The reader's place (left on Back) stored while a sync post is on its way stays queued after the post succeeds. */
    @Test
    public void actionStoredWhileSyncIsSentStaysQueued() throws Exception {
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/actions", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        api.start();
        AppPreferences.writeString(AppPreferences.API_BASE_URL_KEY, "http://127.0.0.1:" + api.getAddress().getPort() + "/");
        ActionSyncer.enqueue(Arrays.asList(recentPosition("section1.html")));
        ActionSyncer.sync();
        ActionSyncer.enqueue(Arrays.asList(recentPosition("section2.html")));
        for (int i = 0; i < 100 && DataStore.getInstance().listRecords().size() == 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        api.stop(0);
        List<SyncRecord> left = DataStore.getInstance().listRecords();
        assertEquals(1, left.size());
        assertEquals("section2.html", ((SaveRecentPositionAction) left.get(0).toAction()).getSection());
    }

    /** Actions queued together (in the same millisecond) are all kept for the next sync. */
    @Test
    public void actionsQueuedTogetherAreAllKept() {
        int before = DataStore.getInstance().listRecords().size();
        ActionSyncer.enqueue(Collections.nCopies(5, recentPosition("section1.html")));
        assertEquals(before + 5, DataStore.getInstance().listRecords().size());
    }

    private static SyncAction recentPosition(String section) {
        SaveRecentPositionAction action = new SaveRecentPositionAction();
        action.setIsbn(ISBN);
        action.setSection(section);
        return action;
    }
}

package melnevex.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import java.io.File;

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
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.v3.app.AppConfig;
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

/**
 * Reading a PDF magazine from the library (LibraryUtils.startReading's PDF branch): the issue's plist and
 * page list come from the local server, the pages are downloaded to the device, the reader starts
 * ObViewerMainView with the pages; there the reader turns a page, bookmarks it, and the page read last
 * is saved when it leaves. PdfRenderer draws nothing under Robolectric, so no pixels are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    @Test
    public void readMagazine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        ApiServiceManager api = new ApiServiceManager();
        api.start(app);
        AccountFixture.signIn(api, "Reader");
        FragmentActivity library = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        LibraryIssueInfo issue = new LibraryIssueInfo(new JSONObject()
                .put("code", "M100-0001").put("magazineCode", "M100").put("title", "Garden Days").put("kind", 0));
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
        assertEquals(3, reader.getSortedPages().size());
        for (PageInfo page : reader.getSortedPages()) {
            assertTrue("page " + page.getSourcePageIndex() + " not on the device",
                    page.getFilePath() != null && new File(page.getFilePath()).length() > 0);
        }

        ActivityController<ObViewerMainView> viewer = Robolectric.buildActivity(ObViewerMainView.class, started.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // turn to the second page, bookmark it (the bookmark button of the menu bar), leave
        ((ScrollPager) viewer.get().findViewById(R.id.scroll_view)).setCurrentItem(1);
        viewer.get().findViewById(R.id.btn_view_bar).performClick();
        viewer.pause();
        // the bookmark and the last page go to the user library too
        end = System.currentTimeMillis() + 20000;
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

    private static boolean sent(String path) {
        for (String r : LocalServer.requests()) {
            if (r.startsWith("POST /library/app/") && r.endsWith(path)) {
                return true;
            }
        }
        return false;
    }
}

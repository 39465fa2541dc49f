/*
 * Runs PageListLoader2's task against the local TestServer for one magazine issue and collects
 * pages from Add changes in a LoadListener. The main looper is idled until the server has logged
 * the GetAssetFiles request, and the pages and both request paths are then checked. After that,
 * the test builds new loaders on fresh PListCache objects until createSource returns a non-empty
 * list, which shows the list was stored on the device.
 */
package melnevex.lib.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageInfo;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An issue's page list comes from the book service, then its page files are asked for; the list is then kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class PageListTest {

    @Test
    public void loadsIssuePageList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        UserLibraryInfo issue = new UserLibraryInfo();
        issue.setIssueCode("M100-0003");
        issue.setIssueType(UserLibraryInfo.MAGAZINE_TYPE);
        // The PListCache gets the issue, index 0 and prefix M100; the same three values are used
        // again below, so the stored list is looked up in the same place.
        PageListLoader2 source = new PageListLoader2(new PListCache(issue, 0, "M100"));
        ProgressTask<List<PageInfo>> task = source.createTask(source.getSource());
        final List<PageInfo> pages = new ArrayList<>();
        task.setListener(new LoadListener<List<PageInfo>>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<List<PageInfo>> result) {
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onRange(int start, int count) {
            }

            @Override
            public void onItemChanged(List<PageInfo> item, ListChange.ChangeType changeType) {
                // Only Add changes are collected, so the count checked below is the number of
                // pages the task added.
                if (changeType == ListChange.ChangeType.Add) {
                    pages.addAll(item);
                }
            }
        });
        task.start(app);
        // Waits, for up to 100 rounds of 50 ms, for the GetAssetFiles request to appear in the
        // server log; the four pages are expected to have been added by then.
        for (int i = 0; i < 100 && !LocalServer.requests().contains("POST /bookservice/GetAssetFiles"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, pages.size());
        assertEquals(3, pages.get(3).getSourcePageIndex());
        assertTrue(LocalServer.requests().contains("POST /bookservice/GetBookPages"));
        assertTrue(LocalServer.requests().contains("POST /bookservice/GetAssetFiles"));

        // once the page files are in, the list is kept on the device and read from there next time
        List<PageInfo> kept = null;
        for (int i = 0; i < 100 && (kept == null || kept.isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Each round builds a fresh loader, so the value comes from the copy on the device and
            // not from the first loader's memory; a null or empty value means the list is not
            // stored yet.
            kept = new PageListLoader2(new PListCache(issue, 0, "M100")).createSource().getValue();
        }
        assertEquals(4, kept.size());
        assertEquals(3, kept.get(3).getSourcePageIndex());
        // Entry 3 has source page index 3 and page name "4", one more than its index.
        assertEquals("4", kept.get(3).getPageName());
    }
}

/*
 * Parses a download reply's JSON into a MetaBookPageInfo, sets it on a PListCache for one issue,
 * and saves a plist, with which the page list is kept. A second PListCache for the same issue,
 * index and prefix then loads it back, and it must return the same page fields.
 */
package melnevex.lib.loader;

import static org.junit.Assert.assertEquals;

import java.util.List;

import melnevex.lib.data.PageInfo;
import melnevex.lib.ookbeeme.service.userapi.MetaBookPageInfo;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PDF download reply's page list (camelCase keys) is kept with the plist and read back from the device. */
@RunWith(RobolectricTestRunner.class)
public class MetaBookPagesTest {

    @Test
    public void metaBookPagesSurviveSaveAndLoad() throws Exception {
        UserLibraryInfo issue = new UserLibraryInfo();
        issue.setIssueCode("M100-0003");
        PListCache cache = new PListCache(issue, 0, "M100");
        // The cache folder may not exist yet, so it is created before anything is saved.
        cache.getPListFile().getParentFile().mkdirs();
        cache.setMetaBook(new MetaBookPageInfo(new JSONObject("{metadataUrl:'u', info:{}, viewerConfig:{isRtl:false},"
                + " pages:[{presentationPageIndex:0, sourcePageIndex:4, pageName:'5', width:420, filePath:'/p/4.pdf'}]}")));
        // The in-memory parse is checked before saving, so a failure here points at the JSON keys
        // rather than at the storage.
        assertEquals(4, cache.getMetaBook().getListBookpPage().get(0).getSourcePageIndex());
        cache.savePList("<plist/>".getBytes());

        // A new cache object starts with nothing loaded, so the values checked below come from
        // what savePList stored.
        PListCache again = new PListCache(issue, 0, "M100");
        again.loadMetaBook();
        List<PageInfo> pages = again.getMetaBook().getListBookpPage();
        assertEquals(4, pages.get(0).getSourcePageIndex());
        assertEquals("5", pages.get(0).getPageName());
        assertEquals(420, pages.get(0).getWidth());
        assertEquals("/p/4.pdf", pages.get(0).getFilePath());
    }
}

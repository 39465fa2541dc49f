package melnevex.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import melnevex.lib.AppContext;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's library database keeps the titles, which were read, and the user's own shelves. */
@RunWith(RobolectricTestRunner.class)
public class UserLibraryDatabaseTest {

    @Test
    public void keepsTitlesReadStateAndShelves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OrmUserLibraryDatabaseManager db = OrmUserLibraryDatabaseManager.getInstance(app,
                AppContext.getInstance().getUser().getUserId());
        UserLibraryInfo book = new UserLibraryInfo();
        book.setIssueCode("B200-0001");
        book.setIssueType(UserLibraryInfo.BOOK_TYPE);
        book.setMagazineName("Harbour Lights");
        db.getHelper().getUserLibraryInfoDao().createOrUpdate(book);

        // as a reader does when it closes on the title
        db.updateReadedUserLibraryInfo("B200-0001", DateUtils.getCurrentIsoTime());
        assertEquals("B200-0001", db.getReadedUserLibraryInfos().get(0).getIssueCode());

        assertTrue(db.addShelf("Holiday"));
        assertTrue(db.copyCustomShelfBook(db.getUserLibraryInfo("B200-0001"), "Holiday"));
        assertEquals(MatchingLibraryInfo.SyncStatus.MustAddToServer,
                db.getMatchingLibraryInfo("B200-0001", "Holiday").getStatus());
    }
}

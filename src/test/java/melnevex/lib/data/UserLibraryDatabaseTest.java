/*
 * Exercises the user library database in two ways. Through OrmUserLibraryDatabaseManager for the
 * current user, a title is stored, marked read, and copied onto a new custom shelf. Through
 * OrmDatabaseHelper on a separate file, the UserLibraryInfo table is rebuilt without later columns
 * and set to version 13, so reopening the helper runs its upgrade steps. The private columns
 * helper gathers column names into a sorted set, so the before and after sets compare equal
 * whatever order the columns are in.
 */
package melnevex.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import melnevex.lib.AppContext;
import melnevex.lib.data.database.OrmDatabaseHelper;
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
        // createOrUpdate writes the row straight through the DAO, so the title exists before it is
        // marked read or copied to a shelf.
        db.getHelper().getUserLibraryInfoDao().createOrUpdate(book);

        // as a reader does when it closes on the title
        db.updateReadedUserLibraryInfo("B200-0001", DateUtils.getCurrentIsoTime());
        assertEquals("B200-0001", db.getReadedUserLibraryInfos().get(0).getIssueCode());

        assertTrue(db.addShelf("Holiday"));
        // The copy takes the row read back by issue code; the new title-and-shelf entry starts in
        // the MustAddToServer status checked next.
        assertTrue(db.copyCustomShelfBook(db.getUserLibraryInfo("B200-0001"), "Holiday"));
        assertEquals(MatchingLibraryInfo.SyncStatus.MustAddToServer,
                db.getMatchingLibraryInfo("B200-0001", "Holiday").getStatus());
    }

    @Test
    public void libraryFromVersion13UpgradesToTheColumnsOfANewOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> added = Arrays.asList("idFromServer", "itemCode", "loanDate", "dueDate", "isReadNow",
                "defaultFormat", "isSupportPdf", "isSupportEpub", "isSupportIxvavel", "activeFormat", "instructor",
                "path", "expired", "expireDate", "daysToExpired", "hoursToExpired", "minutesToExpired",
                "secondsToExpired", "millisecondsToExpired");
        OrmDatabaseHelper helper = new OrmDatabaseHelper(app, "upgrade.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        // The columns of the freshly created table, taken before the table is cut down, are the
        // baseline that the upgraded table is compared with.
        Set<String> expected = columns(db);
        // the table as version 13 left it: without the columns the later steps add
        List<String> kept = new ArrayList<>(expected);
        kept.removeAll(added);
        // The table is rebuilt by copying only the kept columns into a new table, dropping the
        // original and renaming the copy, which leaves UserLibraryInfo without the listed columns;
        // backticks quote each name.
        db.execSQL("CREATE TABLE old AS SELECT `" + TextUtils.join("`,`", kept) + "` FROM UserLibraryInfo");
        db.execSQL("DROP TABLE UserLibraryInfo");
        db.execSQL("ALTER TABLE old RENAME TO UserLibraryInfo");
        // Setting version 13 and closing means the next helper opened on this file finds an older
        // version and runs its upgrade.
        db.setVersion(13);
        helper.close();

        // the steps add three columns (item code, loan and due date) no field reads
        expected.addAll(Arrays.asList("itemCode", "loanDate", "dueDate"));
        // The upgraded table must hold every column of a fresh table plus the three extra ones;
        // comparing whole sets catches a missing column as well as a surplus one.
        assertEquals(expected, columns(new OrmDatabaseHelper(app, "upgrade.db").getWritableDatabase()));
    }

    private static Set<String> columns(SQLiteDatabase db) {
        Set<String> names = new TreeSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(UserLibraryInfo)", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }
}

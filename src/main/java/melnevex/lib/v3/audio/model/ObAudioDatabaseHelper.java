/*
 * Sets up the SQLite tables for four record types through OrmLite and hands out one DAO per type,
 * each made on first request. The tables are created on the first open. Any version change drops
 * and rebuilds all of them, so saved rows do not survive an upgrade.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * Opens the offline audio database (user data, chapters, bookmarks, last-seen positions).
 */
public class ObAudioDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this number makes the open helper run onUpgrade on existing databases, which empties
     * all four tables.
     */
    private static final int DATABASE_VERSION = 1;

    private Dao<ObAudioUserData, Integer> userDataDao;
    private Dao<ObAudioChapterData, Integer> chapterDataDao;
    private Dao<ObAudioBookmark, Integer> bookmarkDao;
    private Dao<ObAudioLastseen, Integer> lastseenDao;

    public ObAudioDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        // The override cannot throw SQLException, so a failure is rethrown unchecked and the open
        // fails.
        try {
            TableUtils.createTable(cs, ObAudioUserData.class);
            TableUtils.createTable(cs, ObAudioChapterData.class);
            TableUtils.createTable(cs, ObAudioBookmark.class);
            TableUtils.createTable(cs, ObAudioLastseen.class);
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors such as a missing table, so a partly built database can
            // still be rebuilt.
            TableUtils.dropTable(cs, ObAudioUserData.class, true);
            TableUtils.dropTable(cs, ObAudioChapterData.class, true);
            TableUtils.dropTable(cs, ObAudioBookmark.class, true);
            TableUtils.dropTable(cs, ObAudioLastseen.class, true);
        } catch (java.sql.SQLException e) {
            // An error while dropping is only printed; onCreate still runs afterward.
            e.printStackTrace();
        }
        onCreate(db, cs);
    }

    public Dao<ObAudioUserData, Integer> getUserDataDao() throws java.sql.SQLException {
        // Each getter builds its DAO on the first call, and the field keeps it for every later
        // call.
        if (userDataDao == null) userDataDao = getDao(ObAudioUserData.class);
        return userDataDao;
    }

    public Dao<ObAudioChapterData, Integer> getChapterDataDao() throws java.sql.SQLException {
        if (chapterDataDao == null) chapterDataDao = getDao(ObAudioChapterData.class);
        return chapterDataDao;
    }

    public Dao<ObAudioBookmark, Integer> getBookmarkDao() throws java.sql.SQLException {
        if (bookmarkDao == null) bookmarkDao = getDao(ObAudioBookmark.class);
        return bookmarkDao;
    }

    public Dao<ObAudioLastseen, Integer> getLastseenDao() throws java.sql.SQLException {
        if (lastseenDao == null) lastseenDao = getDao(ObAudioLastseen.class);
        return lastseenDao;
    }
}

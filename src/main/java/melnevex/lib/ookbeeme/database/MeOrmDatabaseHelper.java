/*
 * Opens the SQLite database under a given name and builds OrmLite tables for library issues,
 * custom shelf rows and download queue entries. Any version change discards all three tables and
 * recreates them empty. DAOs are created on first request and cached on the helper.
 */
package melnevex.lib.ookbeeme.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import AppLog.Logger;

import melnevex.lib.ookbeeme.service.libraryapi.model.CustomShelfInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueCacheInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;

public class MeOrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this makes every existing database run onUpgrade, which drops all stored rows.
     */
    private static final int DATABASE_VERSION = 13;

    private Dao<LibraryIssueInfo, String> libraryMeDao = null;
    private Dao<CustomShelfInfo, String> customShelfInfoDao = null;
    private Dao<DownloadQueueCacheInfo, String> downloadQueueCacheInfos = null;

    public MeOrmDatabaseHelper(Context context, String mDatabaseName) {
        super(context, mDatabaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        try {
            TableUtils.createTable(cs, LibraryIssueInfo.class);
            TableUtils.createTable(cs, CustomShelfInfo.class);
            TableUtils.createTable(cs, DownloadQueueCacheInfo.class);
        } catch (android.database.SQLException e) {
            Logger.error(MeOrmDatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int oldVersion, int newVersion){
        Logger.log(MeOrmDatabaseHelper.class.getName(), "onUpgrade");
        try {
            // ignoreErrors is true, so a missing table does not stop the drops. onCreate then runs
            // whatever the two versions are.
            TableUtils.dropTable(cs, LibraryIssueInfo.class, true);
            TableUtils.dropTable(cs, CustomShelfInfo.class, true);
            TableUtils.dropTable(cs, DownloadQueueCacheInfo.class, true);
        } catch (java.sql.SQLException e) {
            Logger.error(MeOrmDatabaseHelper.class.getName(), "Can't drop databases", e);
            e.printStackTrace();
        }
        onCreate(sqLiteDatabase, cs);
    }

    /**
     * Cached after the first success; if getDao throws, null is returned and the next call tries
     * again. The other two getters follow the same pattern.
     */
    public Dao<LibraryIssueInfo, String> getLibMeDao() {
        if (libraryMeDao == null) {
            try {
                libraryMeDao = getDao(LibraryIssueInfo.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return libraryMeDao;
    }

    public Dao<CustomShelfInfo, String> getCustomShelfInfoDao() {
        if (customShelfInfoDao == null) {
            try {
                customShelfInfoDao = getDao(CustomShelfInfo.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return customShelfInfoDao;
    }

    public Dao<DownloadQueueCacheInfo, String> getDownloadQueueCacheInfoDao() {
        if (downloadQueueCacheInfos == null) {
            try {
                downloadQueueCacheInfos = getDao(DownloadQueueCacheInfo.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return downloadQueueCacheInfos;
    }
}

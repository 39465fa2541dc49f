/*
 * Opens the app's SQLite database through ORMLite, creates the eight entity tables on first run,
 * and migrates older schemas step by step up to version 5. Callers get typed DAOs from the
 * getters. Each getter builds its DAO on the first request and keeps it in a field for later
 * calls.
 */
package com.ixvavel.gapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixvavel.gapp.model.Bookmark;
import com.ixvavel.gapp.model.BookmarkEntity;
import com.ixvavel.gapp.model.Collection2;
import com.ixvavel.gapp.model.CollectionItem;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.Membership;
import com.ixvavel.gapp.model.PurchasedLane;
import com.ixvavel.gapp.sync.action.SyncRecord;
import com.ixvavel.gapp.m.Logger;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String databaseName = "ixvavel.db";
    /**
     * Raising this number makes the helper call onUpgrade with the stored version as oldVersion,
     * so each new version needs a matching case in the switch there.
     */
    private static final int databaseVersion = 5;
    private static final String logTag = Logger.makeLogTag(DatabaseHelper.class);

    // cached DAO objects, created on first use
    private Dao<Lane, Integer> laneDao = null;
    private Dao<PurchasedLane, Integer> playlistDao = null;
    private Dao<Membership, Integer> paragraphDao;
    private Dao<SyncRecord, Integer> bookmarkDao;
    private Dao<Bookmark, String> stringKeyDao;
    private Dao<Collection2, Integer> settingDao;
    private Dao<CollectionItem, Integer> tokenDao;
    private Dao<BookmarkEntity, Integer> cacheDao = null;

    public DatabaseHelper(Context context) {
        // The null argument means the default cursor factory is used; the name and version decide
        // whether onCreate or onUpgrade runs.
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource)  {
        // Runs only when no database file exists yet, and creates all eight tables in one pass. A
        // failure on any table is logged and rethrown unchecked, so opening the database fails
        // rather than continuing with only part of the schema.
        try {
            Logger.info(logTag, "Database not exist, creating database...");
            TableUtils.createTable(connectionSource, Lane.class);
            TableUtils.createTable(connectionSource, PurchasedLane.class);
            TableUtils.createTable(connectionSource, BookmarkEntity.class);
            TableUtils.createTable(connectionSource, Membership.class);
            TableUtils.createTable(connectionSource, Bookmark.class);
            TableUtils.createTable(connectionSource, SyncRecord.class);
            TableUtils.createTable(connectionSource, Collection2.class);
            TableUtils.createTable(connectionSource, CollectionItem.class);
            Logger.info(logTag, "Database created");
        } catch (SQLException e) {
            Logger.error(logTag, "Create database error, message: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.info(logTag, "Upgrading database...");
        // cases fall through so that every later step is applied as well
        switch (oldVersion) {
            case 1:
                // Plain SQL rather than TableUtils, because the table already exists; rows that
                // are already there get NULL in the new column.
                db.execSQL("ALTER TABLE lane_info ADD COLUMN current_paragraph_id VARCHAR;");
            case 2:
            case 3:
                // Drops and recreates both tables, so all their rows are lost; the true flag makes
                // the drop ignore errors, for example when a table is missing.
                try {
                    TableUtils.dropTable(connectionSource, BookmarkEntity.class, true);
                    TableUtils.dropTable(connectionSource, Membership.class, true);

                    TableUtils.createTable(connectionSource, BookmarkEntity.class);
                    TableUtils.createTable(connectionSource, Membership.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            case 4:
                try {
                    // Creates the tables that schema 5 has and version 4 lacks, the same four that
                    // onCreate builds after the first four.
                    TableUtils.createTable(connectionSource, SyncRecord.class);
                    TableUtils.createTable(connectionSource, Bookmark.class);
                    TableUtils.createTable(connectionSource, Collection2.class);
                    TableUtils.createTable(connectionSource, CollectionItem.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
        }
    }

    //get DAO objects

    public Dao<Lane, Integer> getLaneDao() {
        // If getDao throws, the stack trace is printed and null is returned; because the field
        // stays null, the next call tries again. Every other getter here follows the same pattern.
        if (laneDao == null) {
            try {
                laneDao = getDao(Lane.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return laneDao;
    }

    public Dao<PurchasedLane, Integer> getPurchasedLaneDao() {
        if (playlistDao == null) {
            try {
                playlistDao = getDao(PurchasedLane.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return playlistDao;
    }

    public Dao<BookmarkEntity, Integer> getSubscriptionDao() {
        if (cacheDao == null) {
            try {
                cacheDao = getDao(BookmarkEntity.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return cacheDao;
    }

    public Dao<Membership, Integer> getMembershipDao() {
        if (paragraphDao == null) {
            try {
                paragraphDao = getDao(Membership.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return paragraphDao;
    }

    public Dao<SyncRecord, Integer> getSyncRecordDao() {
        if (bookmarkDao == null) {
            try {
                bookmarkDao = getDao(SyncRecord.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return bookmarkDao;
    }

    public Dao<Bookmark, String> getBookmarkDao() {
        // The only DAO here with a String id; every other entity uses Integer.
        if (stringKeyDao == null) {
            try {
                stringKeyDao = getDao(Bookmark.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return stringKeyDao;
    }

    public Dao<Collection2, Integer> getCollectionDao() {
        if (settingDao == null) {
            try {
                settingDao = getDao(Collection2.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return settingDao;
    }

    public Dao<CollectionItem, Integer> getCollectionItemDao() {
        if (tokenDao == null) {
            try {
                tokenDao = getDao(CollectionItem.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return tokenDao;
    }


    /**
     * Close the database connections and clear the cached lane and playlist DAOs.
     */
    @Override
    public void close() {
        // The connections are closed first and then two cached fields are cleared; the other DAO
        // fields keep their objects.
        super.close();
        laneDao = null;
        playlistDao = null;
    }
}

/*
 * Manages an ORMLite-backed SQLite database holding OrmLib, MagazineIssueInfo, UserLibraryInfo and
 * MatchingLibraryInfo records. On first open, onCreate builds the four tables and seeds two OrmLib
 * rows; when the stored version is lower, onUpgrade applies each guarded ALTER or CREATE step in
 * ascending order up to version 19. Four DAOs are created lazily and cached in fields, and the
 * upgrade code uses the same cached instances as callers. SQL errors during create or upgrade are
 * logged and rethrown as RuntimeException.
 */
package melnevex.lib.data.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import AppLog.Logger;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

public class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Database version. If you change the db schema, you must increment the database version.
     */
    private static final int DATABASE_VERSION = 19;
    /**
     * Each DAO field stays null until its getter first succeeds; a failed getDao leaves it null,
     * so the next call tries again.
     */
    private Dao<OrmLib, Integer> libraryDao = null;
    private Dao<MagazineIssueInfo, String> magazineIssueInfoDao = null;
    private Dao<UserLibraryInfo, String> userLibraryInfoDao = null;
    private Dao<MatchingLibraryInfo, String> userLibraryMatchingInfoDao = null;

    /**
     * A null cursor factory selects the default; the version passed here is compared with the one
     * stored in the file to choose between onCreate and onUpgrade.
     */
    public OrmDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a database with no schema yet, so a fresh install never goes through
     * onUpgrade; any table added there must also be created here.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // All tables are created before any row is inserted, since the DAO writes below need
            // the OrmLib table to exist.
            TableUtils.createTable(connectionSource, OrmLib.class);
            TableUtils.createTable(connectionSource, MagazineIssueInfo.class);
            TableUtils.createTable(connectionSource, UserLibraryInfo.class);
            TableUtils.createTable(connectionSource, MatchingLibraryInfo.class);

            // Seeds two OrmLib rows, built from the values 0 and 1, through the lazily created
            // library DAO, so a newly created database starts with these two rows.
            OrmLib dad = new OrmLib(0);
            OrmLib mom = new OrmLib(1);
            this.getLibDao().create(dad);
            this.getLibDao().create(mom);
        } catch (SQLException e) {
            // android.database.SQLException is unchecked, so it gets its own catch to be logged
            // before being rethrown.
            Logger.error(OrmDatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            // An ORMLite error also aborts the open, so no partly built schema is kept.
            Logger.error(OrmDatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The guards are cumulative, not exclusive: each block runs when the stored version is below
     * its threshold, so steps apply oldest first. For example, oldVersion 17 skips every block
     * through 17, then adds path and expired (under 18) and the six expiry columns (under 19).
     * newVersion is never read, so raising DATABASE_VERSION without a matching guard changes
     * nothing here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.debug(OrmDatabaseHelper.class.getName(), "onUpgrade");
        try {
            // SQLite's ALTER TABLE adds one column per statement, hence one raw call for each new
            // column.
            if (oldVersion < 8) {
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'MagazineIssueInfo' ADD COLUMN _filesize INTEGER;");
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'MagazineIssueInfo' ADD COLUMN _interactivesize INTEGER;");
            }
            if (oldVersion < 9) {
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'MagazineIssueInfo' ADD COLUMN mContentRevision INTEGER;");
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'MagazineIssueInfo' ADD COLUMN oldContentRevision INTEGER;");
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'MagazineIssueInfo' ADD COLUMN isRemove BOOLEAN;");
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'MagazineIssueInfo' ADD COLUMN timestamp STRING;");
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'MagazineIssueInfo' ADD COLUMN mustUpdateToServer BOOLEAN;");
            }
            if (oldVersion < 10) {
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'MagazineIssueInfo' ADD COLUMN mReadDirection INTEGER;");
            }
            if (oldVersion < 11) {
                TableUtils.createTable(connectionSource, UserLibraryInfo.class);
            }
            if (oldVersion < 12) {
                TableUtils.createTable(connectionSource, MatchingLibraryInfo.class);
            }
            // executeRawNoArgs runs the SQL text as given, so the table named in the statement is
            // the one altered, whichever DAO issues it.
            if (oldVersion < 13) {
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN downloadQueueTimeStamp STRING;");
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN downloadQueueProgress INTEGER;");
                this.getMagazineIssueInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN downloadQueueStatus INTEGER;");
            }
            // From here the columns go to UserLibraryInfo through its own DAO; type names such as
            // STRING and BOOLEAN are accepted under SQLite's flexible column typing.
            if (oldVersion < 14) {
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN idFromServer INTEGER;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN itemCode STRING;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN loanDate STRING;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN dueDate STRING;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN isReadNow BOOLEAN;");
            }
            if (oldVersion < 15) {
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN defaultFormat STRING;");
            }
            if (oldVersion < 16) {
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN isSupportPdf BOOLEAN;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN isSupportEpub BOOLEAN;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN isSupportIxvavel BOOLEAN;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN activeFormat INTEGER;");
            }
            if (oldVersion < 17) {
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN instructor STRING;");
            }
            if (oldVersion < 18) {
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN path STRING;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN expired STRING;");
            }
            // The highest guard equals DATABASE_VERSION; a later schema step needs a guard on the
            // new number after this one so that upgrades from 19 pick it up.
            if (oldVersion < 19) {
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN expireDate STRING;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN daysToExpired INTEGER;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN hoursToExpired INTEGER;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN minutesToExpired INTEGER;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN secondsToExpired INTEGER;");
                this.getUserLibraryInfoDao().executeRawNoArgs("ALTER TABLE 'UserLibraryInfo' ADD COLUMN millisecondsToExpired INTEGER;");
            }
        } catch(SQLException e) {
            // An Android SQLException from a raw statement is logged and rethrown, so opening
            // fails instead of going on with a partly upgraded schema.
            Logger.error(OrmDatabaseHelper.class.getName(), "exception during onUpgrade", e);
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            Logger.error(OrmDatabaseHelper.class.getName(), "exception during onUpgrade", e);
            // An ORMLite error also aborts the open, so the stored version stays old and the
            // upgrade is retried next time.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the cached OrmLib DAO, creating it on first use through ORMLite's getDao; if
     * creation throws, the trace is printed and null is returned.
     */
    public Dao<OrmLib, Integer> getLibDao() {
        if (null == libraryDao) {
            try {
                libraryDao = getDao(OrmLib.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return libraryDao;
    }

    /**
     * Follows the same lazy pattern for MagazineIssueInfo; onUpgrade calls it, so it may first be
     * created while the schema is still old.
     */
    public Dao<MagazineIssueInfo, String> getMagazineIssueInfoDao() {
        if (null == magazineIssueInfoDao) {
            try {
                magazineIssueInfoDao = getDao(MagazineIssueInfo.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return magazineIssueInfoDao;
    }

    /**
     * Lazily creates and caches the UserLibraryInfo DAO, keyed by String ids; null comes back when
     * getDao fails.
     */
    public Dao<UserLibraryInfo, String> getUserLibraryInfoDao() {
        if (null == userLibraryInfoDao) {
            try {
                userLibraryInfoDao = getDao(UserLibraryInfo.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return userLibraryInfoDao;
    }

    /**
     * Creates the MatchingLibraryInfo DAO on first call and returns the cached one afterwards; a
     * failed getDao yields null and is retried on the next call.
     */
    public Dao<MatchingLibraryInfo, String> getUserLibraryMatchingInfoDao() {
        if (null == userLibraryMatchingInfoDao) {
            try {
                userLibraryMatchingInfoDao = getDao(MatchingLibraryInfo.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return userLibraryMatchingInfoDao;
    }
}

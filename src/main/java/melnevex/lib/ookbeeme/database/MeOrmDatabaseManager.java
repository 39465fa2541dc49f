/*
 * Keeps a per-user ORMLite database of library issue rows, opened through a singleton that is tied
 * to the signed-in user's id and rebuilt, with the old helper closed, whenever that id changes.
 * Rows are read by primary key, by a chosen column or all at once. They are written through
 * updateMagLib, which creates new rows or updates stored ones after settling their active format,
 * and they are deleted by issue code. The same table holds download-queue columns (status,
 * progress, timestamp), which are set per item, read back oldest first and reset all together. SQL
 * errors are printed and swallowed, so reads return partial or empty lists or null, and writes do
 * nothing.
 */
package melnevex.lib.ookbeeme.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import AppLog.Logger;
import melnevex.lib.AppUtils;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueStatus;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;

import org.springframework.util.CollectionUtils;

public class MeOrmDatabaseManager {

    /**
     * Shared by every instance; holds the user id the current instance was opened for, and
     * getInstance compares against it to decide whether to reopen.
     */
    private static String DATABASE_NAME = "";
    private static MeOrmDatabaseManager mInstance;
    private MeOrmDatabaseHelper helper;

    public static MeOrmDatabaseManager getInstance(android.content.Context context) {

        // The database name is the user id turned to text; this chain assumes a session, user and
        // profile are present.
        String newDbName = "" + UserManager.getInstance().getSession().getUser().getProfile().getUserId();
        boolean needReInit = (DATABASE_NAME.equals(newDbName) == false);

        // Rebuilds on first use or when the user changes, e.g. a switch from user 12 to user 34
        // closes the helper on "12" and opens one on "34".
        if (mInstance == null || needReInit) {
            if (context == null) {
                context = AppConfig.getInstance().getAppContext();
            }
            // Must be assigned before the constructor runs, because the constructor hands
            // DATABASE_NAME to the helper.
            DATABASE_NAME = newDbName;
            // Closes the previous helper before replacing the instance, so the old user's database
            // is not left open.
            if (mInstance != null && mInstance.getHelper() != null) {
                mInstance.getHelper().close();
            }
            mInstance = new MeOrmDatabaseManager(context);
        }
        return mInstance;
    }

    /**
     * Opens a helper on whatever DATABASE_NAME holds at that moment; calling it directly bypasses
     * the singleton and does not close earlier helpers.
     */
    public MeOrmDatabaseManager(Context context) {
        helper = new MeOrmDatabaseHelper(context, DATABASE_NAME);
    }

    private MeOrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Changes only the shared name, not the open helper; on its next call getInstance finds a
     * mismatch with the user id and reopens.
     */
    public void setDatabaseName(String name_ine) {
        DATABASE_NAME = name_ine;
    }

    public String getDatabaseame() {
        return DATABASE_NAME;
    }

    public List<LibraryIssueInfo> getAllLibraryIssueInfo() {
        List<LibraryIssueInfo> tableLists = new ArrayList<>();
        try {
            tableLists = getHelper().getLibMeDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tableLists;
    }

    /**
     * targetColumn is used directly as the column name. For example, (5, -1, "x") returns rows
     * with x = 5, and (5, 7, "x") returns rows with x = 5 or x = 7.
     */
    public List<LibraryIssueInfo> getLibraryIssueInfo(int magazine_id, int extraId, String targetColumn) {

        Logger.log("LYu.DB.get", "getALlLibrary" + magazine_id + "extra " + extraId + " targetCol" + targetColumn);
        List<LibraryIssueInfo> queryResult = new ArrayList<LibraryIssueInfo>();
        try {
            if (extraId == -1) {
                queryResult.addAll(getHelper().getLibMeDao().queryBuilder()
                        .where().eq(targetColumn, magazine_id)
                        .query());
            } else {
                queryResult.addAll(getHelper().getLibMeDao()
                        .queryBuilder().where().eq(targetColumn, magazine_id).or()
                        .eq(targetColumn, extraId)
                        .query());
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return queryResult;
    }

    /**
     * Looks up each code by primary key and skips codes with no row; duplicate codes give
     * duplicate entries, and an SQLException ends the loop with what was found so far.
     */
    public List<LibraryIssueInfo> getLibraryIssueInfosByIssueCode(Collection<? extends String> issueCodeList) {
        List<LibraryIssueInfo> result = new ArrayList<LibraryIssueInfo>();
        try {
            Dao<LibraryIssueInfo, String> dao = getHelper().getLibMeDao();
            LibraryIssueInfo info;
            for (String code : issueCodeList) {
                info = dao.queryForId(code);
                if (info != null) {
                    result.add(info);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null both when no row matches and when the query fails.
     */
    public LibraryIssueInfo getOneRowLibrary(String issueCode) {
        LibraryIssueInfo queryResult = null;
        try {
            queryResult = getHelper().getLibMeDao().queryForId(issueCode);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return queryResult;
    }

    /**
     * Synchronized on this manager, so the existence check and the create or update that follows
     * are not interleaved with another call on the same instance.
     */
    public synchronized void updateMagLib(LibraryIssueInfo v) {


        Logger.log("LYu.DB.update", "update" + v.isPDFFormat());
        try {
            String issueCodeServer = v.getCode();
            LibraryIssueInfo issueDb = getHelper().getLibMeDao().queryForId(issueCodeServer);

            // Runs only for issues shown in the library, and before the write, so whatever it sets
            // is stored with the row.
            if (v.isShowInLibrary()) {
                v.setupFormat();
            }

            boolean isCreate = (issueDb == null);
            if (isCreate) {
                Logger.log("ice.DB.update", "isCreate issueCodeServ = " + v.getCode());
                getHelper().getLibMeDao().create(v);
            } else {

                Logger.log("ice.DB.update", "update issueCodeServ = " + v.getCode() + " issueCodeDb = " + issueDb.getCode());
                // For an existing row, the incoming active format is first settled against the
                // stored row; then the whole incoming object overwrites it.
                manageActiveFormat(issueDb, v);
                getHelper().getLibMeDao().update(v);
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    // Picks the active format of the incoming issue when it has none yet
    private void manageActiveFormat(LibraryIssueInfo issueDb, LibraryIssueInfo v) {

        // Lists the formats the incoming issue offers, in the order PDF, Epub, Ixvavel.
        List<FileFormat> data = new ArrayList<>();
        if (v != null) {
            if (v.isPDFFormat()) {
                data.add(FileFormat.PDF);
            }
            if (v.isEpubFormat()) {
                data.add(FileFormat.Epub);
            }
            if (v.isIxvavelFormat()) {
                data.add(FileFormat.IXVAVEL);
            }
        }

        // Does nothing when the incoming issue already has an active format, so an existing choice
        // is kept.
        if (v.getActiveFormat() == FileFormat.NONE) {
            if (!CollectionUtils.isEmpty(data)) {
                // If the incoming issue offers only Epub, Epub is chosen; if it offers PDF and
                // Epub, the stored row's active format is kept, and that may itself be NONE.
                if (data.size() == 1) {
                    v.setActiveFormat(data.get(0));
                } else {
                    v.setActiveFormat(issueDb.getActiveFormat());
                }
            } else {
                // Otherwise the stored row's formats are tried in the order PDF, Epub, Ixvavel,
                // then audio content.
                if (issueDb.isPDFFormat()) {
                    v.setActiveFormat(FileFormat.PDF);
                } else if (issueDb.isEpubFormat()) {
                    v.setActiveFormat(FileFormat.Epub);
                } else if (issueDb.isIxvavelFormat()) {
                    v.setActiveFormat(FileFormat.IXVAVEL);
                } else if (issueDb.getContentType().equals(ContentType.AUDIO)) {
                    v.setActiveFormat(FileFormat.Audio);
                } else {
                    v.setActiveFormat(FileFormat.NONE);
                }
            }
        }

    }

    /**
     * Does nothing for a null list. For audio items the code is replaced by the audio id as text
     * (id 42 becomes code "42"), so those rows are keyed by audio id. Items still without a code
     * are skipped.
     */
    public void updateMultiMagazine(List<LibraryIssueInfo> v) {
        if (v != null) {
            for (LibraryIssueInfo data : v) {
                Logger.log("database", "Epub " + data.isEpubFormat() + "\nPDF " + data.isPDFFormat() + "\nIxvavel " + data.isIxvavelFormat());

                if (data.getContentType().equals(ContentType.AUDIO)) {
                    data.setCode(String.valueOf(data.getAudioId()));
                }
                if (data.getCode() != null)
                    updateMagLib(data);
            }
        }
    }

    /**
     * Ignores each item's result; the list must not be null.
     */
    public void deleteFromServer(List<LibraryIssueInfo> v) {
        for (LibraryIssueInfo data : v) {
            deleteMagazineIssue(data);
        }
    }

    /**
     * Returns true only when at least one row with this issue code was removed; no match or an SQL
     * error returns false.
     */
    public boolean deleteMagazineIssue(LibraryIssueInfo v) {
        Logger.log("LYu.DB.delete", "delete" + v.isPDFFormat());
        try {
            int x = getHelper().getLibMeDao().deleteById(v.getIssueCode());
            if (x > 0) {
                Logger.log("ice.db.delete", " true");
                return true;
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        Logger.log("ice.db.delete", " false");
        return false;
    }


    /**
     * Returns every row whose queue status is anything but None, oldest timestamp first.
     */
    public List<LibraryIssueInfo> getCacheDownloadQueue() {
        Logger.log("LYu.DB.get.cache", "getCacheDownload");
        Dao<LibraryIssueInfo, String> libDao = getHelper().getLibMeDao();
        List<LibraryIssueInfo> cacheResult = new ArrayList<>();
        try {
            cacheResult.addAll(getHelper().getLibMeDao().queryBuilder()
                    .orderBy("downloadQueueTimeStamp", true).where().not()
                    .eq("downloadQueueStatus", DownloadQueueStatus.None.getValue()).query());
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return cacheResult;
    }

    /**
     * Only updates rows that already exist, matched on the code column; an item with no library
     * row changes nothing. An empty list returns at once, and an item without issue info or code
     * is skipped.
     */
    public void saveListCacheDownloadQueue(List<DownloadItem> list, DownloadQueueStatus downloadQueueStatus) {
        Logger.log("LYu.DB.save", "saveCacheDownload");
        if (list.size() == 0)
            return;
        List<DownloadItem> tmpList = new ArrayList<DownloadItem>(list);

        Dao<LibraryIssueInfo, String> libDao = getHelper().getLibMeDao();
        for (int i = 0; i < tmpList.size(); i++) {
            IssueInfo issueInfo = tmpList.get(i).getBook().getIssueInfo();

            if (issueInfo == null || issueInfo.getIssueCode() == null) {
                continue;
            }

            try {
                final UpdateBuilder<LibraryIssueInfo, String> updateBuilder = libDao.updateBuilder();
                updateBuilder.where().eq("code", issueInfo.getIssueCode());
                updateBuilder.updateColumnValue("downloadQueueProgress", issueInfo.getCurrentContentPercent());
                updateBuilder.updateColumnValue("downloadQueueStatus", downloadQueueStatus.getValue());
                // Adds i seconds so that the list order survives sorting by timestamp: item 0 gets
                // now and item 2 gets now plus 2000 ms.
                updateBuilder.updateColumnValue("downloadQueueTimeStamp", AppUtils.getCurrentDateTimeWithOffset(i * 1000L));
                updateBuilder.update();
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no where clause, so it resets every row; afterwards getCacheDownloadQueue returns
     * nothing.
     */
    public void clearAllDownloadQueue() {
        Logger.log("LYu.DB.clear", "clearallDownloadQueue");
        Dao<LibraryIssueInfo, String> libDao = getHelper().getLibMeDao();
        try {
            final UpdateBuilder<LibraryIssueInfo, String> updateBuilder = libDao.updateBuilder();
            updateBuilder.updateColumnValue("downloadQueueProgress", 0);
            updateBuilder.updateColumnValue("downloadQueueStatus", DownloadQueueStatus.None.getValue());
            updateBuilder.updateColumnValue("downloadQueueTimeStamp", "2010-03-01T00:00:00Z");
            updateBuilder.update();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }
}

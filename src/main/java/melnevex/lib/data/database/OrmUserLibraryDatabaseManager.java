/*
 * Keeps a device-local ORMLite database of a user's library items and of custom shelf entries,
 * reached through one shared instance chosen by database name. The library table is merged with
 * server listings: local read progress and descriptions are kept, an active file format is picked,
 * and rows and downloaded files the server no longer lists are removed. The same table is queried
 * for search, groups, sync and the download queue. The shelf matching table marks each local
 * change with a sync status (MustAddToServer, MustDeleteToServer or Normal), so pending work can
 * be gathered later by the unsync queries. Callers get the object from getInstance, which also
 * sets the static name and context that MatchingLibraryInfo writes reuse; most queries print SQL
 * errors and return an empty list, null or false instead of throwing.
 */
package melnevex.lib.data.database;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import melnevex.lib.AppContext;
import melnevex.lib.AppUtils;
import melnevex.lib.IssueDownloader;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueStatus;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.ui.touch.ShelfCallback;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.item.MagazineIssueItem;
import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;
import melnevex.lib.v3.data.userlibrary.ShelfGroup;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.storage.StorageManager;

public class OrmUserLibraryDatabaseManager {

    /**
     * Static, so it is shared by every caller: getInstance compares against it to decide whether
     * to rebuild the helper, and the matching-table methods pass it to MatchingLibraryInfo when
     * writing.
     */
    private static String DATABASE_NAME = "d";
    /**
     * Static and overwritten by init, getInstance and the constructor, so it holds the context
     * from the most recent call.
     */
    private static Context mContext;

    /**
     * Opened once per instance with the name current at construction; changing DATABASE_NAME later
     * does not reopen it.
     */
    private OrmDatabaseHelper helper;

    private static OrmUserLibraryDatabaseManager instance;

    /**
     * Only creates the shared instance when none exists; the context is replaced on every call
     * even when the instance is kept.
     */
    public void init(Context context) {
        mContext = context;
        if (instance == null) {
            instance = new OrmUserLibraryDatabaseManager(context);
        }
    }

    /**
     * A null context falls back to the application context. A name that differs from DATABASE_NAME
     * rebuilds the instance: after calls with "a", then "b", then "b", the second call replaces
     * the object and the third returns that same one.
     */
    public static OrmUserLibraryDatabaseManager getInstance(Context context, String name) {
        mContext = context == null ? AppConfig.getInstance().getAppContext() : context;
        boolean hasDiffName = !DATABASE_NAME.equals(name);
        if (instance == null || hasDiffName) {
            Context tempContext = context == null ? AppConfig.getInstance().getAppContext() : context;
            DATABASE_NAME = name;
            instance = new OrmUserLibraryDatabaseManager(tempContext);
        }

        return instance;
    }

    /**
     * Any call fails, so only the Context constructor can produce a usable manager.
     */
    private OrmUserLibraryDatabaseManager() {
        throw new AssertionError();
    }

    private OrmUserLibraryDatabaseManager(Context context) {
        mContext = context;
        helper = new OrmDatabaseHelper(context, DATABASE_NAME);
    }

    public OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Changes only the static name; the open helper is not rebuilt. The next getInstance call with
     * this same name will keep the current instance.
     */
    public void setName(String name) {
        DATABASE_NAME = name;
    }

    public String getname() {
        return DATABASE_NAME;
    }

    /**
     * Merges server rows into the library table and then deletes local rows the server dropped.
     * mapServerItems must be non-null, because it is read for every item and for the removal pass.
     * Each item is handled in its own try block, so one SQL failure is printed and the remaining
     * items still run.
     */
    public void updateUserLibraryInfosFromServer(List<UserLibraryInfo> userLibraryInfos, ArrayMap<String, GetMagazineLibraryInfo> mapServerItems) {

        if (userLibraryInfos != null) {
            // Iterates over a copy, so the caller's list is never the one being walked while its
            // elements are changed.
            List<UserLibraryInfo> temps = new ArrayList<>(userLibraryInfos);
            for (UserLibraryInfo userLibraryInfo : temps) {

                try {
                    // issueCode is the DAO's id column, so this finds the stored copy of the same
                    // item, or null for an item new to this device.
                    UserLibraryInfo userLibraryInfoOld = getHelper().getUserLibraryInfoDao().queryForId(userLibraryInfo.getIssueCode());
                    if (userLibraryInfoOld == null) {
                        // For a new row, a -404 in either the content revision or the last read
                        // page makes the last read page take the content revision value.
                        if (userLibraryInfo.getContentRevision() == -404 || userLibraryInfo.getLastReadPage() == -404) {
                            userLibraryInfo.setLastReadPage(userLibraryInfo.getContentRevision());
                        }
                        manageActiveFormat(userLibraryInfo, mapServerItems.get(userLibraryInfo.getIssueCode()));
                        getHelper().getUserLibraryInfoDao().create(userLibraryInfo);
                    } else {
                        // For an existing row, the -404 check runs on the stored values. Otherwise
                        // the locally saved reading position is kept over whatever the server
                        // sent.
                        if (userLibraryInfoOld.getContentRevision() == -404 || userLibraryInfoOld.getLastReadPage() == -404) {
                            userLibraryInfo.setLastReadPage(userLibraryInfo.getContentRevision());
                        } else {
                            userLibraryInfo.setLastReadPage(userLibraryInfoOld.getLastReadPage());
                        }
                        // A local description is kept unless it is null or equal to the
                        // "2010-03-01T00:00:00Z" placeholder used elsewhere as the no-date value.
                        if (userLibraryInfoOld.getDescription() != null) {
                            if (!userLibraryInfoOld.getDescription().equals("2010-03-01T00:00:00Z")) {
                                userLibraryInfo.setDescription(userLibraryInfoOld.getDescription());
                            }
                        }

                        // Carrying the stored format across first means manageActiveFormat changes
                        // it only when the stored value was NONE.
                        userLibraryInfo.setActiveFormat(userLibraryInfoOld.getActiveFormat());
                        manageActiveFormat(userLibraryInfo, mapServerItems.get(userLibraryInfo.getIssueCode()));
                        // Both lists are built from the same fixed flag order, so a change in size
                        // shows that the number of supported formats changed. For example, a
                        // stored item with PDF only and a new one with PDF and Epub gives sizes 1
                        // and 2.
                        List<FileFormat> oldServerSupports = getSupportFormats(userLibraryInfoOld);
                        List<FileFormat> serverSupports = getSupportFormats(userLibraryInfo);

                        if (oldServerSupports.size() != serverSupports.size()) {
                            // This runs after manageActiveFormat, so a format-count change always
                            // stores NONE, even if a format was just picked.
                            userLibraryInfo.setActiveFormat(FileFormat.NONE);
                        }
                        getHelper().getUserLibraryInfoDao().update(userLibraryInfo);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // Finds local issue codes that are missing from the server map, using
            // compareDifferentData's rule that local must outnumber server entries.
            List<String> differentIssueCodes = compareDifferentData(mapServerItems.values());
            if (differentIssueCodes.size() > 0) {
                List<String> listFileRemovePath = new ArrayList<>();
                for (String issueCode : differentIssueCodes) {
                    try {
                        UserLibraryInfo userLibraryInfo = getHelper().getUserLibraryInfoDao().queryForId(issueCode);
                        // Samples are never removed here, and a code already gone from the table
                        // is skipped.
                        if (userLibraryInfo != null && !userLibraryInfo.isSample()) {
                            if (userLibraryInfo.isAudio()) {
                                // Audio items also lose their per-user track data, found by the
                                // current session's user id and the item's track number.
                                ObAudioUserData obAudioUserData = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getProfile().getUserId(), userLibraryInfo.getTrackNumber(), mContext);
                                obAudioUserData.delete(mContext);
                            }
                            // Download paths are collected before the row is deleted, because
                            // getDownloadFiles is read from this record.
                            for (MagazineIssueItem item : userLibraryInfo.getDownloadFiles(mContext)) {
                                listFileRemovePath.add(item.getDownloadPath());
                            }
                            getHelper().getUserLibraryInfoDao().deleteById(issueCode);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                // All files are removed in one batch after the loop, so files for rows that failed
                // to delete are not included.
                StorageManager.deleteItems(listFileRemovePath, true);
            }
        }
    }

    /**
     * Builds the list in the fixed order PDF, Epub, IXVAVEL. Callers compare only its size.
     */
    private List<FileFormat> getSupportFormats(UserLibraryInfo userLibraryInfo) {
        List<FileFormat> list = new ArrayList<>();
        // A null info yields an empty list, which counts as size 0 in the size comparison.
        if (userLibraryInfo != null) {
            if (userLibraryInfo.isPDFFormat()) {
                list.add(FileFormat.PDF);
            }
            if (userLibraryInfo.isEpubFormat()) {
                list.add(FileFormat.Epub);
            }
            if (userLibraryInfo.isIxvavelFormat()) {
                list.add(FileFormat.IXVAVEL);
            }
        }
        return list;
    }

    /**
     * Picks the active format only while it is NONE. The server's PDF, Epub and IXVAVEL support
     * flags are collected first; a null server item or null formats leaves that list empty.
     */
    private void manageActiveFormat(UserLibraryInfo userLibraryInfo, GetMagazineLibraryInfo serverItem) {
        List<FileFormat> stServers = new ArrayList<>();
        if (serverItem != null && serverItem.getContentFormats() != null) {
            if (serverItem.getContentFormats().isSupportsPdf()) stServers.add(FileFormat.PDF);
            if (serverItem.getContentFormats().isSupportsEpub()) stServers.add(FileFormat.Epub);
            if (serverItem.getContentFormats().isSupportsIxvavel())
                stServers.add(FileFormat.IXVAVEL);
        }

        if (userLibraryInfo.getActiveFormat() == FileFormat.NONE) {
            // With no server formats, local flags decide in priority order: PDF, Epub, Ixvavel,
            // then Audio.
            if (stServers.isEmpty()) {
                if (userLibraryInfo.isPDFFormat()) {
                    userLibraryInfo.setActiveFormat(FileFormat.PDF);
                } else if (userLibraryInfo.isEpubFormat()) {
                    userLibraryInfo.setActiveFormat(FileFormat.Epub);
                } else if (userLibraryInfo.isIxvavelFormat()) {
                    userLibraryInfo.setActiveFormat(FileFormat.IXVAVEL);
                } else if (userLibraryInfo.isAudio()) {
                    userLibraryInfo.setActiveFormat(FileFormat.Audio);
                } else {
                    userLibraryInfo.setActiveFormat(FileFormat.NONE);
                }
            } else if (stServers.size() == 1) {
                userLibraryInfo.setActiveFormat(stServers.get(0));
            }
        }
    }

    /**
     * Returns local codes that are absent from the server list, but only when the local table
     * holds more codes than the server sent. Local [A,B,C] with server [A,B] gives [C]. Local
     * [A,C] with server [A,B] has equal sizes and gives an empty list.
     */
    private List<String> compareDifferentData(Collection<GetMagazineLibraryInfo> mapServerItems) {
        List<String> listServerCodes = new ArrayList<>();
        for (GetMagazineLibraryInfo libraryInfo : mapServerItems) {
            listServerCodes.add(libraryInfo.getCode());
        }
        List<String> differentCodes = new ArrayList<>();
        List<String> listLocalCodes = new ArrayList<>();
        listLocalCodes.addAll(getAllUserLibraryIssueCodes());
        if (listLocalCodes.size() > listServerCodes.size()) {
            listLocalCodes.removeAll(listServerCodes);
            differentCodes.addAll(listLocalCodes);
        }

        return differentCodes;
    }

    /**
     * Returns every sample row, whether removed or not; an empty list on SQL failure.
     */
    public List<UserLibraryInfo> getSampleLibraryInfos() {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryBuilder()
                    .where()
                    .eq("isSample", true)
                    .query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Searches removed-excluded rows whose name contains strName, optionally narrowed to one item
     * type and to non-mature content. Results are sorted by name ascending, then by newest
     * purchase date.
     */
    public List<UserLibraryInfo> searchLibraryInfoByName(String strName, ContentType contentType, boolean disableMature) {
        List<UserLibraryInfo> list = new ArrayList<>();
        String type = "";
        // Content types not listed here leave type empty, so no item-type filter is added and all
        // types match.
        if (contentType == ContentType.AUDIO) {
            type = "Audio";
        } else if (contentType == ContentType.BOOK) {
            type = "Book";
        } else if (contentType == ContentType.MAGAZINE) {
            type = "Magazine";
        } else if (contentType == ContentType.DISNEYBOOK) {
            type = "Disney";
        } else if (contentType == ContentType.SKILLLANE) {
            type = "Skilllane";
        }

        try {
            QueryBuilder<UserLibraryInfo, String> queryBuilder = getHelper().getUserLibraryInfoDao().queryBuilder();
            Where where = queryBuilder.where();
            where.like("magazineName", "%" + strName + "%");
            if (!TextUtils.isEmpty(type)) {
                where.and().eq("itemType", type);
            }
            if (disableMature) {
                where.and().eq("isMatureContent", false);
            }
            where.and().eq("isRemove", false);
            queryBuilder.orderBy("magazineName", true).orderBy("purchaseDate", false).setWhere(where);
            List<UserLibraryInfo> results = queryBuilder.query();

            list.addAll(results);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the first row with this server id, or null when none matches or the query fails.
     */
    public UserLibraryInfo getUserLibraryInfo(int idFromServer) {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryBuilder().where().eq("idFromServer", idFromServer).query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    public Collection<? extends UserLibraryInfo> getAllUserLibraryInfos() {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryForAll();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns true once the update statement runs, even when no row has this issue code; any
     * exception gives false.
     */
    public boolean updateReadedUserLibraryInfo(String issueCode, String recentReadDate) {
        try {
            UpdateBuilder<UserLibraryInfo, String> updateBuilder = getHelper().getUserLibraryInfoDao().updateBuilder();
            updateBuilder.where().eq("issueCode", issueCode);
            updateBuilder.updateColumnValue("recentReadDate", recentReadDate);
            updateBuilder.update();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * First row matching both the issue code and the removed flag, or null.
     */
    public UserLibraryInfo getUserLibraryInfo(String issueCode, boolean isRemove) {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryBuilder()
                    .where()
                    .eq("issueCode", issueCode)
                    .and()
                    .eq("isRemove", isRemove)
                    .query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Matches by issue code regardless of the removed or sample flags; null when nothing is found.
     */
    public UserLibraryInfo getUserLibraryInfo(String issueCode) {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryBuilder()
                    .where()
                    .eq("issueCode", issueCode)
                    .query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Rows without a magazine code are left out, along with rows of other issue types or the other
     * removed state.
     */
    public List<UserLibraryInfo> getUserLibraryInfoItems(boolean isRemove, int magazineIssueType) {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryBuilder()
                    .where()
                    .eq("magazineIssueType", magazineIssueType)
                    .and()
                    .eq("isRemove", isRemove)
                    .and()
                    .isNotNull("magazineCode")
                    .query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Read items are those whose recentReadDate is not the placeholder date. Under SQL comparison
     * rules, rows with a NULL recentReadDate match neither side and are left out too.
     */
    public List<UserLibraryInfo> getReadedUserLibraryInfos() {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryBuilder().where().not().eq("recentReadDate", "2010-03-01T00:00:00Z").query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Newest issue date first. The mature filter uses not-equals-true, so rows whose mature flag
     * is not true still pass.
     */
    public List<UserLibraryInfo> getAllUserLibraryInfoItems(boolean isRemove, boolean isDisableByMature) {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results;
            if (isDisableByMature) {
                results = getHelper().getUserLibraryInfoDao().queryBuilder().orderBy("issueDate", false)
                        .where()
                        .eq("isRemove", isRemove)
                        .and()
                        .not().eq("isMatureContent", true)
                        .query();
            } else {
                results = getHelper().getUserLibraryInfoDao().queryBuilder().orderBy("issueDate", false)
                        .where()
                        .eq("isRemove", isRemove)
                        .query();
            }
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Only the issueCode column is selected, so the loaded objects carry just that field; codes
     * come back in descending order.
     */
    public List<String> getAllUserLibraryIssueCodes() {
        List<UserLibraryInfo> queries = new ArrayList<>();
        List<String> issueCodeList = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryBuilder().orderBy("issueCode", false).selectColumns("issueCode").query();
            queries.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (UserLibraryInfo shelfModel : queries) {
            issueCodeList.add(shelfModel.getIssueCode());
        }

        return issueCodeList;
    }

    /**
     * Finds books whose magazine code or series name equals the group name, limited to rows not
     * removed and optionally to non-mature ones.
     */
    public List<UserLibraryInfo> getGroupUserLibraryInfos(String groupName, boolean isDisableByMature) {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            QueryBuilder<UserLibraryInfo, String> queryBuilder = getHelper().getUserLibraryInfoDao().queryBuilder();
            if (isDisableByMature) {
                queryBuilder.where()
                        .eq("magazineCode", groupName)
                        .or()
                        .eq("bookSeriesName", groupName)
                        .and()
                        .not()
                        .eq("isMatureContent", true)
                        .and()
                        .eq("isRemove", false);
            } else {
                queryBuilder.where()
                        .eq("magazineCode", groupName)
                        .or()
                        .eq("bookSeriesName", groupName)
                        .and()
                        .eq("isRemove", false);
            }
            List<UserLibraryInfo> results = queryBuilder.query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Builds one ShelfGroup per requested name, keyed by that name, with the matching books and a
     * rank equal to their count. A query failure still stores the group, with no books and rank 0.
     * A name repeated in the input overwrites its earlier entry.
     */
    public HashMap<String, ShelfGroup> getGroupUserLibraryInfos(List<String> nameCollections, boolean isDisableMature, boolean keyRecent) {
        HashMap<String, ShelfGroup> list = new HashMap<>();

        Dao<UserLibraryInfo, String> dao = getHelper().getUserLibraryInfoDao();
        for (String groupName : nameCollections) {
            List<UserLibraryInfo> innerList = new ArrayList<>();
            try {
                QueryBuilder<UserLibraryInfo, String> queryBuilder = dao.queryBuilder();
                Where<UserLibraryInfo, String> where = queryBuilder.where();
                where.eq("magazineCode", groupName).or().eq("bookSeriesName", groupName).and().eq("isRemove", false);
                if (isDisableMature) {
                    where.and().not().eq("isMatureContent", true);
                }
                // keyRecent keeps only books that have a read date other than the placeholder.
                if (keyRecent) {
                    where.and().not().eq("recentReadDate", "2010-03-01T00:00:00Z");
                }
                queryBuilder.setWhere(where);
                List<UserLibraryInfo> results = queryBuilder.query();
                innerList.addAll(results);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            ShelfGroup entry = new ShelfGroup();
            entry.setTitle(groupName);
            entry.setBooks(innerList);
            entry.setRank(innerList.size());
            list.put(groupName, entry);
        }
        return list;
    }

    /**
     * Any exception counts as not available, the same as finding no row.
     */
    public boolean isAvailableOnLibrary(String issueCode, boolean isSample) {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryBuilder().where().eq("issueCode", issueCode).and().eq("isSample", isSample).query();
            list.addAll(results);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears only non-sample library rows; samples and the shelf matching table are left as they
     * are.
     */
    public void deleteAllDatabase() {

        try {
            Dao<UserLibraryInfo, String> userLibraryInfoDao = getHelper().getUserLibraryInfoDao();
            userLibraryInfoDao.delete(userLibraryInfoDao.queryBuilder().where().eq("isSample", false).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up by primary key; null when the code is absent or the query fails.
     */
    public UserLibraryInfo getUserLibraryInfoByIssueCode(String code) {
        UserLibraryInfo userLibraryInfo = null;
        try {
            userLibraryInfo = getHelper().getUserLibraryInfoDao().queryForId(code);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return userLibraryInfo;
    }

    /**
     * Rows whose local changes are flagged for sending to the server, across all types and
     * including samples.
     */
    public List<UserLibraryInfo> getAllUnsyncUserLibraryInfos() {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryBuilder().where().eq("mustUpdateToServer", true).query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Same flag as above, but samples are excluded and only one issue type is returned.
     */
    public List<UserLibraryInfo> getUnsyncUserLibraryInfos(int magazineIssueType) {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results = getHelper().getUserLibraryInfoDao().queryBuilder()
                    .where()
                    .eq("mustUpdateToServer", true)
                    .and()
                    .eq("isSample", false)
                    .and()
                    .eq("magazineIssueType", magazineIssueType)
                    .query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * An active row with this code triggers onAlreadyInLibrary. Otherwise removed rows are made
     * active again and flagged for server sync with a fresh timestamp. onRestored fires even when
     * no removed row existed, because the update count is not checked. On SQL failure neither
     * callback runs.
     */
    public void restoreIfRemove(String issueCode, ShelfCallback shelfCallback) {
        Dao<UserLibraryInfo, String> userLibraryInfoDao = getHelper().getUserLibraryInfoDao();

        try {
            List<UserLibraryInfo> checkDuplicate = userLibraryInfoDao.queryBuilder().where().eq("issueCode", issueCode).and().eq("isRemove", false).query();
            if (checkDuplicate.size() > 0) {
                shelfCallback.onAlreadyInLibrary();
            } else {
                UpdateBuilder<UserLibraryInfo, String> userLibraryInfoUpdateBuilder = userLibraryInfoDao.updateBuilder();
                userLibraryInfoUpdateBuilder.where().eq("issueCode", issueCode).and().eq("isRemove", true);
                userLibraryInfoUpdateBuilder.updateColumnValue("isRemove", false);
                userLibraryInfoUpdateBuilder.updateColumnValue("mustUpdateToServer", true);
                userLibraryInfoUpdateBuilder.updateColumnValue("timeStamp", DateUtils.getCurrentTimeStamp());
                userLibraryInfoUpdateBuilder.update();
                shelfCallback.onRestored();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The update has no where clause, so every row's queue progress, status and timestamp are
     * reset; the timestamp goes back to the placeholder date.
     */
    public void clearAllDownloadQueue() {
        Dao<UserLibraryInfo, String> userLibraryInfoDao = getHelper().getUserLibraryInfoDao();

        try {
            UpdateBuilder<UserLibraryInfo, String> userLibraryInfoUpdateBuilder = userLibraryInfoDao.updateBuilder();
            userLibraryInfoUpdateBuilder.updateColumnValue("downloadQueueProgress", 0);
            userLibraryInfoUpdateBuilder.updateColumnValue("downloadQueueStatus", DownloadQueueStatus.None.getValue());
            userLibraryInfoUpdateBuilder.updateColumnValue("downloadQueueTimeStamp", "2010-03-01T00:00:00Z");
            userLibraryInfoUpdateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each downloader's progress and the shared status onto its library row; an empty list
     * returns at once.
     */
    public void saveListCacheDownloadQueue(List<IssueDownloader> listCache, DownloadQueueStatus status) {
        if (listCache.size() == 0) {
            return;
        }

        Dao<UserLibraryInfo, String> userLibraryInfoDao = getHelper().getUserLibraryInfoDao();

        // The offset grows with the list index: the first item gets the current time and the third
        // gets two seconds later. getCacheDownloadQueue's ascending sort on this timestamp then
        // returns the rows in list order.
        for (int i = 0; i < listCache.size(); i++) {
            IssueInfo issueInfo = listCache.get(i).getIssueInfo();

            // Entries without issue info or a code cannot be matched to a row, so they are skipped
            // and do not shift the later offsets.
            if (issueInfo == null || issueInfo.getIssueCode() == null)
                continue;

            try {
                UpdateBuilder<UserLibraryInfo, String> userLibraryInfoUpdateBuilder = userLibraryInfoDao.updateBuilder();
                userLibraryInfoUpdateBuilder.where().eq("issueCode", issueInfo.getIssueCode());
                userLibraryInfoUpdateBuilder.updateColumnValue("downloadQueueProgress", issueInfo.getCurrentContentPercent());
                userLibraryInfoUpdateBuilder.updateColumnValue("downloadQueueStatus", status.getValue());
                // Queue order is kept by spacing the timestamps one second apart
                userLibraryInfoUpdateBuilder.updateColumnValue("downloadQueueTimeStamp", AppUtils.getCurrentDateTimeWithOffset(i * 1000L));
                userLibraryInfoUpdateBuilder.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every row whose queue status is not None, earliest queue timestamp first, which restores the
     * order saved by saveListCacheDownloadQueue.
     */
    public List<UserLibraryInfo> getCacheDownloadQueue() {
        List<UserLibraryInfo> list = new ArrayList<>();
        try {
            List<UserLibraryInfo> results =
                    getHelper().getUserLibraryInfoDao().queryBuilder()
                            .orderBy("downloadQueueTimeStamp", true)
                            .where()
                            .not()
                            .eq("downloadQueueStatus", DownloadQueueStatus.None.getValue())
                            .query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }
    /****************************************************Matching Table******************************************************************/

    public void updateMatchingLibraryInfosFromServer(List<MatchingLibraryInfo> matchingLibraryInfos) {
        if (matchingLibraryInfos != null) {
            List<MatchingLibraryInfo> temps = new ArrayList<>(matchingLibraryInfos);
            Dao<MatchingLibraryInfo, String> userLibraryMatchingInfoDao = getHelper().getUserLibraryMatchingInfoDao();
            try {
                DeleteBuilder<MatchingLibraryInfo, String> userLibraryMatchingInfoDeleteBuilder = userLibraryMatchingInfoDao.deleteBuilder();
                userLibraryMatchingInfoDeleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            for (MatchingLibraryInfo matchingLibraryInfo : temps) {
                matchingLibraryInfo.setStatus(MatchingLibraryInfo.SyncStatus.Normal);
                matchingLibraryInfo.createOrUpdateToDatabase(mContext, DATABASE_NAME);
            }
        }
    }

    /**
     * Shelf entries sorted by shelf name, leaving out those waiting to be deleted on the server.
     */
    public List<MatchingLibraryInfo> getUserLibraryMatchingInfos() {
        List<MatchingLibraryInfo> list = new ArrayList<>();
        try {
            List<MatchingLibraryInfo> results = getHelper().getUserLibraryMatchingInfoDao().queryBuilder()
                    .orderBy("shelfName", true)
                    .where()
                    .not()
                    .eq("status", MatchingLibraryInfo.SyncStatus.MustDeleteToServer.getValue())
                    .query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Entries added only locally (MustAddToServer) are deleted outright, since nothing for them
     * reached the server. All other entries for the shelf are marked MustDeleteToServer with the
     * current time. Those local deletes happen before the update, so a later SQL failure returns
     * false with them already gone.
     */
    public boolean deleteShelf(String shelfName) {
        Dao<MatchingLibraryInfo, String> matchingLibraryInfoDao = getHelper().getUserLibraryMatchingInfoDao();
        UpdateBuilder<MatchingLibraryInfo, String> updateBuilder = matchingLibraryInfoDao.updateBuilder();

        // The status argument is null, so every entry of the shelf is returned, or null when the
        // shelf has none.
        List<MatchingLibraryInfo> listRemoveItemsFromShelf = getMatchingLibraryInfos(shelfName, null);

        try {

            if (listRemoveItemsFromShelf != null) {
                for (MatchingLibraryInfo model : listRemoveItemsFromShelf) {
                    if (model.getStatus() == MatchingLibraryInfo.SyncStatus.MustAddToServer) {
                        model.deleteFromDatabase(mContext, DATABASE_NAME);
                    }
                }
            }

            updateBuilder.where().eq("shelfName", shelfName)
                    .and()
                    .not()
                    .eq("status", MatchingLibraryInfo.SyncStatus.MustAddToServer.getValue());

            updateBuilder.updateColumnValue("status", MatchingLibraryInfo.SyncStatus.MustDeleteToServer.getValue());
            updateBuilder.updateColumnValue("timeStamp", DateUtils.getCurrentTimeStamp());

            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The new name is checked and stored trimmed; a reserved name returns false. Returns true even
     * when the old shelf has no entries.
     */
    public boolean renameShelf(String oldShelfName, String newShelfName) {

        if (isForbiddenShelfName(newShelfName.trim())) {
            return false;
        }

        List<MatchingLibraryInfo> listItems = new ArrayList<>();
        newShelfName = newShelfName.trim();
        try {
            List<MatchingLibraryInfo> results = getHelper().getUserLibraryMatchingInfoDao().queryBuilder()
                    .where()
                    .eq("shelfName", oldShelfName)
                    .query();
            listItems.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        for (MatchingLibraryInfo matchingLibraryInfo : listItems) {
            // Only Normal entries record the original name, and only once. Renaming A to B and
            // then to C keeps oldShelfName A.
            if (matchingLibraryInfo.getStatus() == MatchingLibraryInfo.SyncStatus.Normal) {
                if (matchingLibraryInfo.getOldShelfName() == null) {
                    matchingLibraryInfo.setOldShelfName(oldShelfName);
                }
            }
            matchingLibraryInfo.setShelfName(newShelfName);
            matchingLibraryInfo.setTimeStamp(DateUtils.getCurrentTimeStamp());
            matchingLibraryInfo.createOrUpdateToDatabase(mContext, DATABASE_NAME);
        }

        return true;
    }

    /**
     * Compares ignoring case, so "books" or "ALL" is rejected, but " Books " is rejected only
     * after the trimming done by renameShelf.
     */
    private boolean isForbiddenShelfName(String newShelfName) {
        List<String> listForbiddenShelfNames = new ArrayList<>();
        listForbiddenShelfNames.add("Newspapers");
        listForbiddenShelfNames.add("Books");
        listForbiddenShelfNames.add("Magazines");
        listForbiddenShelfNames.add("Audios");
        listForbiddenShelfNames.add("All");

        for (String name : listForbiddenShelfNames) {
            if (name.equalsIgnoreCase(newShelfName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The name is not trimmed here. Entries of a same-named shelf that were waiting for deletion
     * go back to Normal, and then a shelf row with no item type or issue code is written as
     * MustAddToServer.
     */
    public boolean addShelf(String shelfName) {

        if (isForbiddenShelfName(shelfName)) {
            return false;
        }

        List<MatchingLibraryInfo> listExistedShelf = getMatchingLibraryInfos(shelfName, null);
        if (listExistedShelf != null) {
            for (MatchingLibraryInfo matchingLibraryInfo : listExistedShelf) {
                if (matchingLibraryInfo.getStatus() == MatchingLibraryInfo.SyncStatus.MustDeleteToServer) {
                    matchingLibraryInfo.setStatus(MatchingLibraryInfo.SyncStatus.Normal);
                    matchingLibraryInfo.setTimeStamp(DateUtils.getCurrentTimeStamp());
                    matchingLibraryInfo.createOrUpdateToDatabase(mContext, DATABASE_NAME);
                }
            }
        }

        MatchingLibraryInfo shelf = new MatchingLibraryInfo(null, null, DateUtils.getCurrentTimeStamp(), MatchingLibraryInfo.SyncStatus.MustAddToServer, shelfName);
        // This write passes the current user's id as the second argument, unlike the DATABASE_NAME
        // used by the other matching writes.
        return shelf.createOrUpdateToDatabase(mContext, AppContext.getInstance().getUser().getUserId());
    }

    /**
     * Looks up the book's entries in the source shelf and returns the result of the first one that
     * is Normal or MustAddToServer. Returns false when none is found.
     */
    public boolean moveCustomShelfBook(String issueCode, String itemType, String fromShelfName, String toShelfName) {

        List<MatchingLibraryInfo> listResults = new ArrayList<>();
        try {
            List<MatchingLibraryInfo> results = getHelper().getUserLibraryMatchingInfoDao().queryBuilder().where().eq("shelfName", fromShelfName).and().eq("issueCode", issueCode).query();
            listResults.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (MatchingLibraryInfo matchingLibraryInfo : listResults) {
            // Any entry already holding this book in the target shelf is deleted first, so the
            // move does not leave two entries there.
            MatchingLibraryInfo libraryInfoExistedOldShelf = getMatchingLibraryInfo(issueCode, toShelfName);

            if (libraryInfoExistedOldShelf != null) {
                libraryInfoExistedOldShelf.deleteFromDatabase(mContext, DATABASE_NAME);
            }

            // A synced entry cannot simply be renamed. It is marked MustDeleteToServer and a new
            // MustAddToServer entry is created in the target shelf, so the server receives both a
            // removal and an addition.
            if (matchingLibraryInfo.getStatus() == MatchingLibraryInfo.SyncStatus.Normal) {

                Dao<MatchingLibraryInfo, String> matchingLibraryInfoDao = getHelper().getUserLibraryMatchingInfoDao();
                UpdateBuilder<MatchingLibraryInfo, String> updateBuilder = matchingLibraryInfoDao.updateBuilder();

                try {
                    updateBuilder.where()
                            .eq("shelfName", matchingLibraryInfo.getShelfName())
                            .and()
                            .eq("issueCode", matchingLibraryInfo.getIssueCode())
                            .and()
                            .eq("status", MatchingLibraryInfo.SyncStatus.Normal.getValue());

                    updateBuilder.updateColumnValue("status", MatchingLibraryInfo.SyncStatus.MustDeleteToServer.getValue());
                    updateBuilder.updateColumnValue("timeStamp", DateUtils.getCurrentTimeStamp());

                    updateBuilder.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                    return false;
                }
                MatchingLibraryInfo shelfItem = new MatchingLibraryInfo(itemType, issueCode, DateUtils.getCurrentTimeStamp(), MatchingLibraryInfo.SyncStatus.MustAddToServer, toShelfName);
                return shelfItem.createOrUpdateToDatabase(mContext, DATABASE_NAME);
            } else if (matchingLibraryInfo.getStatus() == MatchingLibraryInfo.SyncStatus.MustAddToServer) {
                matchingLibraryInfo.setShelfName(toShelfName);
                matchingLibraryInfo.setTimeStamp(DateUtils.getCurrentTimeStamp());
                return matchingLibraryInfo.createOrUpdateToDatabase(mContext, DATABASE_NAME);
            }
        }
        return false;
    }

    /**
     * Marks the entry MustDeleteToServer instead of deleting it, so the removal can still be sent;
     * returns false when the book is not on that shelf.
     */
    public boolean removeCustomShelfBook(String issueCode, String shelfName) {

        MatchingLibraryInfo matchingLibraryInfo = getMatchingLibraryInfo(issueCode, shelfName);
        if (matchingLibraryInfo != null) {
            matchingLibraryInfo.setStatus(MatchingLibraryInfo.SyncStatus.MustDeleteToServer);
            matchingLibraryInfo.setTimeStamp(DateUtils.getCurrentTimeStamp());
            return matchingLibraryInfo.createOrUpdateToDatabase(mContext, AppContext.getInstance().getUser().getUserId());
        } else {
            return false;
        }
    }

    /**
     * Replaces any existing entry for this book in the target shelf with a fresh MustAddToServer
     * one, keeping the source shelf untouched. Any exception, including a null model, returns
     * false.
     */
    public boolean copyCustomShelfBook(UserLibraryInfo model, String shelfName) {
        try {
            MatchingLibraryInfo libraryInfoExistedOldShelf = getMatchingLibraryInfo(model.getIssueCode(), shelfName);
            if (libraryInfoExistedOldShelf != null) {
                libraryInfoExistedOldShelf.deleteFromDatabase(mContext, DATABASE_NAME);
            }

            MatchingLibraryInfo matchingLibrary = new MatchingLibraryInfo(model.getIssueType(), model.getIssueCode(), DateUtils.getCurrentTimeStamp(), MatchingLibraryInfo.SyncStatus.MustAddToServer, shelfName);

            Dao<MatchingLibraryInfo, String> userLibraryMatchingInfoDao = getHelper().getUserLibraryMatchingInfoDao();
            Dao.CreateOrUpdateStatus status = userLibraryMatchingInfoDao.createOrUpdate(matchingLibrary);

            return status.isCreated() || status.isUpdated();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null issueCode returns the first entry of the shelf, which may be the shelf row itself or
     * any book in it; null when none exists.
     */
    public MatchingLibraryInfo getMatchingLibraryInfo(String issueCode, String shelfName) {
        List<MatchingLibraryInfo> list = new ArrayList<>();
        try {
            if (issueCode == null) {
                List<MatchingLibraryInfo> results = getHelper().getUserLibraryMatchingInfoDao().queryBuilder().where().eq("shelfName", shelfName).query();
                list.addAll(results);
            } else {
                List<MatchingLibraryInfo> results = getHelper().getUserLibraryMatchingInfoDao().queryBuilder().where().eq("shelfName", shelfName).and().eq("issueCode", issueCode).query();
                list.addAll(results);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }


    /**
     * A non-null status is excluded, not matched: passing MustDeleteToServer returns every other
     * entry of the shelf. Returns null rather than an empty list when nothing matches or the query
     * fails.
     */
    public List<MatchingLibraryInfo> getMatchingLibraryInfos(String shelfName, MatchingLibraryInfo.SyncStatus status) {
        List<MatchingLibraryInfo> list = new ArrayList<>();
        try {
            if (status == null) {
                List<MatchingLibraryInfo> results = getHelper().getUserLibraryMatchingInfoDao().queryBuilder().where().eq("shelfName", shelfName).query();
                list.addAll(results);
            } else {
                List<MatchingLibraryInfo> results = getHelper().getUserLibraryMatchingInfoDao().queryBuilder().where().eq("shelfName", shelfName).and().not().eq("status", status.getValue()).query();
                list.addAll(results);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (list.size() > 0) {
            return list;
        }

        return null;
    }

    /**
     * Every entry whose status is not Normal, meaning local adds and deletes still waiting for
     * sync.
     */
    public List<MatchingLibraryInfo> getAllUnsyncMatchingLibraryInfos() {
        List<MatchingLibraryInfo> list = new ArrayList<>();
        try {
            List<MatchingLibraryInfo> results = getHelper().getUserLibraryMatchingInfoDao().queryBuilder()
                    .where()
                    .not()
                    .eq("status", MatchingLibraryInfo.SyncStatus.Normal.getValue())
                    .query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Selects shelf rows (no issue code or item type) that still carry an old shelf name from
     * renameShelf.
     */
    public List<MatchingLibraryInfo> getUnRenameMatchingLibraryInfos() {
        List<MatchingLibraryInfo> list = new ArrayList<>();
        try {
            List<MatchingLibraryInfo> results = getHelper().getUserLibraryMatchingInfoDao().queryBuilder()
                    .where()
                    .isNotNull("oldShelfName")
                    .and()
                    .isNull("issueCode")
                    .and()
                    .isNull("itemType")
                    .query();
            list.addAll(results);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * One primary-key lookup per code, in input order; missing codes are skipped. An SQL error
     * stops the loop and returns the rows found so far.
     */
    public List<UserLibraryInfo> getUserLibraryInfosByIssueCode(Collection<? extends String> listIssueCode) {
        List<UserLibraryInfo> list = new ArrayList<>();

        try {
            Dao<UserLibraryInfo, String> userLibraryInfoDao = getHelper().getUserLibraryInfoDao();
            for (String code : listIssueCode) {
                UserLibraryInfo info = userLibraryInfoDao.queryForId(code);
                if (info != null) {
                    list.add(info);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }
}

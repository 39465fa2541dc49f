/*
 * Keeps shelf records (CustomShelfInfo rows) in an OrmLite database, where each row ties an issue
 * code to a shelf name, a timestamp and a status, and rows with an empty issue code stand for the
 * shelf itself. Most edits are recorded rather than applied directly: removal sets
 * MustDeleteToServer, new links are written as MustAddToServer, and rows still in MustAddToServer
 * are deleted outright when their shelf goes away. The helper and database name are static, so the
 * last manager built decides which database every instance and the static query use. Queries catch
 * SQLException, print it and return whatever was gathered.
 */
package melnevex.lib.ookbeeme.database;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.util.DateUtils;
import melnevex.lib.ookbeeme.service.libraryapi.model.CustomShelfInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ookbeeme.service.UserManager;

public class MeCustomShelfOrmDbManager {

    private Context mContext;
    /**
     * Shared by every instance and by getAllCustomShelfInfo, and replaced each time a manager is
     * constructed.
     */
    private static MeOrmDatabaseHelper helper = null;
    private static MeCustomShelfOrmDbManager instance = null;
    /**
     * Handed to each record's own deleteFromDatabase and createOrUpdateToDatabase calls; because
     * it is static, setDatabaseName on any instance changes it for all of them.
     */
    private static String DATABASE_NAME;

    /**
     * Builds a fresh manager on every call instead of reusing instance, so each call also opens a
     * new helper for databaseName.
     */
    public static MeCustomShelfOrmDbManager getInstance(Context mContext, String databaseName) {
        instance = new MeCustomShelfOrmDbManager(mContext, databaseName);
        return instance;
    }

    public MeCustomShelfOrmDbManager(Context mContext, String databaseName) {
        this.mContext = mContext;
        DATABASE_NAME = databaseName;
        helper = new MeOrmDatabaseHelper(mContext, DATABASE_NAME);
    }

    public MeOrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Changes only the name passed to per-record saves and deletes; helper keeps the database it
     * was opened with.
     */
    public void setDatabaseName(String mDatabaseName) {
        this.DATABASE_NAME = mDatabaseName;
    }

    public String getDatabaseame() {
        return DATABASE_NAME;
    }

    /**
     * Static, so a manager must be built first, because helper stays null until then. Returns
     * every row, including shelf header rows and rows marked for deletion.
     */
    public static List<CustomShelfInfo> getAllCustomShelfInfo() {
        List<CustomShelfInfo> lists = new ArrayList<CustomShelfInfo>();
        try {
            lists = helper.getCustomShelfInfoDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * A null status means no status filter; otherwise rows with that status are left out. Returns
     * null rather than an empty list when nothing matches, so callers must check for null.
     */
    public List<CustomShelfInfo> getCustomShelfInfos(String shelfName, CustomShelfInfo.Status status) {
        List<CustomShelfInfo> lists = new ArrayList<CustomShelfInfo>();
        try {
            if (status == null) {
                lists.addAll(getHelper().getCustomShelfInfoDao().queryBuilder().
                        where().eq("shelfName", shelfName).query());
            } else {
                lists.addAll(getHelper().getCustomShelfInfoDao().queryBuilder().
                        where().eq("shelfName", shelfName).and().not().eq("status", status.getValue()).query());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists.size() <= 0 ? null : lists;
    }

    /**
     * Header rows are those with a null or empty issue code, such as the rows addShelf writes.
     * Rows marked MustDeleteToServer are skipped, the result is sorted by shelf name ascending,
     * and no match or an error gives an empty list.
     */
    public List<CustomShelfInfo> getAllHeadCustomShelf() {
        List<CustomShelfInfo> lists      = new ArrayList<CustomShelfInfo>();
        List<CustomShelfInfo> headLists  = new ArrayList<CustomShelfInfo>();
        try {
            lists.addAll(helper.getCustomShelfInfoDao().queryBuilder().orderBy("shelfName", true)
                    .where().not()
                    .eq("status", CustomShelfInfo.Status.MustDeleteToServer.getValue()).query()
            );

            for (CustomShelfInfo shelfInfo : lists) {
                if (TextUtils.isEmpty(shelfInfo.getIssueCode())) {
                    headLists.add(shelfInfo);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return headLists;
    }

    /**
     * Applies the opposite filter: it keeps only rows that carry an issue code and whose status
     * equals the given one. status must not be null.
     */
    public List<CustomShelfInfo> getAllChildCustomShelf(CustomShelfInfo.Status status) {
        List<CustomShelfInfo> lists      = new ArrayList<CustomShelfInfo>();
        List<CustomShelfInfo> childLists = new ArrayList<CustomShelfInfo>();
        try {
            lists.addAll(helper.getCustomShelfInfoDao().queryBuilder().orderBy("shelfName", true).
                    where().eq("status", status.getValue()).query());
            for (CustomShelfInfo shelfInfo : lists) {
                if (!TextUtils.isEmpty(shelfInfo.getIssueCode())) {
                    childLists.add(shelfInfo);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return childLists;
    }

    /**
     * With a null issueCode, any row of the shelf can be returned, whether header or issue. With
     * several matches, the first row the query yields is taken. Status is not checked, so a row
     * marked for deletion can come back.
     */
    public CustomShelfInfo getCustomShelfInfo(String issueCode, String shelfName) {
        List<CustomShelfInfo> lists = new ArrayList<CustomShelfInfo>();
        try {
            if (issueCode == null) {
                lists.addAll(getHelper().getCustomShelfInfoDao().queryBuilder()
                        .where().eq("shelfName", shelfName).query());
            } else {
                lists.addAll(getHelper().getCustomShelfInfoDao().queryBuilder()
                        .where().eq("shelfName", shelfName).and().eq("issueCode", issueCode).query());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists.size() > 0 ? lists.get(0) : null;
    }

    /**
     * Same lookup as getCustomShelfInfo, but rows with the given status are excluded. status must
     * be non-null because its value is read in both branches.
     */
    public CustomShelfInfo getCustomShelfInfoIgnoredStatus(String issueCode, String shelfName, CustomShelfInfo.Status status) {
        List<CustomShelfInfo> lists = new ArrayList<CustomShelfInfo>();
        try {
            if (issueCode == null) {
                lists.addAll(getHelper().getCustomShelfInfoDao().queryBuilder()
                        .where().eq("shelfName", shelfName)
                        .and()
                        .not()
                        .eq("status", status.getValue())
                        .query()
                );
            } else {
                lists.addAll(getHelper().getCustomShelfInfoDao().queryBuilder()
                        .where()
                        .eq("shelfName", shelfName)
                        .and()
                        .eq("issueCode", issueCode)
                        .and()
                        .not()
                        .eq("status", status.getValue())
                        .query()
                );
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists.size() > 0 ? lists.get(0) : null;
    }

    /**
     * A null issueCode skips the query and yields an empty list.
     */
    public List<CustomShelfInfo> getCustomShelfInfoByIssueCode(String issueCode) {
        List<CustomShelfInfo> lists = new ArrayList<CustomShelfInfo>();
        try {
            if (issueCode != null) {
                lists.addAll(getHelper().getCustomShelfInfoDao().queryBuilder()
                        .where().eq("issueCode", issueCode).query());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists;
    }

    public boolean copyCustomShelf(LibraryIssueInfo issueInfo, String to_shelfName) {
        boolean success = false;
        try {
            // Any existing row for this issue on the target shelf is deleted first, whatever its
            // status, so the new MustAddToServer row replaces it instead of sitting beside it.
            CustomShelfInfo toShelfInfo = getCustomShelfInfo(issueInfo.getIssueCode(), to_shelfName);
            if (toShelfInfo != null) {
                toShelfInfo.deleteFromDatabase(mContext, DATABASE_NAME);
            }

            CustomShelfInfo customShelfInfo = new CustomShelfInfo(
                    issueInfo.getMagazineIssueType(),
                    issueInfo.getIssueCode(),
                    DateUtils.getCurrentIsoTime(),
                    CustomShelfInfo.Status.MustAddToServer,
                    to_shelfName
            );

            Dao.CreateOrUpdateStatus status = getHelper().getCustomShelfInfoDao().
                    createOrUpdate(customShelfInfo);
            // True when createOrUpdate wrote the row either way. Any exception, including one from
            // a null issueInfo, leaves success false.
            if (status.isCreated() || status.isUpdated()) {
                success = true;
            } else {
                success = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * With isIgnoreDefaultShelf true, only the row on shelfName is considered; with false, every
     * row for the issue code on any shelf is.
     */
    public boolean removeCustomShelf(String issueCode, String shelfName, boolean isIgnoreDefaultShelf) {
        List<CustomShelfInfo> lists = new ArrayList<CustomShelfInfo>();
        if (isIgnoreDefaultShelf) {
            lists.add(getCustomShelfInfo(issueCode
                    , shelfName));
        } else {
            lists.addAll(getCustomShelfInfoByIssueCode(issueCode));
        }

        // Null entries come from getCustomShelfInfo finding nothing. The loop returns after the
        // first non-null row, so only that row is marked, and false means no row was found.
        for (CustomShelfInfo customShelfInfo : lists) {
            if (customShelfInfo != null) {
                customShelfInfo.setStatus(CustomShelfInfo.Status.MustDeleteToServer);
                customShelfInfo.setTimeStamp(DateUtils.getCurrentIsoTime());
                // This save targets the database named by the app's playbox id, not DATABASE_NAME.
                return customShelfInfo.createOrUpdateToDatabase(mContext, melnevex.lib.v3.app.AppConfig.getInstance().getPlayboxId()+"");
            }
        }
        return false;
    }

    /**
     * Only rows on from_shelfName for this issue are read, and each one clears any existing row on
     * the target shelf before acting.
     */
    public boolean moveCustomShelf(String issueCode, int magazineIssueType, String from_shelfName, String to_shelfName) {
        List<CustomShelfInfo> lists = new ArrayList<CustomShelfInfo>();
        try {
            lists.addAll(getHelper().getCustomShelfInfoDao().queryBuilder()
                    .where().eq("shelfName", from_shelfName)
                    .and().eq("issueCode", issueCode).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (CustomShelfInfo shelfInfo : lists) {

            CustomShelfInfo toShelfInfo = getCustomShelfInfo(issueCode, to_shelfName);
            if (toShelfInfo != null) {
                toShelfInfo.deleteFromDatabase(mContext, DATABASE_NAME);
            }

            // A Normal row stays in place but is marked MustDeleteToServer, and a separate
            // MustAddToServer row is written for the target shelf, so both changes stay recorded.
            // For example, issue X in Normal on "A" moved to "B" leaves X/A as MustDeleteToServer
            // and X/B as MustAddToServer.
            if (shelfInfo.getStatus() == CustomShelfInfo.Status.Normal) {
                Dao<CustomShelfInfo, String> shelfInfoDao = getHelper().getCustomShelfInfoDao();
                UpdateBuilder<CustomShelfInfo, String> updateBuilder = shelfInfoDao.updateBuilder();
                try {
                    updateBuilder.where().eq("shelfName", shelfInfo.getShelfName()).and().eq("issueCode", shelfInfo.getIssueCode())
                            .and().eq("status", CustomShelfInfo.Status.Normal.getValue());

                    updateBuilder.updateColumnValue("status", CustomShelfInfo.Status.MustDeleteToServer.getValue());
                    updateBuilder.updateColumnValue("timeStamp", DateUtils.getCurrentIsoTime());
                    updateBuilder.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                    // If marking the source row fails, the new target row is not written.
                    return false;
                }

                CustomShelfInfo customShelfInfo = new CustomShelfInfo(
                        magazineIssueType,
                        issueCode,
                        DateUtils.getCurrentIsoTime(),
                        CustomShelfInfo.Status.MustAddToServer,
                        to_shelfName
                );

                return customShelfInfo.createOrUpdateToDatabase(mContext, DATABASE_NAME);
            } else if (shelfInfo.getStatus() == CustomShelfInfo.Status.MustAddToServer) {
                shelfInfo.setShelfName(to_shelfName);
                shelfInfo.setTimeStamp(DateUtils.getCurrentIsoTime());
                return shelfInfo.createOrUpdateToDatabase(mContext, DATABASE_NAME);
            }
        }
        // Reached when no source row exists or every match is already MustDeleteToServer.
        return false;
    }

    /**
     * Rejects the three built-in names. Rows of an earlier deleted shelf with the same name go
     * back to Normal before a new header row is written, so re-adding a deleted shelf restores its
     * issues.
     */
    public boolean addShelf(String shelfName) {
        if (!isForbiddenShelfName(shelfName)) {
            List<CustomShelfInfo> customShelf = getCustomShelfInfos(shelfName, null);
            if (customShelf != null) {
                for (CustomShelfInfo customShelfInfo : customShelf) {
                    if (customShelfInfo.getStatus() == CustomShelfInfo.Status.MustDeleteToServer) {
                        customShelfInfo.setStatus(CustomShelfInfo.Status.Normal);
                        customShelfInfo.setTimeStamp(DateUtils.getCurrentIsoTime());
                        customShelfInfo.createOrUpdateToDatabase(mContext, melnevex.lib.v3.app.AppConfig.getInstance().getPlayboxId()+"");
                    }
                }
            }

            // Header row: issue type -1 and a null issue code, which is what getAllHeadCustomShelf
            // looks for.
            CustomShelfInfo customShelfInfo = new CustomShelfInfo(
                    -1,
                    null,
                    DateUtils.getCurrentIsoTime(),
                    CustomShelfInfo.Status.MustAddToServer,
                    shelfName
            );

            return customShelfInfo.createOrUpdateToDatabase(mContext, melnevex.lib.v3.app.AppConfig.getInstance().getPlayboxId()+"");

        } else {
            return false;
        }
    }

    /**
     * The match ignores case, so "books" or "MAGAZINES" return true. A null name returns false,
     * since equalsIgnoreCase(null) is false.
     */
    private boolean isForbiddenShelfName(String shelfName) {
        List<String> defaultName = new ArrayList<String>();
        defaultName.add("Newspapers");
        defaultName.add("Books");
        defaultName.add("Magazines");

        for (String defName : defaultName) {
            if (defName.equalsIgnoreCase(shelfName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * newShelfName must be non-null. It is trimmed both for the check and for storage, while
     * oldShelfName is matched exactly as given.
     */
    public boolean renameShelf(String oldShelfName, String newShelfName) {
        if (!isForbiddenShelfName(newShelfName.trim())) {
            List<CustomShelfInfo> customShelf = new ArrayList<CustomShelfInfo>();
            newShelfName = newShelfName.trim();
            try {
                customShelf.addAll(getHelper().getCustomShelfInfoDao().queryBuilder()
                        .where().eq("shelfName", oldShelfName).query()
                );

                for (CustomShelfInfo customShelfInfo : customShelf) {
                    // Keeps the first name a Normal row had across repeated renames: renaming A to
                    // B and then to C stores oldShelfName "A" once and never overwrites it. Rows
                    // in MustAddToServer are only relabelled.
                    if (customShelfInfo.getStatus() == CustomShelfInfo.Status.Normal &&
                            customShelfInfo.getOldShelfName() == null) {
                        customShelfInfo.setOldShelfName(oldShelfName);
                    }
                    customShelfInfo.setShelfName(newShelfName);
                    customShelfInfo.setTimeStamp(DateUtils.getCurrentIsoTime());
                    // Per-row save results are ignored; the true returned below only reports that
                    // the query did not throw.
                    customShelfInfo.createOrUpdateToDatabase(mContext, DATABASE_NAME);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Works in two phases. Rows still in MustAddToServer are deleted outright, then a single
     * update marks every remaining row of the shelf MustDeleteToServer with a new timestamp.
     */
    public boolean deleteShelf(String shelfName) {
        boolean success = false;
        Dao<CustomShelfInfo, String> customShelfInfoStringDao = getHelper().getCustomShelfInfoDao();
        UpdateBuilder<CustomShelfInfo, String> updateBuilder = customShelfInfoStringDao.updateBuilder();

        // Read before the update so the pending-add rows can be removed rather than marked.
        List<CustomShelfInfo> lists = getCustomShelfInfos(shelfName, null);
        try {
            if (lists != null) {
                for (CustomShelfInfo customShelfInfo : lists) {
                    if (customShelfInfo.getStatus() == CustomShelfInfo.Status.MustAddToServer) {
                        customShelfInfo.deleteFromDatabase(mContext, DATABASE_NAME);
                    }
                }
            }

            updateBuilder.where().eq("shelfName", shelfName)
                    .and().not().eq("status", CustomShelfInfo.Status.MustAddToServer.getValue());
            updateBuilder.updateColumnValue("status", CustomShelfInfo.Status.MustDeleteToServer.getValue());
            updateBuilder.updateColumnValue("timeStamp", DateUtils.getCurrentIsoTime());
            updateBuilder.update();
            // Set even when no row matched, so an unknown shelf name still returns true.
            success = true;

        } catch (SQLException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Like getAllHeadCustomShelf without the issue-code filter: it returns headers and issue rows,
     * sorted by shelf name, excluding those marked for deletion.
     */
    public List<CustomShelfInfo> getAllCustomShelf() {
        List<CustomShelfInfo> lists = new ArrayList<CustomShelfInfo>();
        try {
            lists.addAll(helper.getCustomShelfInfoDao().queryBuilder().orderBy("shelfName", true)
                    .where().not()
                    .eq("status", CustomShelfInfo.Status.MustDeleteToServer.getValue()).query()
            );

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists;
    }
}

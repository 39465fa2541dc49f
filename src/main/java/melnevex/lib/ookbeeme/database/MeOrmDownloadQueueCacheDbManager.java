/*
 * Keeps a download-queue cache in its own table, inside a database named by the given user id. A
 * save writes one cache row per queued item with its status, progress, format, content type and an
 * ordering timestamp; reads return rows whose status is not None, oldest first; clearing deletes
 * every row. getInstance builds a new manager and helper on each call, and because the helper is
 * static, every manager uses the one created last. SQL errors are printed and swallowed.
 */
package melnevex.lib.ookbeeme.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueCacheInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueStatus;
import melnevex.lib.ui.touch.model.IssueInfo;

public class MeOrmDownloadQueueCacheDbManager {

    /**
     * Static and reassigned by each constructor, so the last name given applies to all instances.
     */
    private static String DATABASE_NAME;

    private static MeOrmDownloadQueueCacheDbManager instance;

    private static MeOrmDatabaseHelper helper;

    private Context mContext;

    /**
     * Overwrites the static name and helper, which moves any earlier instance onto the new
     * database too.
     */
    public MeOrmDownloadQueueCacheDbManager(Context context, String userId) {
        mContext = context;
        DATABASE_NAME = userId;

        helper = new MeOrmDatabaseHelper(context, DATABASE_NAME);
    }

    // Always creates a fresh instance for the given database name
    public static MeOrmDownloadQueueCacheDbManager getInstance(Context context, String userId) {
        instance = new MeOrmDownloadQueueCacheDbManager(context, userId);
        return instance;
    }

    public MeOrmDatabaseHelper getHelper() {
        return helper;
    }

    public void clearAllDownloadQueue() {

        Dao<DownloadQueueCacheInfo, String> downloadQueueCacheDao = getHelper().getDownloadQueueCacheInfoDao();
        List<DownloadQueueCacheInfo> cacheInfoList;
        try {
            cacheInfoList = downloadQueueCacheDao.queryForAll();
            // Deletes the rows loaded just before; rows added between the two calls remain.
            downloadQueueCacheDao.delete(cacheInfoList);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    // Get Cache Download
    public List<DownloadQueueCacheInfo> getCacheDownloadQueue() {
        Dao<DownloadQueueCacheInfo, String> downloadQueueCacheDao = getHelper().getDownloadQueueCacheInfoDao();
        List<DownloadQueueCacheInfo> cacheResult = new ArrayList<>();
        try {
            // Filters on the integer status column, so None rows are excluded and the rest come
            // back oldest timestamp first.
            cacheResult.addAll(downloadQueueCacheDao.queryBuilder()
                    .orderBy("downloadQueueTimeStamp", true).where().not()
                    .eq("downloadQueueStatusIntValue", DownloadQueueStatus.None.getValue()).query());
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return cacheResult;
    }

    // Save Cache Download
    public void saveListCacheDownloadQueue(List<DownloadItem> pDownloadItemList,
                                           DownloadQueueStatus pDownloadQueueStatus) {

        // An empty list returns at once; items without issue info or code are skipped below.
        if (pDownloadItemList.size() == 0)
            return;
        List<DownloadItem> tmpList = new ArrayList<DownloadItem>(pDownloadItemList);

        Dao<DownloadQueueCacheInfo, String> dao = getHelper().getDownloadQueueCacheInfoDao();
        DownloadQueueCacheInfo cacheInfo;

        DownloadItem downloadItem;
        IssueInfo issueInfo;
        for (int i = 0; i < tmpList.size(); i++) {

            downloadItem = tmpList.get(i);
            issueInfo = tmpList.get(i).getBook().getIssueInfo();

            if (issueInfo == null || issueInfo.getIssueCode() == null) {
                continue;
            }

            cacheInfo = new DownloadQueueCacheInfo();

            cacheInfo.setContentType(downloadItem.getContentType());
            cacheInfo.setDownloadQueueProgress(issueInfo.getCurrentContentPercent());
            cacheInfo.setDownloadQueueStatus(pDownloadQueueStatus);
            // Item i is stamped i seconds after now, so reads keep the order of the given list.
            cacheInfo.setDownloadQueueTimeStamp(AppUtils.getCurrentDateTimeWithOffset(i * 1000L));
            cacheInfo.setFormat(downloadItem.getFormat());
            cacheInfo.setIssueCode(issueInfo.getIssueCode());

            try {
                // Inserts the row, or overwrites the stored one when a row with the same id
                // already exists; a failure on one item does not stop the others.
                dao.createOrUpdate(cacheInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}

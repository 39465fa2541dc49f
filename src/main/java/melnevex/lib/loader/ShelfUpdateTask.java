/*
 * Syncs the book shelf. A meta request is compared with the local list, and the changed book codes
 * are fetched with getBookInfos in batches of 24, one after another. Hash code and sort index are
 * copied from the meta entries onto the merged issues, covers are downloaded, and each batch is
 * stored in the ORM database with type 1. An empty meta list removes the local entries from the
 * database instead. Progress is reported as batch i of batchCount.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;

public class ShelfUpdateTask extends IssueListLoader {
    private TaskQueue downloader;
    private RequestTask<List<MagazineIssueInfo>> issueTask;
    private List<List<String>> batches = new ArrayList<>();
    private int batchCount;
    private int batchIndex;
    private String category;
    private String accountKey;
    private int offset;
    private int limit;

    public ShelfUpdateTask(String folder, ValueHolder<List<MagazineIssueInfo>> issuesHolder,
                           RequestTask<List<MetaMagazineIssueInfo>> metaRequest, BookApi api, String cat, String accountId, int mOffSet, int mLimit) {
        super(folder, issuesHolder, metaRequest, api);
        category = cat;
        accountKey = accountId;
        storageType = 1;
        offset = mOffSet;
        limit = mLimit;
    }

    @Override
    protected void onStart() {
        metaRequest.setCallback(new RequestCallback<List<MetaMagazineIssueInfo>>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<List<MetaMagazineIssueInfo>> result) {
                if (result.isSuccess()) {

                    List<MetaMagazineIssueInfo> metaList = result.getData();
                    System.out.println("size = " + metaList.size());
                    if (metaList.size() > 0) {
                        List<String> updateList = syncIssues(metaList, resultHolder.getValue());
                        if (updateList.size() != 0) {
                            splitIntoBatches(updateList);
                            syncBatch(batches.get(0), metaList);
                        } else {
                            Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "no bookUpdate", false);
                            postResult(failResult);
                        }
                    } else {
                        // An empty meta list means the server returned no entries: the held local
                        // issues are deleted through deleteFromServer and an empty list is saved
                        // before the result is posted.
                        OrmDatabaseManager ormManager = new OrmDatabaseManager(context, ownerId);
                        ormManager.deleteFromServer(resultHolder.getValue(), 1);
                        saveIssues(new ArrayList<MagazineIssueInfo>());
                        Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "no Data", false);
                        postResult(failResult);

                    }

                } else {
                    Result<List<MagazineIssueInfo>> failResult = new Result<>(null, result.getMessage(), false);
                    postResult(failResult);
                }
            }
        });
        super.onStart();
    }

    private void reportProgress(int i) {
        reportProgress(i, batchCount);
        // Integer division comes before the cast: i = 2 and batchCount = 3 give 200 / 3 = 66, so
        // per is 66.0.
        double per = (double) (i * 100 / batchCount);
        reportPercent(per);
    }

    /**
     * Copies hash code and sort index from every meta entry onto the merged issue with the same
     * book code, skipping meta entries with no match. It walks all of metaByCode, not just the
     * current batch.
     */
    private void applyMetaInfo() {
        for (MetaMagazineIssueInfo metaInfo : metaByCode.values()) {
            MagazineIssueInfo issue = issueByCode.get(metaInfo.getBookCode());
            if (issue != null) {
                issue.setHashCode(metaInfo.getHashCode());
                issue.setSortIndex(metaInfo.getSortIndex());
            }
        }
    }

    private void syncBatch(final List<String> codes, final List<MetaMagazineIssueInfo> metaList) {
        // batchIndex starts from its initial 0 and is raised before each request, so the first
        // report is 1 of batchCount.
        batchIndex++;
        reportProgress(batchIndex);
        issueTask = AppContext.getInstance().getBookApi().getBookInfos(codes);
        issueTask.setCallback(new RequestCallback<List<MagazineIssueInfo>>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<List<MagazineIssueInfo>> result) {
                if (result.isSuccess()) {
                    final List<MagazineIssueInfo> list = result.getData();
                    mergeIssues(list);
                    applyMetaInfo();
                    List<CoverDownloadTask> tasks = createCoverTasks(list);
                    postResult(list, ListChange.ChangeType.UpDateResult);
                    if (tasks.size() > 0) {
                        downloader = new TaskQueue(tasks);
                        downloader.setCallback(new QueueStopCallback() {
                            @Override
                            public void onFinished() {
                                saveIssues(list);
                                // The finished batch equals the head, so the first match removed
                                // is the head itself.
                                batches.remove(codes);
                                if (!batches.isEmpty()) {
                                    syncBatch(batches.get(0), metaList);
                                } else {
                                    Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "request Shopbook finish", true);
                                    postResult(failResult);
                                }
                            }
                        });
                        downloader.start(context);
                    } else {
                        // In this branch the save and the next batch go through post, while the
                        // cover-queue branch continues directly inside the queue's callback.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                saveIssues(list);
                                batches.remove(codes);
                                if (!batches.isEmpty()) {
                                    syncBatch(batches.get(0), metaList);
                                } else {
                                    Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "shelf book finish", true);
                                    postResult(failResult);
                                }
                            }
                        });
                    }
                } else {
                    postResult(result);
                }
            }
        });
        issueTask.start(context);
    }

    /**
     * Each call opens a new OrmDatabaseManager for ownerId and writes with type 1, the same type
     * used for deleteFromServer.
     */
    private void saveIssues(List<MagazineIssueInfo> issues) {
        OrmDatabaseManager ormManager = new OrmDatabaseManager(context, ownerId);
        ormManager.updateMultiMagazine(issues, 1);
    }

    private void splitIntoBatches(List<String> updateList) {
        int id = 0;
        int count = updateList.size();
        int batchSize = 24;
        boolean hasExtra = (count % batchSize) != 0;
        int total = (count / batchSize) + (hasExtra ? 1 : 0);
        // Ceiling division as in the other loaders: 30 codes give batchCount 2, with batches
        // [0,24) and [24,30).
        batchCount = total;
        while (id < total) {
            int a = id * batchSize;
            int b = a + batchSize;
            if (b > count) {
                b = count;
            }
            List<String> subList = updateList.subList(a, b);
            batches.add(subList);
            id++;
        }
    }

    /**
     * Cancels the cover queue if there is one, the meta request only while it is running, and the
     * current fetch.
     */
    @Override
    protected void onStop() {
        if (downloader != null) {
            downloader.cancelAll();
        }
        if (metaRequest.isRequesting()) {
            metaRequest.cancel();
        }
        if (issueTask != null) {
            issueTask.cancel();
        }
        super.onStop();
    }
}

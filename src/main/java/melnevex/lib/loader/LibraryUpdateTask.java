/*
 * Updates a user's library. After the meta request, syncIssues picks the changed codes and the
 * planned list is posted as a Delete change. Issue info for those codes is then fetched, their
 * covers are downloaded, and the fetched issues are written encrypted to library.ob in the user
 * folder. splitIntoBatches fills the batches and sets the progress counters, but fetchIssues is
 * called once with the whole update list. Progress is therefore reported as step 1 of batchCount,
 * and success is posted with the full merged list.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.network.StorageManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryUpdateTask extends IssueListLoader {

    /**
     * Filled by splitIntoBatches and cleared in onStop; requests are built from the whole update
     * list, not from these entries.
     */
    private List<List<String>> batches = new ArrayList<>();
    private RequestTask<List<MagazineIssueInfo>> issueTask;
    private TaskQueue downloader;
    /**
     * Number of 24-code batches, used as the total in progress reports.
     */
    private int batchCount;
    /**
     * 1-based step number, raised before each fetch.
     */
    private int batchIndex;

    public LibraryUpdateTask(String folder, ValueHolder<List<MagazineIssueInfo>> issuesHolder,
                             RequestTask<List<MetaMagazineIssueInfo>> metaRequest, BookApi api) {
        super(folder, issuesHolder, metaRequest, api);
        storageType = 0;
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
                    System.out.println("metasize = " + metaList.size());
                    if (metaList.size() > 0) {
                        List<String> updateList = syncIssues(metaList, resultHolder.getValue());
                        // The sync plan's value is posted as a Delete change before anything is
                        // fetched.
                        postResult(syncPlanner.getValue(), ListChange.ChangeType.Delete);
                        if (updateList.size() != 0) {
                            splitIntoBatches(updateList);
                            fetchIssues(updateList);
                        } else {
                            Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "no update", false);
                            postResult(failResult);
                        }
                    } else {
                        Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "no meta", false);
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

    /**
     * Integer arithmetic is done before the conversion: i = 1 and batchCount = 3 give 100 / 3 =
     * 33, so per is 33.0. fetchIssues only runs for a non-empty update list, so batchCount is at
     * least 1 and the division cannot be by zero.
     */
    private void reportProgress(int i) {
        reportProgress(i, batchCount);
        double per = ((i * 100) / batchCount);
        reportPercent(per);
    }

    private void splitIntoBatches(List<String> updateList) {
        int id = 0;
        int count = updateList.size();
        int batchSize = 24;
        boolean hasBacklog = (count % batchSize) != 0;
        int total = (count / batchSize) + (hasBacklog ? 1 : 0);
        // Both counters are reset here, so progress starts again from zero on each run.
        batchCount = total;
        batchIndex = 0;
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

    private void fetchIssues(List<String> updateList) {
        // The counter is raised before the request, so the first report is step 1 rather than 0.
        batchIndex++;
        reportProgress(batchIndex);
        issueTask = AppContext.getInstance().getBookApi().getMagazineIssueInfos(updateList);
        issueTask.setCallback(new RequestCallback<List<MagazineIssueInfo>>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<List<MagazineIssueInfo>> result) {
                if (result.isSuccess()) {
                    final List<MagazineIssueInfo> list = result.getData();
                    mergeIssues(list);
                    // Cover tasks are built only for the issues fetched now, not for the whole
                    // merged list.
                    List<CoverDownloadTask> tasks = createCoverTasks(list);
                    postResult(list, ListChange.ChangeType.UpDateResult);
                    if (tasks.size() > 0) {
                        downloader = new TaskQueue(tasks);
                        downloader.setCallback(new QueueStopCallback() {
                            @Override
                            public void onFinished() {
                                // The file receives only the fetched list, while the posted
                                // success result carries the full merged issues list.
                                saveLibraryFile(list);
                                Result<List<MagazineIssueInfo>> successResult = new Result<>(issues, "library request finished", true);
                                postResult(successResult);
                            }
                        });
                        downloader.start(context);
                    } else {
                        saveLibraryFile(list);
                        Result<List<MagazineIssueInfo>> successResult = new Result<>(issues, "library request finished", true);
                        postResult(successResult);
                    }
                } else {
                    postResult(result);
                }
            }
        });
        issueTask.start(context);
    }

    /**
     * The parameter shadows the issues field. Each call overwrites library.ob with just the given
     * list under key "d", encrypted.
     */
    private void saveLibraryFile(List<MagazineIssueInfo> issues) {
        File pathFile = new File(StorageManager.getAppDir(), AppContext.getInstance().getSession().getUserKey());
        if (!pathFile.isDirectory() || !pathFile.exists()) {
            pathFile.mkdir();
        }
        File file = new File(pathFile, "library.ob");

        FileOutputStream fosFile = null;
        try {
            fosFile = new FileOutputStream(file);
            try {
                JSONArray array = new JSONArray();
                for (MagazineIssueInfo issue : issues) {
                    array.put(issue.parseToJson());
                }
                byte[] enData = AppUtils2.encryptBytes(new JSONObject().put("d", array).toString().getBytes("UTF-8"), true);
                fosFile.write(enData);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fosFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Batches are cleared first; the cover queue is cancelled if one exists, and the meta
        // request only if it is still running.
        batches.clear();
        if (downloader != null) {
            downloader.cancelAll();
        }
        if (metaRequest.isRequesting()) {
            metaRequest.cancel();
        }
        if (issueTask != null) {
            issueTask.cancel();
            // The fetch task is dropped after cancelling it; onFinished also clears it, so it only
            // refers to a request that is still running.
            issueTask = null;
        }
        super.onStop();
    }

    @Override
    protected void onFinished() {
        issueTask = null;
        super.onFinished();
    }
}

/*
 * Refreshes a user's back-issue list. A meta request reports what the server holds, syncIssues
 * compares it with the local list, and the changed issue codes are fetched in batches of 24, one
 * batch at a time. After each batch the merged list is sorted, posted to the listener and rebuilt
 * as JSON, and its covers are downloaded. The JSON is then written encrypted to the user's shop
 * folder. A batch starts only from the completion callback of the one before it, so requests never
 * overlap, and a success result is posted once no batches remain.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.network.StorageManager;
import melnevex.lib.sort.MagazineIssueComparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackIssueUpdateTask extends IssueListLoader {
    /**
     * Base name of the shop file; writeShopFile appends ".txt".
     */
    private String fileName;
    /**
     * Pending batches of issue codes. The head is always the batch in flight, and it is removed
     * once that batch has finished.
     */
    private List<List<String>> batches = new ArrayList<>();
    /**
     * Cover queue of the current batch; onStop only cancels it and saves partial JSON when it has
     * been created.
     */
    private TaskQueue downloader;
    private RequestTask<List<MagazineIssueInfo>> issueTask;

    public BackIssueUpdateTask(String folder, ValueHolder<List<MagazineIssueInfo>> issuesHolder,
                               RequestTask<List<MetaMagazineIssueInfo>> metaRequest, BookApi api, String mFileName) {
        super(folder, issuesHolder, metaRequest, api);
        fileName = mFileName;
        storageType = 0;
    }

    @Override
    protected void onStart() {
        // The meta callback is installed before super.onStart is called, so the meta result is
        // handled by the code below.
        metaRequest.setCallback(new RequestCallback<List<MetaMagazineIssueInfo>>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<List<MetaMagazineIssueInfo>> result) {
                if (result.isSuccess()) {

                    List<MetaMagazineIssueInfo> metaList = result.getData();
                    if (metaList.size() > 0) {
                        // syncIssues returns the codes that still have to be fetched; issueByCode
                        // then holds the local issues that remain after the comparison.
                        List<String> updateList = syncIssues(metaList, resultHolder.getValue());
                        List<MagazineIssueInfo> local = new ArrayList<>(issueByCode.values());
                        // The remaining local list is written to JSON and posted with
                        // ChangeType.Delete before any batch is fetched.
                        appendToJson(local);
                        postResult(local, ListChange.ChangeType.Delete);
                        if (updateList.size() != 0) {
                            // Only the first batch is started here; each later batch is started
                            // from the completion of the previous one.
                            splitIntoBatches(updateList);
                            syncBatch(batches.get(0), metaList);
                        } else {
                            // When no code needs fetching, a result with success false is posted
                            // even though the meta request succeeded.
                            Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "no backIssueUpdate", false);
                            postResult(failResult);
                        }
                    } else {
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

    /**
     * Fetches one batch, merges it, sorts the whole list with sort mode 1, rebuilds issueJson,
     * posts UpDateResult and then downloads covers. After saving, the batch is dropped and the
     * next one is started. A failed fetch posts its result and ends the chain, leaving the
     * remaining batches in place.
     */
    private void syncBatch(final List<String> codes, final List<MetaMagazineIssueInfo> metaList) {
        issueTask = AppContext.getInstance().getBookApi().getMagazineIssueInfos(codes);
        issueTask.setCallback(new RequestCallback<List<MagazineIssueInfo>>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<List<MagazineIssueInfo>> result) {
                if (result.isSuccess()) {
                    final List<MagazineIssueInfo> list = result.getData();
                    mergeIssues(list);
                    MagazineIssueComparator comparator = new MagazineIssueComparator();
                    comparator.setSortMode(1);
                    Collections.sort(issues, comparator);
                    List<CoverDownloadTask> tasks = getCoverTasks();
                    // issueJson is replaced with an empty array so that appendToJson rebuilds it
                    // from the complete, sorted list.
                    issueJson = new JSONArray();
                    appendToJson(issues);
                    postResult(issues, ListChange.ChangeType.UpDateResult);
                    if (tasks.size() > 0) {
                        downloader = new TaskQueue(tasks);
                        downloader.setCallback(new QueueStopCallback() {
                            @Override
                            public void onFinished() {
                                saveShopJson();
                                // The finished batch is equal to the head, so List.remove drops
                                // the first matching element, which is that head.
                                batches.remove(codes);
                                if (!batches.isEmpty()) {
                                    syncBatch(batches.get(0), metaList);
                                } else {
                                    // Although the variable is named failResult, this result has
                                    // success true and marks the end of all batches.
                                    Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "request backissue finish", true);
                                    postResult(failResult);
                                }
                            }
                        });
                        downloader.start(context);
                    } else {
                        saveShopJson();
                        batches.remove(codes);
                        if (!batches.isEmpty()) {
                            syncBatch(batches.get(0), metaList);
                        } else {
                            Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "request backissue finish", true);
                            postResult(failResult);
                        }
                    }
                } else {
                    postResult(result);
                }
            }
        });
        issueTask.start(context);
    }

    /**
     * This is ceiling division. For 50 codes, 50 / 24 = 2 and the remainder 2 adds one more,
     * giving [0,24), [24,48) and [48,50). The batches are subList views backed by updateList, so
     * that list must not change structurally while they are in use.
     */
    private void splitIntoBatches(List<String> updateList) {
        int id = 0;
        int count = updateList.size();
        int batchSize = 24;
        boolean hasExtra = (count % batchSize) != 0;
        int total = (count / batchSize) + (hasExtra ? 1 : 0);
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
     * Wraps issueJson under key "d", encodes it as UTF-8 and writes it; every failure is only
     * printed, so callers carry on regardless.
     */
    private void saveShopJson() {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("d", issueJson);
            String json = mainObj.toString();
            writeShopFile(json.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to appDir/userKey/shop/<fileName>.txt and creates both folders as needed. It returns
     * true only after the encrypted bytes are written, and false if the file cannot be opened or
     * encrypting or writing throws.
     */
    private boolean writeShopFile(byte[] saveByte) {
        File pathFile = new File(StorageManager.getAppDir(), AppContext.getInstance().getSession().getUserKey());
        if (!pathFile.isDirectory() || !pathFile.exists()) {
            pathFile.mkdir();
        }
        File pathShop = new File(pathFile, "shop");
        if (!pathShop.isDirectory() || !pathShop.exists()) {
            pathShop.mkdir();
        }
        File file = new File(pathShop, fileName + ".txt");

        FileOutputStream fosFile = null;
        try {
            fosFile = new FileOutputStream(file);
            try {
                byte[] enData = AppUtils2.encryptBytes(saveByte, true);
                fosFile.write(enData);
                fosFile.close();
                return true;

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

        return false;
    }


    @Override
    protected void onStop() {
        // When covers were being downloaded, the queue is cancelled and the JSON built so far is
        // saved, so the issues merged before the stop still reach the file.
        if (downloader != null) {
            downloader.cancelAll();
            saveShopJson();
        }
        metaRequest.cancel();
        if (issueTask != null) {
            issueTask.cancel();
        }
        super.onStop();

    }
}

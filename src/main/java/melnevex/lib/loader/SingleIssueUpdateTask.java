/*
 * Refreshes one issue. Only the first meta entry is checked, and it is fetched when its revision
 * is higher than that of the first local issue, or when there is no local issue. The fetched
 * issue's cover is then downloaded. The issue is placed at the front of the held list, and the
 * whole list is written as encrypted JSON to shop/<fileName>.txt. Each failing step posts an
 * unsuccessful result with a message.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.network.StorageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleIssueUpdateTask extends IssueListLoader {
    /**
     * Base name of the shop file; ".txt" is appended when writing.
     */
    private String fileName;

    public SingleIssueUpdateTask(String ownerId, String mFileName, ValueHolder<List<MagazineIssueInfo>> resultHolder,
                                 RequestTask<List<MetaMagazineIssueInfo>> metaRequest, BookApi api) {
        super(ownerId, resultHolder, metaRequest, api);
        fileName = mFileName;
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
                    final List<MetaMagazineIssueInfo> metaList = result.getData();
                    if (metaList.size() > 0) {
                        MetaMagazineIssueInfo info = metaList.get(0);
                        // Only the first meta entry is considered; any further entries are
                        // ignored.
                        if (isNewerThanLocal(info)) {
                            List<String> codes = new ArrayList<>();
                            codes.add(info.getBookCode());
                            fetchIssues(codes);
                        } else {
                            Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "no update id:" + info.getBookCode(), false);
                            postResult(failResult);
                        }
                    } else {
                        Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "no meta ", false);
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
     * Compares against the first held issue. A server revision of 5 against a local 4 gives true,
     * while equal revisions give false. An empty local list always counts as newer.
     */
    private boolean isNewerThanLocal(MetaMagazineIssueInfo info) {
        if (resultHolder.getValue().size() > 0) {
            MagazineIssueInfo localInfo = resultHolder.getValue().get(0);
            return info.getRevision() > localInfo.getRevision();
        } else {
            return true;
        }
    }

    private void fetchIssues(List<String> codes) {
        // The request comes from the api field passed to the constructor and is held only in a
        // local variable.
        RequestTask<List<MagazineIssueInfo>> issueTask = api.getMagazineIssueInfos(codes);
        issueTask.setCallback(new RequestCallback<List<MagazineIssueInfo>>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<List<MagazineIssueInfo>> result) {
                if (result.isSuccess()) {
                    List<MagazineIssueInfo> list = result.getData();
                    if (list.size() > 0) {
                        MagazineIssueInfo issue = list.get(0);
                        List<CoverDownloadTask> tasks = new ArrayList<>();
                        // One cover task, so the queue finishes after this single download.
                        tasks.add(loadCover(issue));

                        TaskQueue queue = new TaskQueue(tasks);
                        queue.setCallback(new QueueStopCallback() {
                            @Override
                            public void onFinished() {
                                // Wraps issueJson under key "d" and writes it. Only a failed write
                                // or an encoding or JSON error posts a result from here.
                                JSONObject mainObj = new JSONObject();
                                try {
                                    mainObj.put("d", issueJson);
                                    String json = mainObj.toString();
                                    if (!writeShopFile(json.getBytes("UTF-8"))) {
                                        Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "Update Data Fail!!", false);
                                        postResult(failResult);
                                    }

                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "Update Data Fail!!", false);
                                    postResult(failResult);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "Update Data Fail!!", false);
                                    postResult(failResult);
                                }
                            }
                        });
                        queue.start(context);
                    } else {
                        Message msg = new Message();
                        msg.obj = Result.failure("Update Data Fail!!");
                        Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "Update Data Fail!!", false);
                        postResult(failResult);
                    }

                } else {
                    Message msg = new Message();
                    msg.obj = Result.failure("Update Data Fail!!");
                    Result<List<MagazineIssueInfo>> failResult = new Result<>(null, "Update Data Fail!!", false);
                    postResult(failResult);
                }
            }
        });
        issueTask.start(context);
    }

    /**
     * Writes to appDir/userKey/shop/<fileName>.txt and creates the folders as needed. It returns
     * true only after the encrypted bytes are written, and false when opening, encrypting or
     * writing fails.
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

    /**
     * The cover is saved only when the download succeeds, but the issue is folded into the list
     * and JSON either way, so a missing cover does not hold back the data update.
     */
    private CoverDownloadTask loadCover(final MagazineIssueInfo issue) {
        CoverDownloadTask coverTask = new CoverDownloadTask(issue.getCoverUrl(), true);
        coverTask.setCallback(new RequestCallback<byte[]>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<byte[]> result) {
                if (result.isSuccess()) {
                    saveCover(issue, result.getData());
                }

                List<MagazineIssueInfo> newData = new ArrayList<>();
                newData.add(issue);
                appendToJson(newData);
                Message msg = new Message();
                msg.obj = Result.success(newData, "newData");
            }
        });
        return coverTask;
    }

    @Override
    public void appendToJson(List<MagazineIssueInfo> list) {
        List<MagazineIssueInfo> data = resultHolder.getValue();
        MagazineIssueInfo info = list.get(0);
        if (data.size() > 0) {
            if (data.get(0).getMagazineIssueCode().equals(info.getMagazineIssueCode())) {
                data.set(0, info);
            } else {
                data.add(0, info);
            }
        } else {
            data.add(info);
        }
        super.appendToJson(data);
    }
}

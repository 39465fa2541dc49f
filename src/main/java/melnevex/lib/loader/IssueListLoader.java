/*
 * Brings a locally known list of magazine issues in line with a server meta list and keeps a JSON
 * array of those issues up to date. onStart clears issueJson and starts the supplied meta request.
 * syncIssues indexes meta entries and local issues by code, deletes local issues missing from the
 * meta list and returns SyncPlanner's plan; mergeIssues then copies revision and hash onto issues
 * and rebuilds the issues list. That order matters, since mergeIssues and getCoverTasks read the
 * maps and list the earlier steps fill. Cover downloads and the save helpers write encrypted files
 * under the storage directories.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.network.StorageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueListLoader extends ProgressTask<List<MagazineIssueInfo>> {

    /**
     * Serialized issues, one object per issue with a "Code" key that updateJson matches on;
     * recreated empty on each start.
     */
    protected JSONArray issueJson;

    public ValueHolder<List<MagazineIssueInfo>> resultHolder;
    public RequestTask<List<MetaMagazineIssueInfo>> metaRequest;
    protected int storageType;
    protected String ownerId;
    public BookApi api;

    public SyncPlanner syncPlanner;

    /**
     * Both maps are keyed by magazine issue code, and syncIssues creates them anew on each call.
     */
    protected Map<String, MetaMagazineIssueInfo> metaByCode;
    protected Map<String, MagazineIssueInfo> issueByCode;
    protected List<MagazineIssueInfo> issues;

    public IssueListLoader(String ownerId, ValueHolder<List<MagazineIssueInfo>> resultHolder,
            RequestTask<List<MetaMagazineIssueInfo>> metaRequest,
            BookApi api) {
        super();
        this.resultHolder = resultHolder;
        this.metaRequest = metaRequest;
        this.api = api;
        this.ownerId = ownerId;
    }

    @Override
    protected void onStart() {
        issueJson = new JSONArray();
        super.onStart();

        metaRequest.start(context);
    }

    /**
     * Stopping does not cancel metaRequest or any cover task.
     */
    @Override
    protected void onStop() {
    }

    /**
     * Appends without checking for an existing entry with the same code, so repeated calls add
     * duplicate entries.
     */
    public void appendToJson(List<MagazineIssueInfo> results) {
        int count = results.size();
        for (int i = 0; i < count; i++) {
            MagazineIssueInfo item = results.get(i);
            issueJson.put(item.parseToJson());
        }
    }

    /**
     * Each issue must have an entry in metaByCode, since the looked-up meta is used without a null
     * check. Issues are put into issueByCode, replacing any with the same code, and issues is
     * rebuilt from the map, so its order follows HashMap iteration rather than the input order.
     */
    protected void mergeIssues(List<MagazineIssueInfo> issues) {
        for (MagazineIssueInfo issue : issues) {
            issue.setRevision(metaByCode.get(issue.getMagazineIssueCode()).getRevision());
            issue.setHashCode(metaByCode.get(issue.getMagazineIssueCode()).getHashCode());

            issueByCode.put(issue.getMagazineIssueCode(), issue);
        }
        this.issues = new ArrayList<MagazineIssueInfo>(issueByCode.values());
    }

    protected List<CoverDownloadTask> getCoverTasks() {
        return createCoverTasks(issues);
    }

    /**
     * Issues whose cover file already exists get that local path and a null cover URL and need no
     * task. Each of the rest gets one download task, built as an Update so its result replaces the
     * issue's entry in issueJson.
     */
    protected List<CoverDownloadTask> createCoverTasks(List<MagazineIssueInfo> issues) {
        List<CoverDownloadTask> tasks = new ArrayList<CoverDownloadTask>();
        for (final MagazineIssueInfo issue : issues) {

            File coverFile = getCoverFile(issue);

            if (!coverFile.exists()) {
                CoverDownloadTask coverTask = createCoverTask(issue, ListChange.ChangeType.Update);
                tasks.add(coverTask);
            } else {
                //provide cache picture,if exists
                issue.setCoverPath(coverFile.getPath());
                issue.setCoverUrl(null);
            }

        }

        return tasks;
    }

    /**
     * Example: meta codes A and B with local issues A and C put A into issueByCode, send C to
     * deleteFromServer and leave B only in metaByCode for the planner. The returned list is
     * whatever SyncPlanner.plan yields for these maps and storageType.
     */
    protected List<String> syncIssues(List<MetaMagazineIssueInfo> metaLibrary,
            List<MagazineIssueInfo> issueList) {

        List<MagazineIssueInfo> issueRemoved = new ArrayList<MagazineIssueInfo>();

        metaByCode = new HashMap<String, MetaMagazineIssueInfo>();
        issueByCode = new HashMap<String, MagazineIssueInfo>();

        for (MetaMagazineIssueInfo meta : metaLibrary) {
            metaByCode.put(meta.getBookCode(), meta);
        }
        for (MagazineIssueInfo issue : issueList) {
            MetaMagazineIssueInfo theBook = metaByCode.get(issue.getMagazineIssueCode());

            if (theBook == null) {
                issueRemoved.add(issue);
            } else {
                issueByCode.put(issue.getMagazineIssueCode(), issue);
            }
        }

        //delete the magazines whose code is not in the meta list
        new OrmDatabaseManager(context, ownerId)
                .deleteFromServer(issueRemoved, 0);

        syncPlanner = new SyncPlanner(
                issueByCode, metaByCode, storageType
        );

        return syncPlanner.plan();
    }

    /**
     * parameters and behaviors for downloading cover images
     */
    private CoverDownloadTask createCoverTask(final MagazineIssueInfo issue, final ListChange.ChangeType type) {
        // The cover path is set on the issue even if the download fails, and the JSON is updated
        // in both cases; only a successful download writes the image file.
        CoverDownloadTask coverTask = new CoverDownloadTask(issue.getCoverUrl(), true);

        coverTask.setCallback(new RequestCallback<byte[]>() {

            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<byte[]> result) {
                File coverFile = getCoverFile(issue);
                issue.setCoverPath(coverFile.getPath());
                if (result.isSuccess()) {
                    byte[] imageBytes = result.getData();
                    saveCover(issue, imageBytes);
                }

                List<MagazineIssueInfo> changes = new ArrayList<MagazineIssueInfo>();
                changes.add(issue);
                // Add appends a new JSON entry and Update replaces the matching one; any other
                // type leaves issueJson unchanged.
                if (type == ListChange.ChangeType.Add) {
                    appendToJson(changes);
                } else if (type == ListChange.ChangeType.Update) {

                    try {
                        updateJson(changes);
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
            }
        });
        return coverTask;
    }

    public File getCoverFile(MagazineIssueInfo issue) {
        return AppUtils2.getCoverFile(issue, storageType);
    }

    /**
     * Linear search per item: each issue replaces the first entry whose "Code" equals its code,
     * and an issue with no match is not added. An entry lacking "Code" makes getString throw
     * JSONException, which ends the whole update.
     */
    public void updateJson(List<MagazineIssueInfo> results) throws JSONException {
        int count = results.size();
        for (int i = 0; i < count; i++) {
            MagazineIssueInfo item = results.get(i);
            int length = issueJson.length();
            for (int j = 0; j < length; j++) {
                JSONObject tester = issueJson.getJSONObject(j);
                if (item.getMagazineIssueCode().equals(tester.getString("Code"))) {
                    issueJson.put(j, item.parseToJson());
                    break;
                }
            }
        }
    }

    /**
     * On a JSONException the object is returned holding only the keys put so far.
     */
    public JSONObject pageToJson(PageInfo page) {

        JSONObject pojo = new JSONObject();
        try {
            pojo.put("PresentationPageIndex", page.getPresentationPageIndex());
            pojo.put("SourcePageIndex", page.getSourcePageIndex());
            pojo.put("FilePath", page.getFilePath());
            pojo.put("Width", page.getWidth());
            pojo.put("Height", page.getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pojo;
    }

    private void createChildDirs(File pathName) {
        File[] childs = pathName.listFiles();
        if (childs != null) {
            for (File file : childs) {
                if (!file.exists() || !file.isDirectory())
                    file.mkdir();
            }
        }
    }

    public boolean saveCover(MagazineIssueInfo issue, byte[] imageBytes) {
        return AppUtils2.saveCover(issue, imageBytes, storageType);
    }

    public boolean savePageImage(String pathName, PageInfo pageInfo, byte[] imageBytes) {
        // The file is named from the enum name, e.g. page5.JPEG for source page 5, under the root
        // directory; mkdir creates only the last path level.
        File dir = new File(StorageManager.getRootDir(), pathName);

        if (!dir.isDirectory() || !dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, "page" + pageInfo.getSourcePageIndex() + "." + Bitmap.CompressFormat.JPEG);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(AppUtils2.encryptBytes(imageBytes, false));
                fos.close();
                return true;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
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
     * Target is <app dir>/<user key>/cache/<folder>/<fileName>.txt, and mkdirs creates every
     * missing level. Returns true only after the write and close succeed; any exception is printed
     * and false is returned.
     */
    public boolean saveCacheFile(String folder, byte[] dataBytes, String fileName) {
        File dir = new File(StorageManager.getAppDir(), AppContext.getInstance().getUser().getUserKey() + "/cache/" + folder);

        if (!dir.isDirectory() || !dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName + ".txt");

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(AppUtils2.encryptBytes(dataBytes, true));
                fos.close();
                return true;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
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
     * Same as saveCacheFile but directly in <app dir>/<user key>, where mkdir creates only that
     * last level.
     */
    public boolean saveTextFile(byte[] dataBytes, String fileName) {

        File dir = new File(StorageManager.getAppDir(), AppContext.getInstance().getUser().getUserKey());

        if (!dir.isDirectory() || !dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, fileName + ".txt");

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(AppUtils2.encryptBytes(dataBytes, true));
                fos.close();
                return true;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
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
    protected void onFinished() {
        super.onFinished();
    }

}

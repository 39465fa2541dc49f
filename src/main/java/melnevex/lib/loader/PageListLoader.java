/*
 * Loads an issue's page list and fetches any page files and widget asset files that are not yet on
 * disk, posting the list and per-page updates as they arrive. It takes the list from the
 * ValueHolder or asks the BookApi for it. filterPendingPages then picks the incomplete pages, and
 * downloadPages turns them into DownloadTasks run by a ParallelDownloadQueue. Several callbacks
 * and checkPageWidgets share doneCount and totalCount, and mirror them into the ProgressManager
 * entry keyed by statsKey. When the queue finishes or the loader stops, savePageList writes the
 * list once to the issue's format directory.
 */
package melnevex.lib.loader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.FileInfo;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.ImageView360;
import melnevex.lib.data.ui.ImageWidget;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;
import melnevex.lib.DownloadQueue.DownloadCallback;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.progress.ProgressManager;
import melnevex.lib.ui.interactive.InteractiveListener;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.BookFileUtils;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ProgressTask whose listeners first get the whole page list as an Add change, then single-page
 * Update changes as page files arrive, and finally a Result with null data whose success flag
 * tells whether downloading went through.
 */
public class PageListLoader extends ProgressTask<List<PageInfo>> {
    /**
     * Passed with DEFAULT_TYPE to buildAssetRequest for every widget asset request built in
     * collectWidgetFiles.
     */
    private static final String INTERACTIVE_TYPE = "INTERACTIVE";
    private static final String DEFAULT_TYPE = "DEFUALT";
    private IssueInfo issue;
    /**
     * Holds any page list loaded earlier; an empty value makes onStart request a new list from the
     * BookApi.
     */
    private ValueHolder<List<PageInfo>> pageStore;
    private PListCache issueSource;
    private BookApi requester;
    private Handler handler = new Handler();
    private ParallelDownloadQueue requestGroup;
    /**
     * Key into ProgressManager made from the issue code and the PDF format; every setMax and
     * setCurrent in this class goes through it.
     */
    private DownloadItem statsKey;
    private String pageListType;
    private int startIndex;
    private int endIndex;
    private String serverUrl;
    private DownloadCallback completeListener;
    /**
     * Counts both page files and one unit per pending page that has widgets, which
     * checkPageWidgets adds. With 10 pages, of which 2 pending pages have widgets, it ends at 12.
     */
    private double totalCount;
    /**
     * Units finished so far, on the same scale as totalCount; getProgress turns the pair into a
     * percentage.
     */
    private double doneCount;
    /**
     * The list posted to listeners; interactiveListener and copyPagesToDownloadDir change file
     * paths on these same objects in place.
     */
    private List<PageInfo> pages;
    /**
     * Set on the first savePageList call, so the list is written once even when both onStop and
     * the queue's finish handler call it.
     */
    private boolean pageListSaved;
    /**
     * Read once from Session when the loader is built; when true, a widget error stops
     * downloadPages and is shown to the user.
     */
    private boolean verifyMode;
    private RequestTask<List<PageInfo>> pageCall;
    private JSONArray pagesJson = new JSONArray();
    /**
     * Widget asset files counted by collectWidgetFiles, whether already on disk or not;
     * interactiveDone counts those present plus each item a widget task finishes.
     */
    private int interactiveCount;
    private int interactiveDone;
    /**
     * Filled by checkPageWidgets and collectWidgetFiles; in verify mode collectWidgetFiles appends
     * one line per failing widget.
     */
    private String errorMessage;
    private DownloadTask.DownloadProgressListener requestListener;
    private DownloadListener pageListener;

    /**
     * Attached only to the page-file tasks. The file id is compared with each page's source index
     * written as a decimal string, so id "5" matches the page whose getSourcePageIndex() is 5.
     * That page gets the new path and is posted as an Update.
     */
    private InteractiveListener interactiveListener = new InteractiveListener() {
        @Override
        public void onInteractive(FileInfo file) {
            // A page file that arrives after the loader stopped requesting stops the loader
            // instead of changing the list.
            if(!isRequesting()){
                onStop();
                return;
            }
            doneCount++;
            ProgressManager.getInstance().getProgress(statsKey).setCurrent(doneCount);
            String pageNo = file.getFileId();

            // The loop breaks at the first match, so at most one page changes; with no match an
            // empty Update is still posted.
            List<PageInfo> changed = new ArrayList<>();
            for (PageInfo page : pages) {
                int aNo = page.getSourcePageIndex();
                if (pageNo.equals(Integer.toString(aNo))) {
                    page.setFilePath(file.getFilePath());
                    changed.add(page);
                    break;
                }
            }
            postResult(changed, ListChange.ChangeType.Update);
            reportPercent(getProgress());
        }
    };

    /**
     * Attached to widget-file tasks. Every finished item counts toward interactiveDone, success or
     * not, and the all-done signal goes to the listener given to setRequestListener.
     */
    private DownloadTask.DownloadProgressListener downloadListener = new DownloadTask.DownloadProgressListener() {
        @Override
        public void onItemDone(boolean succeeded) {
            interactiveDone++;
        }
        @Override
        public void onAllDone() {
            if (requestListener != null) {
                requestListener.onAllDone();
            }
        }
    };

    /**
     * Used for widget-file tasks. It adds one unit per task whatever the result, matching the unit
     * checkPageWidgets added to totalCount for that page.
     */
    private RequestCallback<List<FileInfo>> fileDoneCallback = new RequestCallback<List<FileInfo>>() {
        @Override
        public void onBegin() {
        }

        @Override
        public void onResult(Result<List<FileInfo>> result) {
            doneCount++;
            ProgressManager.getInstance().getProgress(statsKey).setCurrent(doneCount);
            reportPercent(getProgress());
        }
    };

    /**
     * Used for page-file tasks, whose units interactiveListener counts page by page. It only
     * refreshes the percentage on success.
     */
    private RequestCallback<List<FileInfo>> errorCallback = new RequestCallback<List<FileInfo>>() {
        @Override
        public void onBegin() {
        }

        @Override
        public void onResult(Result<List<FileInfo>> result) {
            if (result.isSuccess())
                reportPercent(getProgress());
        }
    };

    /**
     * The issue comes from the PListCache, and statsKey is built here, so progress can be reported
     * as soon as onStart runs.
     */
    public PageListLoader(ValueHolder<List<PageInfo>> store, PListCache issue, BookApi requester) {
        this.issueSource = issue;
        this.requester = requester;
        this.verifyMode = Session.getInstance().isVerifyMode();
        this.issue = this.issueSource.getIssue();
        pageStore = store;
        statsKey = new DownloadItem(this.issue.getIssueCode(), FileFormat.PDF);
    }

    /**
     * Its onProgress runs when the queue finishes with success, or when nothing was left to
     * download.
     */
    public void setCompleteListener(DownloadCallback listener) {
        this.completeListener = listener;
    }

    public int getInteractiveCount() {
        return interactiveCount;
    }

    public int getInteractiveDone() {
        return interactiveDone;
    }

    public void setPageListener(DownloadListener listener) {
        this.pageListener = listener;
    }

    /**
     * Must be called before the task starts. pageListType picks the list requested from the
     * BookApi and the saved file name ("Sample" gives samplepagelist.ob). serverUrl goes into
     * every page-file request and task.
     */
    public void configure(String pageListType, String serverUrl, int startIndex, int endIndex) {
        this.pageListType = pageListType;
        this.serverUrl = serverUrl;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    // Requests the page list when none is stored, otherwise reuses the stored one.
    @Override
    protected void onStart() {
        super.onStart();
        if (pageStore.getValue().size() == 0) {
            // The list is requested by issue code and pageListType; the callback below handles the
            // reply.
            pageCall = requester.getBookPages(issueSource.getIssue().getIssueCode(), pageListType);
            pageCall.setCallback(new RequestCallback<List<PageInfo>>() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onResult(Result<List<PageInfo>> result) {
                    if (result.isSuccess()) {
                        // The full list is posted as Add before filtering, so listeners show every
                        // page before any file arrives.
                        pages = result.getData();
                        totalCount = pages.size();
                        ProgressManager.getInstance().getProgress(statsKey).setMax(totalCount);
                        postResult(pages, ListChange.ChangeType.Add);
                        List<PageInfo> pending = filterPendingPages(pages);
                        // Pages that are already complete count as done at once; 20 pages with 4
                        // pending start doneCount at 16.
                        doneCount = totalCount - pending.size();
                        ProgressManager.getInstance().getProgress(statsKey).setCurrent(doneCount);
                        downloadPages(pages, pending);
                    } else {
                        // A failed list request is passed on as it is, and nothing is downloaded.
                        postResult(result);
                    }
                }
            });
            pageCall.start(context);
        } else {
            // The stored list is copied into the download directory first, so filterPendingPages
            // and downloadPages see paths there.
            pages = pageStore.getValue();
            copyPagesToDownloadDir();
            totalCount = pages.size();
            ProgressManager.getInstance().getProgress(statsKey).setMax(totalCount);
            postResult(pages, ListChange.ChangeType.Add);
            // Without a network the stored list is still posted as Add, followed by a failed "work
            // offline" result, and nothing is downloaded.
            if (StorageManager.isNetworkAvailable(context, false)) {
                List<PageInfo> pending = filterPendingPages(pages);
                doneCount = totalCount - pending.size();
                ProgressManager.getInstance().getProgress(statsKey).setCurrent(doneCount);
                if (pending.size() > 0)
                    downloadPages(pages, pending);
                else {
                    // Nothing is pending, so success is reported at once and no queue is built.
                    postResult(new Result<List<PageInfo>>(null, "requestPage finish", true));
                    if (this.completeListener != null) {
                        this.completeListener.onProgress();
                    }
                }
            } else
                postResult(new Result<List<PageInfo>>(null, "work offline", false));
        }
    }

    /**
     * Takes the first page's parent directory as the source of all page files. Only the reuse
     * branch of onStart calls it, after checking that the stored list is non-empty, so get(0) has
     * a page.
     */
    private void copyPagesToDownloadDir() {
        String firstPageFile = pages.get(0).getFilePath();
        if (firstPageFile == null)
            return;
        File firstPageFileObj = new File(firstPageFile);
        File parentDir = firstPageFileObj.getParentFile();
        // Files already in the download directory need no copy and no path change.
        if (parentDir.getPath().equals(getDownloadDir().getPath()))
            return;
        File downloadDir = getDownloadDir();
        try {
            // The whole source directory is copied. Each path is then rewritten to the same file
            // name under the download directory, stopping at the first page with no path; later
            // pages keep their old paths.
            FileUtils.copyDirectory(parentDir, downloadDir);
            for (PageInfo p : pages) {
                String filePath = p.getFilePath();
                if (filePath != null) {
                    File file = new File(filePath);
                    p.setFilePath(new File(downloadDir, file.getName()).getPath());
                } else
                    break;
            }
        } catch (IOException e) {
            // copyDirectory runs before the path loop, so when it throws no path is changed.
            e.printStackTrace();
        }
    }

    // Returns the pages whose page file or widget files are not yet on disk.
    private List<PageInfo> filterPendingPages(List<PageInfo> pages) {
        // A page counts as pending when its path is null, when its file is missing, when the plist
        // has no entry for its source index, or when any widget file is not ready.
        int pageCount = pages.size();
        List<PageInfo> result = new ArrayList<>();
        for (int index = 0; index < pageCount; ++index) {
            PageInfo info = pages.get(index);
            String fileName = info.getFilePath();
            if (fileName == null) {
                result.add(pages.get(index));
                continue;
            }
            File pageFile = new File(fileName);
            PListInfo plist = issueSource.getPList();
            // With no plist the method returns an empty list, dropping pages already collected, so
            // no page is treated as pending.
            if (plist == null)
                return new ArrayList<>();
            if (!pageFile.exists()) {
                result.add(pages.get(index));
            } else {
                PageFullInfo pageWidget = plist.getPage(info.getSourcePageIndex());
                PageFullInfo page = plist.getPage(info.getSourcePageIndex());
                if (page != null) {
                    List<WidgetInfo> widgetList = pageWidget.getListWidget();
                    boolean isPageReady = true;
                    // The first widget that is not ready settles the page; the rest are not
                    // checked.
                    for (WidgetInfo widget : widgetList) {
                        if (!isWidgetReady(widget, info, pageFile)) {
                            isPageReady = false;
                            break;
                        }
                    }
                    if (!isPageReady)
                        result.add(pages.get(index));
                } else
                    result.add(pages.get(index));
            }
        }
        return result;
    }

    public void setRequestListener(DownloadTask.DownloadProgressListener listener) {
        this.requestListener = listener;
    }

    /**
     * Each pending page is looked for under the download directory. A file found there counts as
     * done, takes that path and only gets widget tasks. A missing file is requested: page 0 alone,
     * the others batched into one request. With pending pages 0, 3 and 7 all missing, one task
     * starts for page 0 and one task asks for "3" and "7".
     */
    private void downloadPages(List<PageInfo> pages, List<PageInfo> pending) {
        List<DownloadTask> tasks = new ArrayList<>();
        File downloadDir = getDownloadDir();
        int pendingCount = pending.size();
        DownloadTask mainTask = null;
        List<String> itemsForInteractive = new ArrayList<>();
        for (int index = 0; index < pendingCount; ++index) {
            PageInfo info = pending.get(index);
            int sourcePage = info.getSourcePageIndex();
            // Source index 12 gives page_12.ob.
            String pageFileName = "page_" + info.getSourcePageIndex() + ".ob";
            File pageFile = new File(downloadDir, pageFileName);
            List<JSONObject> filesJson = new ArrayList<>();
            boolean exists = pageFile.exists();
            if (exists) {
                doneCount++;
                ProgressManager.getInstance().getProgress(statsKey).setCurrent(doneCount);
                info.setFilePath(pageFile.getPath());
                boolean isSucceeded = checkPageWidgets(filesJson, pageFile, sourcePage);
                // In verify mode the first widget error shows errorMessage and returns without
                // queueing any task or posting a final result.
                if (verifyMode && !isSucceeded) {
                    showError(errorMessage);
                    return;
                }
                if (filesJson.size() > 0) {
                    DownloadTask task = createDownloadTask(sourcePage, pageFile, filesJson);
                    task.setCallback(fileDoneCallback);
                    task.setProgressListener(downloadListener);
                    tasks.add(task);
                }
            } else {
                // The first page gets its own task, started right away.
                if (info.getSourcePageIndex() == 0) {
                    List<String> items = new ArrayList<>();
                    items.add("0");
                    // The request id and the task's source page are both this constant, not the
                    // page index.
                    JSONObject json = buildRequest(items, "PDF", 8898);
                    List<JSONObject> filesRequest = new ArrayList<>();
                    filesRequest.add(json);
                    mainTask = createDownloadTask(8898, downloadDir, filesRequest);
                    // initialize runs before the listeners are set and the task is started. Only
                    // this task also reports to the pageListener.
                    mainTask.initialize();
                    mainTask.setInteractiveListener(interactiveListener);
                    mainTask.setCallback(errorCallback);
                    mainTask.setDownloadListener(pageListener);
                    mainTask.start();
                } else
                    itemsForInteractive.add(Integer.toString(info.getSourcePageIndex()));

                // Widget files are checked and requested even though the page file itself is still
                // downloading.
                boolean isSucceeded = checkPageWidgets(filesJson, pageFile, sourcePage);
                if (verifyMode && !isSucceeded) {
                    showError(errorMessage);
                    return;
                }
                if (filesJson.size() > 0) {
                    DownloadTask task = createDownloadTask(sourcePage, pageFile, filesJson);
                    task.setCallback(fileDoneCallback);
                    task.setProgressListener(downloadListener);
                    tasks.add(task);
                }
            }
        }
        // All missing pages other than page 0 share one request and one task.
        if (itemsForInteractive.size() > 0) {
            JSONObject json = buildRequest(itemsForInteractive, "PDF", 8899);
            List<JSONObject> filesRequest = new ArrayList<>();
            filesRequest.add(json);
            DownloadTask task = createDownloadTask(8899, downloadDir, filesRequest);
            task.initialize();
            task.setInteractiveListener(interactiveListener);
            task.setCallback(errorCallback);
            // Both inserts go to the front, so the queue order is the page-0 task, then the
            // batched page task, then the widget tasks in page order.
            tasks.add(0, task);
        }
        if (mainTask != null)
            tasks.add(0, mainTask);
        if (tasks.size() > 0) {
            // The queue is built in a posted Runnable and only while the loader is still
            // requesting, so a stop in between starts nothing.
            post(new Runnable() {
                @Override
                public void run() {
                    if (isRequesting()) {
                        requestGroup = new ParallelDownloadQueue(tasks);
                        requestGroup.setCallback(new QueueCallback() {
                            @Override
                            public void onQueueFinished() {
                                AppLog.Logger.log("Reader.Download", "on finish All Request");
                                // The list is saved whether or not every task succeeded; the
                                // queue's success only decides the result flag and whether
                                // completeListener runs.
                                savePageList();
                                Result<List<PageInfo>> result = new Result<List<PageInfo>>(null, "requestPage finish",
                                        requestGroup.isSucceeded());
                                postResult(result);
                                if (requestGroup.isSucceeded() && PageListLoader.this.completeListener != null) {
                                    PageListLoader.this.completeListener.onProgress();
                                }
                            }
                        });
                        requestGroup.start(context);
                    }
                }
            });
        } else {
            // Every pending page was already on disk with nothing left to fetch, so the list is
            // saved and success reported at once.
            savePageList();
            postResult(new Result<List<PageInfo>>(null, "requestPage finish", true));
            if (this.completeListener != null) {
                this.completeListener.onProgress();
            }
        }
    }

    /**
     * Page-file tasks get the download directory here, and widget tasks get the page file.
     * sourcePage is handed to the task as given.
     */
    private DownloadTask createDownloadTask(int sourcePage, File pageFile, List<JSONObject> fileJsons) {
        RequestTask<List<FileInfo>> fileCall = requester.getAssetFiles(issue.getIssueCode(), fileJsons);
        DownloadTask task = new DownloadTask(fileCall, pageFile, serverUrl, sourcePage);
        return task;
    }

    /**
     * serverUrl is filled in here, so configure must have run before downloadPages.
     */
    private JSONObject buildRequest(List<String> items, String type, int id) {
        return requester.buildAssetRequest(items, type, serverUrl, id);
    }

    /**
     * Uses a dialog when AppConfig holds an app context, otherwise a short toast on the loader's
     * context. The Done button only closes the dialog.
     */
    private void showError(String error) {
        if (AppConfig.getInstance().getAppContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppConfig.getInstance().getAppContext());
            builder.setTitle("Plist Error")
                    .setMessage(error)
                    .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A percentage of units done, e.g. doneCount 16 of totalCount 20 gives 80.0.
     */
    private double getProgress() {
        return doneCount * 100.0 / totalCount;
    }

    private void savePageList() {
        // Pages stay null when the loader stops before the list request returns, and then nothing
        // is written.
        if (this.pages == null)
            return;
        if (pageListSaved)
            return;
        pageListSaved = true;

        appendPageJson(pages);
        JSONObject result = new JSONObject();
        try {
            // The pages are wrapped as a JSON array under key "d", and the text is encoded as
            // UTF-8 before writing.
            result.put("d", pagesJson);
            byte[] content = result.toString().getBytes("UTF-8");
            if (pageListType.equals("Sample"))
                writeCompressedFile(content, "samplepagelist.ob");
            else
                writeCompressedFile(content, "pagelist.ob");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one object per page to the pagesJson field; because savePageList runs once, each page
     * appears once.
     */
    private void appendPageJson(List<PageInfo> pages) {
        int count = pages.size();
        for (int index = 0; index < count; ++index) {
            PageInfo info = pages.get(index);
            pagesJson.put(toJson(info));
        }
    }

    /**
     * The file goes in the format directory for this issue and the current user id, not in the
     * download directory. The bytes pass through AppUtils2.encryptBytes. Any failure returns
     * false.
     */
    private boolean writeCompressedFile(byte[] content, String fileName) {
        File dir = BookFileUtils.getFormatDir(FileFormat.PDF, issueSource.getIssue().getIssueCode(),
                UserManager.getInstance().getSession().getUser().getUserId());
        File file = new File(dir, fileName);
        try {
            // A file that cannot be opened is caught below and returns false.
            FileOutputStream outStream = new FileOutputStream(file);
            try {
                outStream.write(AppUtils2.encryptBytes(content, true));
                outStream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    outStream.close();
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
     * The per-issue PDF directory; downloadPages looks for page_N.ob files here, and
     * copyPagesToDownloadDir copies into it.
     */
    private File getDownloadDir() {
        return ContentFiles.getPdfDirectory(issueSource.getIssue().getIssueCode());
    }

    /**
     * Writes five fields. A JSONException leaves a partial object, and org.json's put drops the
     * key when the value is null, so a page with no path has no FilePath entry.
     */
    private JSONObject toJson(PageInfo info) {
        JSONObject json = new JSONObject();
        try {
            json.put("PresentationPageIndex", info.getPresentationPageIndex());
            json.put("SourcePageIndex", info.getSourcePageIndex());
            json.put("FilePath", info.getFilePath());
            json.put("Revision", info.getRevision());
            json.put("PageName", info.getPageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Checks each file a widget needs in the page file's directory for this source page.
     * ImageScrollWidget instead verifies itself against the page and reports isReady. Widget types
     * not listed count as ready.
     */
    private boolean isWidgetReady(WidgetInfo widget, PageInfo page, File pageFile) {
        int sourcePage = page.getSourcePageIndex();
        WidgetType type = widget.getWidgetType();
        switch (type) {
            case EmbeddedVideo: {
                String videoId = ((EmbeddedVideo) widget).getID();
                if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), videoId, sourcePage))
                    return false;
                break;
            }
            case PopupVideoButton: {
                String fileName = ((PopupVideoButton) widget).getVideoFileName();
                if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), fileName, page.getSourcePageIndex()))
                    return false;
                break;
            }
            case SlideshowButton: {
                List<String> names = ((SlideshowButton) widget).getImageFileNames();
                for (String name : names) {
                    if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), name, sourcePage))
                        return false;
                }
                break;
            }
            case ImageWidget: {
                String imageName = ((ImageWidget) widget).getImageFileName();
                if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), imageName, sourcePage))
                    return false;
                break;
            }
            case ImageView360: {
                List<String> names360 = ((ImageView360) widget).getListName();
                // A 360 widget with no names counts as ready.
                if (names360.size() > 0) {
                    for (String name : names360) {
                        if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), name, sourcePage))
                            return false;
                    }
                }
                break;
            }
            case ImageScrollWidget: {
                ImageScrollWidget scroll = ((ImageScrollWidget) widget);
                scroll.verifyWidget(page);
                if (!scroll.isReady())
                    return false;
                break;
            }
            case AudioPlayer: {
                String fileName = ((AudioPlayer) widget).getAudioFileName();
                if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), fileName, sourcePage))
                    return false;
                break;
            }
        }
        return true;
    }

    /**
     * For each widget, a missing single file gets its own request. A multi-file widget splits its
     * missing names into one PNG request and one request for all other extensions, PNG first,
     * comparing extensions without regard to case. A slideshow of a.png, b.JPG and c.png with b on
     * disk adds 3 to interactiveCount and 1 to interactiveDone, and makes one request for a.png
     * and c.png.
     */
    private void collectWidgetFiles(List<JSONObject> fileRequest, File pageFile, int sourcePage, List<WidgetInfo> widgetList) {
        for (WidgetInfo widget : widgetList) {
            boolean failed = false;

            WidgetType type = widget.getWidgetType();
            try {
                switch (type) {
                    case EmbeddedVideo: {
                        String videoId = ((EmbeddedVideo) widget).getID();
                        interactiveCount++;
                        if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), videoId, sourcePage)) {
                            int dotIndex = videoId.lastIndexOf('.');
                            String extension = videoId.substring(dotIndex + 1);
                            String name = videoId.substring(0, dotIndex);
                            List<String> items = new ArrayList<>();
                            items.add(videoId);
                            JSONObject request = requester.buildAssetRequest(items, DEFAULT_TYPE, INTERACTIVE_TYPE, sourcePage);
                            fileRequest.add(request);
                        } else
                            interactiveDone++;
                        break;
                    }
                    case PopupVideoButton: {
                        String fileName = ((PopupVideoButton) widget).getVideoFileName();
                        interactiveCount++;
                        if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), fileName, sourcePage)) {
                            int dotIndex = fileName.lastIndexOf(".");
                            String extension = fileName.substring(dotIndex + 1);
                            List<String> items = new ArrayList<>();
                            items.add(fileName);
                            JSONObject request = requester.buildAssetRequest(items, DEFAULT_TYPE, INTERACTIVE_TYPE, sourcePage);
                            fileRequest.add(request);
                        } else
                            interactiveDone++;
                        break;
                    }
                    case SlideshowButton: {
                        List<String> names = ((SlideshowButton) widget).getImageFileNames();
                        List<String> jpegRequest = new ArrayList<>();
                        List<String> pngRequest = new ArrayList<>();
                        interactiveCount += names.size();
                        for (String name : names) {
                            if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), name, sourcePage)) {
                                int dotIndex = name.lastIndexOf(".");
                                String extension = name.substring(dotIndex + 1).toUpperCase();

                                if (extension.equals("PNG")) {
                                    pngRequest.add(name);
                                } else {
                                    jpegRequest.add(name);
                                }
                            } else
                                interactiveDone++;
                        }
                        if (pngRequest.size() > 0) {
                            JSONObject request = requester.buildAssetRequest(pngRequest, DEFAULT_TYPE, INTERACTIVE_TYPE, sourcePage);
                            fileRequest.add(request);
                        }
                        if (jpegRequest.size() > 0) {
                            JSONObject request = requester.buildAssetRequest(jpegRequest, DEFAULT_TYPE, INTERACTIVE_TYPE, sourcePage);
                            fileRequest.add(request);
                        }
                        break;
                    }
                    case ImageWidget: {
                        String imageName = ((ImageWidget) widget).getImageFileName();
                        interactiveCount++;
                        if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), imageName, sourcePage)) {
                            int dotIndex = imageName.lastIndexOf(".");
                            String extension = imageName.substring(dotIndex + 1).toUpperCase();
                            List<String> items = new ArrayList<>();
                            items.add(imageName);
                            JSONObject request = requester.buildAssetRequest(items, DEFAULT_TYPE, INTERACTIVE_TYPE, sourcePage);
                            fileRequest.add(request);
                        } else
                            interactiveDone++;
                        break;
                    }
                    case ImageView360: {
                        List<String> names360 = ((ImageView360) widget).getListName();
                        List<String> jpegRequest = new ArrayList<>();
                        List<String> pngRequest = new ArrayList<>();
                        interactiveCount += names360.size();
                        if (names360.size() > 0) {
                            for (String name : names360) {
                                if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), name, sourcePage)) {
                                    int dotIndex = name.lastIndexOf(".");
                                    String extension = name.substring(dotIndex + 1).toUpperCase();

                                    if (extension.equals("PNG")) {
                                        pngRequest.add(name);
                                    } else {
                                        jpegRequest.add(name);
                                    }
                                } else
                                    interactiveDone++;
                            }
                        }
                        if (pngRequest.size() > 0) {
                            JSONObject request = requester.buildAssetRequest(pngRequest, DEFAULT_TYPE, INTERACTIVE_TYPE, sourcePage);
                            fileRequest.add(request);
                        }
                        if (jpegRequest.size() > 0) {
                            JSONObject request = requester.buildAssetRequest(jpegRequest, DEFAULT_TYPE, INTERACTIVE_TYPE, sourcePage);
                            fileRequest.add(request);
                        }
                        break;
                    }
                    case ImageScrollWidget: {
                        ImageScrollWidget scroll = ((ImageScrollWidget) widget);
                        List<String> jpegRequest = new ArrayList<>();
                        List<String> pngRequest = new ArrayList<>();
                        // Each child image is counted and checked, and its sub-widgets are
                        // collected by recursion before the next child. The scroll's own
                        // sub-widgets follow after its image requests.
                        for (ImageWidget child : scroll.getListImageWidget()) {
                            String name = child.getImageFileName();
                            int dotIndex = name.lastIndexOf(".");
                            String extension = name.substring(dotIndex + 1).toUpperCase();
                            interactiveCount++;
                            if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), name, sourcePage)) {
                                if (extension.equals("PNG")) {
                                    pngRequest.add(name);
                                } else {
                                    jpegRequest.add(name);
                                }
                            } else
                                interactiveDone++;
                            collectWidgetFiles(fileRequest, pageFile, sourcePage, child.getSubWidget());
                        }
                        if (pngRequest.size() > 0) {
                            JSONObject request = requester.buildAssetRequest(pngRequest, DEFAULT_TYPE, INTERACTIVE_TYPE, sourcePage);
                            fileRequest.add(request);
                        }
                        if (jpegRequest.size() > 0) {
                            JSONObject request = requester.buildAssetRequest(jpegRequest, DEFAULT_TYPE, INTERACTIVE_TYPE, sourcePage);
                            fileRequest.add(request);
                        }
                        collectWidgetFiles(fileRequest, pageFile, sourcePage, scroll.getSubWidget());
                        break;
                    }
                    case AudioPlayer: {
                        String fileName = ((AudioPlayer) widget).getAudioFileName();
                        interactiveCount++;
                        if (!AppUtils2.hasDownloadedFile(pageFile.getParentFile(), fileName, sourcePage)) {
                            int dotIndex = fileName.lastIndexOf(".");
                            String extension = fileName.substring(dotIndex + 1).toUpperCase();
                            List<String> items = new ArrayList<>();
                            items.add(fileName);
                            JSONObject request = requester.buildAssetRequest(items, DEFAULT_TYPE, INTERACTIVE_TYPE, sourcePage);
                            fileRequest.add(request);
                        } else
                            interactiveDone++;
                        break;
                    }
                }
            } catch (Exception e) {
                if (verifyMode) {
                    errorMessage = (errorMessage == null ? "" : errorMessage + "\n") + "source " + sourcePage + " error interactive " + widget.getWidgetType().name();
                    failed = true;
                }
            } finally {
                if (failed) {
                    new AlertDialog.Builder(context).setTitle("error Plist ").setMessage(errorMessage).create().show();
                }
            }
        }
    }

    /**
     * Returns false only when the plist is missing or has no entry for sourcePage. A page with
     * widgets adds one unit to totalCount, and counts it done at once when none of its files needs
     * a request; a page whose two widgets are both on disk adds 1 to totalCount and 1 to
     * doneCount.
     */
    private boolean checkPageWidgets(List<JSONObject> fileJson, File pageFile, int sourcePage) {
        PListInfo plist = issueSource.getPList();
        if (plist == null) {
            errorMessage = "plist is null";
            return false;
        }

        List<WidgetInfo> widgetList;
        try {
            widgetList = plist.getPage(sourcePage).getListWidget();
        } catch (NullPointerException ex) {
            // A missing page entry makes getListWidget throw a NullPointerException, which is
            // turned into a toast and errorMessage.
            Toast.makeText(context, " on page " + sourcePage, Toast.LENGTH_SHORT).show();
            errorMessage = "error page " + sourcePage;
            return false;
        }
        // fileJson is a new list for each page in downloadPages, so its size here reflects only
        // this page's requests.
        if (widgetList.size() > 0) {
            totalCount++;
            ProgressManager.getInstance().getProgress(statsKey).setMax(totalCount);
            collectWidgetFiles(fileJson, pageFile, sourcePage, widgetList);
            if (fileJson.size() <= 0) {
                doneCount++;
                ProgressManager.getInstance().getProgress(statsKey).setCurrent(doneCount);
            }
        }

        return true;
    }

    /**
     * Passes the page numbers to the running queue; before the queue exists the call has no
     * effect.
     */
    public void setPageOrder(List<Integer> nextPages) {
        if (requestGroup != null)
            requestGroup.prioritize(nextPages);
    }

    /**
     * Both branches call savePageList, but the pageListSaved flag writes the list at most once.
     * Clearing the callback afterwards stops results from reaching listeners.
     */
    @Override
    protected void onStop() {
        if (requestGroup != null) {
            requestGroup.stop();
            savePageList();
        }

        if (pageCall != null) {
            pageCall.cancel();
            savePageList();
        }
        setCallback((RequestCallback) null);
        super.onStop();
    }

    /**
     * Only delegates to ProgressTask.
     */
    @Override
    public void requestStop() {
        super.requestStop();
    }
}

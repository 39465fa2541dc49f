/*
 * Loads a book's page list and fetches preview images for pages that have no local file. The list
 * comes from the ValueHolder when it has entries, otherwise from a getBookPages request, and is
 * posted first as an Add change. Each missing page gets its own asset download in a
 * ParallelDownloadQueue, and every finished download posts the pages it filled in as an Update
 * change and reports a percentage. When the queue finishes, or nothing needed downloading, the
 * page list is saved as encrypted JSON and "requestPage finish" is posted. setParams must run
 * before start, because the requests read bookCode, quality and the size.
 */
package melnevex.lib.loader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.FileInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.storage.BookFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePreviewTask extends ProgressTask<List<PageInfo>> {
    /**
     * Total page count, used as the denominator of the progress percentage.
     */
    private int pageCount;
    private ParallelDownloadQueue downloadQueue;
    private String bookCode;
    private String quality;
    /**
     * Shared page list: download callbacks set file paths on these objects, and savePreviewList
     * writes them out.
     */
    private List<PageInfo> pages;
    private String productId;
    private int width;
    private int height;
    private int libraryType;
    private static final String imageFormat = "JPG";
    /**
     * Rebuilt from pages on each save, so repeated saves do not duplicate entries.
     */
    private JSONArray previewList = new JSONArray();
    private RequestTask<List<PageInfo>> pageRequest;
    private BookApi api;
    private ValueHolder<List<PageInfo>> pageProvider;
    /**
     * Bound to the main looper, so the download queue is created and started on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private String ownerId;

    public PagePreviewTask(ValueHolder<List<PageInfo>> _pageProvider, String _productId, String _ownerId, BookApi _api, int _libraryType) {
        productId = _productId;
        api = _api;
        ownerId = _ownerId;
        pageProvider = _pageProvider;
        libraryType = _libraryType;
    }

    public void setParams(String _bookCode, String _quality,int _width,int _height) {
        bookCode = _bookCode;
        quality = _quality;
        width = _width;
        height = _height;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // An empty holder means there is no cached page list, so it is requested; otherwise the
        // cached pages are reused.
        if (pageProvider.getValue().size() == 0) {
            pageRequest = api.getBookPages(productId, bookCode);
            pageRequest.setCallback(new RequestCallback<List<PageInfo>>() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onResult(Result<List<PageInfo>> result) {
                    if (result.isSuccess()) {

                        pages = result.getData();
                        pageCount = pages.size();

                        // Pages are posted before any download so the caller can show them at
                        // once.
                        postResult(pages, ListChange.ChangeType.Add);
                        List<PageInfo> noImagePages = filterMissingPages(pages);
                        downloadMissingPages(pages ,noImagePages);
                    } else {
                        // A failed page request ends the task with that result.
                        postResult(result);
                    }
                }
            });
            pageRequest.start(context);
        } else {
            pages = pageProvider.getValue();
            pageCount = pages.size();
            this.postResult(pages, ListChange.ChangeType.Add);

            // Offline, the cached pages are kept as they are and the task ends successfully with
            // "work offline".
            if (StorageManager.isNetworkAvailable(context,false)){
                List<PageInfo> noImagePages = filterMissingPages(pages);

                if (noImagePages.size() > 0){
                    for (int i = 0; i< noImagePages.size(); i++){
                        System.out.print(noImagePages.get(i).getSourcePageIndex() + " ");
                    }
                    downloadMissingPages(pages ,noImagePages);
                }else{
                    postResult(new Result<>(null, "requestPage finish", true));
                }
            }else{
                postResult(new Result<>(null, "work offline", true));
            }

        }
    }

    /**
     * Returns the pages that need an image, in list order.
     */
    private List<PageInfo> filterMissingPages(List<PageInfo> pages) {
        int pageCount = pages.size();
        List<PageInfo> missingPages = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            String path = pages.get(i).getFilePath();
            // If the path is null, the image doesn't yet exist.
            if (path == null) {
                missingPages.add(pages.get(i));
            } else {
                File file = new File(path);
                // A recorded path whose file is gone also counts as missing.
                if (!file.exists()) {
                    missingPages.add(pages.get(i));
                }
            }
        }
        return missingPages;
    }

    /**
     * Builds one download task for each page whose preview file is absent.
     */
    private void downloadMissingPages(List<PageInfo> pages ,List<PageInfo> noImagePages) {
        List<DownloadTask> noImagePagesQueue = new ArrayList<>();
        File density = previewDirectory();

        int size = noImagePages.size();
        for (int i = 0; i < size; i++) {
            // Each request asks for a single page, identified by its source page index as a
            // string.
            List<String> indexList = new ArrayList<>();
            PageInfo info = noImagePages.get(i);
            indexList.add(Integer.toString(info.getSourcePageIndex()));

            //  Recheck whether the image already exists in the app files.
            File previewFile = new File(density, "page_" + info.getSourcePageIndex() + ".ob");
            // Preview files are named page_<source index>.ob in the preview directory; when one is
            // found here, only its path is recorded.
            if (previewFile.exists()) {
                info.setFilePath(previewFile.getPath());
            } else {
                List<JSONObject> list = new ArrayList<>();
                // The loop index i counts over missing pages and is passed to both the asset
                // request and the DownloadTask.
                list.add(api.buildAssetRequestWithSize(indexList, imageFormat, quality, width, height, i));

                RequestTask<List<FileInfo>> assetRequest = api.getAssetFiles(productId, list);
                DownloadTask task = new DownloadTask(assetRequest, previewFile, quality, i);

                task.setCallback(new RequestCallback<List<FileInfo>>() {
                    @Override
                    public void onBegin() {
                    }

                    @Override
                    public void onResult(Result<List<FileInfo>> result) {
                        // A failed download posts nothing and leaves the page missing for a later
                        // run.
                        if (result.isSuccess()) {
                            List<FileInfo> files = result.getData();
                            List<PageInfo> pageWithImages = new ArrayList<>();
                            int filesCount = files.size();

                            for (int i = 0; i < filesCount; i++) {
                                int pageCount = PagePreviewTask.this.pages.size();
                                FileInfo fileInfo = files.get(i);
                                String fileId = fileInfo.getFileId();
                                for (int j = 0; j < pageCount; j++) {
                                    PageInfo page = PagePreviewTask.this.pages.get(j);
                                    // Files are matched to pages by comparing the file id with the
                                    // source page index as a decimal string. The first match wins,
                                    // and a file with no match changes nothing.
                                    if (fileId.equals(Integer.toString(page.getSourcePageIndex()))) {
                                        page.setFilePath(fileInfo.getFilePath());
                                        pageWithImages.add(page);
                                        break;
                                    }
                                }

                                // pageWithImages grows across this result's files, so each post
                                // repeats pages already posted for earlier files of the same
                                // result.
                                postResult(pageWithImages, ListChange.ChangeType.Update);

                                // Progress is counted against all pages, not only the missing
                                // ones.
                                int percent = progressPercent();
                                reportPercent(percent);
                            }
                        }
                    }
                });
                noImagePagesQueue.add(task);
            }
        }

        if (noImagePagesQueue.size() > 0) {
            // The queue is created and started later on the main thread; until then downloadQueue
            // stays null, so onStop neither stops it nor saves.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // download task is added and downloading here.
                    downloadQueue = new ParallelDownloadQueue(noImagePagesQueue);
                    downloadQueue.setCallback(new QueueCallback() {
                        @Override
                        public void onQueueFinished() {
                            savePreviewList();
                            Result<List<PageInfo>> result = new Result<>(null, "requestPage finish", true);
                            postResult(result);
                        }
                    });

                    downloadQueue.start(context);
                }
            });
        } else {
            // When every missing page was found on disk, the recovered paths are saved at once and
            // the task finishes without a queue.
            savePreviewList();

            Result<List<PageInfo>> result = new Result<>(null, "requestPage finish", true);
            postResult(result);
        }
    }

    /**
     * Example: 20 pages with 5 downloads pending give (20 - 5) * 100 / 20 = 75; integer division
     * rounds down.
     */
    private int progressPercent() {
        return (pageCount - downloadQueue.getPendingCount()) * 100 / pageCount;
    }

    /**
     * Writes {"d": [...]} with one object per page, UTF-8 encoded, to previewlist.txt. Errors are
     * printed and the save is dropped.
     */
    private void savePreviewList() {
        this.previewList = new JSONArray();
        this.appendPreviewItems(this.pages);

        JSONObject data = new JSONObject();
        try {
            data.put("d", this.previewList);

            String jsonString = data.toString();
            byte[] bytes = jsonString.getBytes("UTF-8");
            writePreviewFile(bytes, "previewlist" + ".txt");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void appendPreviewItems(List<PageInfo> points) {
        int size = points.size();
        for (int i = 0; i < size; i++) {
            PageInfo point = points.get(i);
            JSONObject jsonPoint = pageToJson(point);
            this.previewList.put(jsonPoint);
        }
    }

    /**
     * Encrypts with AppUtils2.encryptBytes(bytes, true) and writes into the PDF format directory
     * for the product and current user, which is not the directory that holds the preview images.
     * Returns true only after a clean write.
     */
    private boolean writePreviewFile(byte[] bytes, String fileName) {
        File dest = BookFileUtils.getFormatDir(FileFormat.PDF, productId, UserManager.getInstance().getSession().getUser().getUserId());
        File localFile = new File(dest, fileName);
        FileOutputStream writeStream;
        try {
            writeStream = new FileOutputStream(localFile);
            try {
                writeStream.write(AppUtils2.encryptBytes(bytes, true));
                writeStream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    writeStream.close();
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
     * Builds root / obmagazines or obbooks / ownerId / productId / preview, creating one level at
     * a time because mkdir makes only the last directory. libraryType 0 or 2 selects obmagazines;
     * any other value selects obbooks.
     */
    private File previewDirectory() {
        File bookDirectory;
        if (libraryType == 0 || libraryType == 2) {
            bookDirectory = new File(StorageManager.getRootDir(), "obmagazines");
        } else {
            bookDirectory = new File(StorageManager.getRootDir(), "obbooks");
        }

        if (bookDirectory.exists() == false) {
            bookDirectory.mkdir();
        }

        File userDir = new File(bookDirectory, this.ownerId);
        if (!userDir.exists()) {
            userDir.mkdir();
        }

        File bookIdDir = new File(userDir, productId);
        //  Create the dir again if it does not exist.
        if (bookIdDir.exists() == false) {
            bookIdDir.mkdir();
        }

        // Create Preview dir
        File previewFile = new File(bookIdDir, "preview");
        if (previewFile.isDirectory() == false || previewFile.exists() == false) {
            previewFile.mkdir();
        }
        return previewFile;
    }

    /**
     * Keys mirror the PageInfo getters; a null FilePath makes put remove that key instead of
     * storing null.
     */
    private JSONObject pageToJson(PageInfo point) {
        JSONObject dest = new JSONObject();

        try {
            dest.put("PresentationPageIndex", point.getPresentationPageIndex());
            dest.put("SourcePageIndex", point.getSourcePageIndex());
            dest.put("FilePath", point.getFilePath());
            dest.put("Revision", point.getRevision());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dest;
    }

    @Override
    protected void onStop() {
        // Stopping the queue is followed by a save, so the paths of pages downloaded so far are
        // kept.
        if (downloadQueue != null) {
            downloadQueue.stop();
            savePreviewList();
        }

        if (pageRequest != null) {
            pageRequest.cancel();
        }
        super.onStop();
    }
}

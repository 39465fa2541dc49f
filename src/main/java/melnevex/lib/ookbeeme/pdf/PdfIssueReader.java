/*
 * Loads a PDF issue for reading and opens the viewer activity once its cover is ready. start()
 * runs initServices, which reads the page descriptor (plist) on a background thread, or requests
 * it over the network, then posts to the main handler to call loadPages. loadPages fills
 * pagesByIndex, builds thumbnail entries, and starts the page download task. Each page missing a
 * thumbnail is queued on the render handler, which draws a background JPEG and a smaller
 * thumbnail. The main thread, the thumbnail runner and the render handler share pagesByIndex,
 * thumbnails, loadedCount and pagesReady; openViewerWhenPagesReady and firePendingCallback hold
 * the viewer launch until the thumbnail pass ends.
 */
package melnevex.lib.ookbeeme.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;
import com.melnevex.buffet.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ui.touch.BookController;
import melnevex.lib.AppContext;
import melnevex.lib.AppUtils2;
import melnevex.lib.DownloadQueue;
import melnevex.lib.IssueDownloader;
import melnevex.lib.PdfIssueLoader;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.loader.DownloadTask;
import melnevex.lib.loader.ListChange;
import melnevex.lib.loader.LoadListener;
import melnevex.lib.loader.RequestCallback;
import melnevex.lib.loader.RequestTask;
import melnevex.lib.loader.Result;
import melnevex.lib.loader.Session;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.network.DisplayUtils;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.CachedPageListLoader;
import melnevex.lib.ookbeeme.service.PListInfoSpiceRequest;
import melnevex.lib.ookbeeme.service.PageLoadTask;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.task.DecodePdfRunner;
import melnevex.lib.ui.ObViewerMainView;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.custom.PDF;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.ItemStatus;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.storage.StorageUtils;

/**
 * Class for reading a PDF issue.
 *
 */
public class PdfIssueReader extends IssueDownloader implements Serializable, DownloadListener, BookController
{
    /**
     * Name of the subdirectory, next to each page file, that backgroundFile uses for rendered page
     * images.
     */
    public static final String BG_DIR = "bg";
    /**
     * Name of the subdirectory, next to each page file, that thumbnailFile uses for scaled-down
     * page images.
     */
    public static final String THUMBNAIL_DIR = "thumbnail";
    public static final String IS_GENERATE = "isGenerate";
    public static final String GEN_FILE_PATH = "gen_filePath";
    public static final String JSON_ISSUE = "json_issue";


    /**
     * Passed to the start calls of the plist request and the page download task.
     */
    protected Context context;
    public PListInfoSpiceRequest issueService;
    protected ItemStatus progressListener;
    protected FormatSource issue;
    protected DownloadCallback viewListener;
    /**
     * Set only after startActivityForResult succeeds; resume reopens the viewer only when it is
     * true, and createNext copies it.
     */
    protected boolean hasStartedViewer;
    /**
     * Stops openViewer from launching twice; only resume clears it, so a launch that throws also
     * leaves it set.
     */
    protected boolean viewerLaunching;
    protected SpiceManager spiceManager;
    protected Handler mainHandler;
    protected Handler renderHandler;
    /**
     * Set by stop2 and checked by every callback, so results that arrive after stopping are
     * dropped.
     */
    protected boolean stopped2;
    /**
     * The thumbnail-building runner; resetState and the first network batch clear its isCallBack
     * flag.
     */
    protected DecodePdfRunner loadTask;
    protected RequestCallback<PListInfo> plistObserver;
    /**
     * Viewer launch parked by openViewerWhenPagesReady until addThumbnails has finished.
     */
    protected PdfIssueLoader.OnReadyListener pendingCallback;
    /**
     * The page download task; it is created only on the non-cached path of loadPages, and
     * getCurrentPage and getTotalPageCount read it.
     */
    public PageLoadTask pdfService;

    public PListInfo plist;

    /**
     * Render runners keyed by source page index; a runner removes its own entry when it ends, and
     * cancelRenders walks the rest.
     */
    public Map<Integer, DecodePdfRunner> pendingRenders = new HashMap<>();
    protected Activity activity;
    /**
     * Pages keyed by source page index, so a later page with the same index replaces the earlier
     * one.
     */
    public Map<Integer, PageInfo> pagesByIndex = new HashMap<>();
    protected boolean loadFlag;
    /**
     * List of objects for drawing the thumbnails
     */
    public List<ThumbnailInfo> thumbnails = new ArrayList<>();
    private CachedPageListLoader pageLoader;
    private RequestTask<PListInfo> plistRequest;
    // for download status
    public boolean coverDownloaded = false;
    protected boolean useLocalPdf;


    /**
     * Filled by getSortedPages on its first call while empty; later calls return the same list
     * without re-reading pagesByIndex.
     */
    protected List<PageInfo> sortedPages = new ArrayList<>();
    protected boolean pagesReady = false;


    /**
     * Reacts only to interactive loading; once the state is LoadInteractive,
     * pageLoadCallback.onProgress no longer moves it back to LoadPage.
     */
    protected DownloadTask.DownloadProgressListener loadListener = new DownloadTask.DownloadProgressListener() {
        @Override
        public void onItemDone(boolean success) {

        }

        @Override
        public void onInteractiveLoading() {
            setState(LoadState.LoadInteractive);
        }
    };
    public boolean loadingPages = false;
    /**
     * Counts pages that already had a thumbnail plus every finished render, failed ones included;
     * hasMorePages and getPageCount read it.
     */
    protected int loadedCount;


    public PdfIssueReader() {
    }

    public PdfIssueReader(Context context, FormatSource issue, SpiceManager spiceManager,
                          DownloadCallback viewListener, boolean useLocalPdf) {
        this.context = context;
        this.issue = issue;
        this.spiceManager = spiceManager;
        this.viewListener = viewListener;
        this.useLocalPdf = useLocalPdf;
    }


    /**
     * False until loadPages creates pdfService, then it mirrors whether that task is still
     * requesting.
     */
    @Override
    public boolean isRenderReady() {
        if (pdfService == null) {
            return false;
        } else {
            return pdfService.isRequesting();
        }
    }

    /**
     * Listener for callback on loading pages
     */
    private LoadListener<List<PageInfo>> pageLoadCallback = new LoadListener<List<PageInfo>>() {
        @Override
        public void onBegin() {

        }

        // The state becomes Finished before the stopped2 check, and loadingPages is cleared even
        // for a stopped reader.
        @Override
        public void onResult(Result<List<PageInfo>> result) {
            setState(LoadState.Finished);
            loadingPages = false;

            if (stopped2) return;

            if (result.isSuccess()) {
                // Finished with no errors.
                if (progressListener != null) {
                    progressListener.onFinished();

                }
                if (viewListener != null) {

                    viewListener.onDownloaded(issue, FileFormat.PDF);
                    // notifyFinished runs only when a viewListener is attached, although the
                    // download flag on the issue is set either way.
                    notifyFinished();
                }
                issue.setIsDownloadedContent(true);
            } else {
                // Load failed: queue the issue for another download attempt.
                setState(LoadState.Failed);
                // The retry is queued only when StorageUtils allows a download, and this reader is
                // the item's listener so its callbacks see the retry.
                if (StorageUtils.canDownload(activity)) {
                    DownloadQueue.getInstance().addItem(new DownloadItem(getIssue().getIssueCode(),

                            getIssue().getContentType(),
                            PdfIssueReader.this, FileFormat.PDF));
                }



            }

        }

        @Override
        public void onProgress(double progress) {
            if (stopped2) return;

            if (getState() != LoadState.LoadInteractive) {
                setState(LoadState.LoadPage);
            }
            // Progress is truncated to an int before it is stored as the current content size.
            issue.setCurrentContentSize((int) progress);

            if (progressListener != null) {
                progressListener.onProgress(progress);
            }
        }

        @Override
        public void onItemChanged(List<PageInfo> data, ListChange.ChangeType changeType) {
            // If loadTask already exists, the cached path of loadPages has done the thumbnail
            // pass, so only its isCallBack flag is cleared; otherwise the new pages get their
            // thumbnails on a new thread.
            if (changeType == ListChange.ChangeType.Add) {   // First batch
                addPages(data);
                if (loadTask != null) {
                    loadTask.isCallBack = false;
                } else {
                    loadTask = new DecodePdfRunner() {
                        @Override
                        public void run() {
                            addThumbnails(data);

                            firePendingCallback();
                        }
                    };
                    new Thread(loadTask).start();
                }
                // When the cover background is already on disk, no cover render will ask to open
                // the viewer, so the launch is requested here and parked until pagesReady.
                if (hasFirstPageBackground()) {
                    openViewerWhenPagesReady();
                }
            } else if (changeType == ListChange.ChangeType.Update) {
                // Update batches skip the thumbnail pass and go straight to rendering; an empty
                // batch is ignored.
                if (data.size() > 0) {
                    addPages(data);

                    for (PageInfo page : data) {
                        queueRender(page);
                    }
                }
            }
        }

        @Override
        public void onRange(int fromIndex, int toIndex) {
        }
    };



    /**
     * One-shot flag: when a stored direction is right-to-left it returns true and rewrites the
     * setting to false, so the next launch returns false unless the preference is set again.
     */
    protected boolean takeRtlFlag() {
        boolean b = false;
        if (AppPrefs.hasReadingDirection(null, issue.getIssueCode())) {
            if (AppPrefs.isRightToLeft(null, issue.getIssueCode())) {
                AppPrefs.setRightToLeft(null, issue.getIssueCode(), false);
                b = true;
            }
        }
        return b;
    }

    @Override
    public boolean isStopped2() {
        return stopped2;
    }

    @Override
    public boolean hasMorePages() {
        // For example, 12 mapped pages with 9 loaded gives true.
        return loadedCount < pagesByIndex.size();
    }

    @Override
    public void setProgressListener(ItemStatus progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public int getPageCount() {
        // Returns loaded pages, not mapped pages; for 12 mapped and 9 loaded it returns 9.
        return loadedCount;
    }

    @Override
    public Map<Integer, PageInfo> getPageInfoMap() {
        return pagesByIndex;
    }

    /**
     * pagesByIndex is left intact here; stop2 clears it before this call, and pagesReady returns
     * to false so a later launch request is parked again.
     */
    private void resetState() {
        if (loadTask != null) {
            loadTask.isCallBack = false;
        }
        thumbnails.clear();

        loadedCount = 0;
        loadTask = null;
        pagesReady = false;
    }
    /**
     * Pages are keyed by getSourcePageIndex, so a repeated index overwrites the earlier entry.
     */
    protected void addPages(List<PageInfo> pages) {
        for (PageInfo page : pages) {
            pagesByIndex.put(page.getSourcePageIndex(), page);
        }
    }
    private void startLoading() {
        loadPages(false);
    }

    /**
     * isCached is true only when called from stop(); it skips the network task, and the viewer
     * then opens only from the thumbnail runner below. If stop2 has run, stopped2 stays true and
     * nothing is loaded.
     */
    protected void loadPages(final boolean isCached) {
        if (stopped2) return;

        setState(LoadState.LoadPage);
        // A fresh loader on each call; stop2 releases it only if it exists, which tells stop2
        // whether loading ever began.
        pageLoader = new CachedPageListLoader(issue, issueService, spiceManager);
        final ValueHolder<List<PageInfo>> cached = pageLoader.getSource();
        List<PageInfo> pageInfos = cached.getValue();
        // Pages already held locally are mapped at once, before any network result arrives.
        if (pageInfos.size() > 0) {
            addPages(pageInfos);

            System.out.println("loadpage cahce listPage size "+pageInfos.size());

            loadTask = new DecodePdfRunner() {
                @Override
                public void run() {
                    addThumbnails(pageInfos);
                    // Opening from here happens only on the cache-only path started by stop(), or
                    // for a cover render that was parked while the thumbnails were built.
                    if (isCached && hasFirstPageBackground() && !stopped2) {
                            openViewer();
                    }
                    firePendingCallback();
                }
            };
            // Runs on the calling thread, not on a new thread, so pagesReady is already true
            // before the download task below starts.
            loadTask.run();
        }

        // The network task is built from the same cached holder, so it continues from the pages
        // already known.
        if (!isCached) {
            pdfService = (PageLoadTask) pageLoader.createTask(cached);
            pdfService.onDeprecatedUpdate(viewListener);
            pdfService.setListener(pageLoadCallback);
            pdfService.setProgressListener(loadListener);

            pdfService.setQueueCallback(new DownloadQueue.DownloadCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete() {
                    // Completion of the whole queue marks the PDF as downloaded in preferences
                    // before viewListener is told.
                    AppPrefs.setDownloaded(activity, issue.getIssueCode(), FileFormat.PDF, true);
                    if (viewListener != null) {
                        viewListener.onDownloaded(issue, FileFormat.PDF);
                    }
                }

                @Override
                public void onFailed() {


                }
            });
            // Routes cover download progress to this reader's onProgress and onTotal.
            pdfService.setDownloadListener(PdfIssueReader.this);

            pdfService.start(context);
        }
    }




    /**
     * Opens the viewer once addThumbnails has set pagesReady; before that the launch is parked in
     * pendingCallback, which the thumbnail runner fires through firePendingCallback. The lock keeps
     * the check and the park from racing the runner.
     */
    protected synchronized void openViewerWhenPagesReady() {
        if (pagesReady) {
            openViewer();
        } else {
            pendingCallback = new PdfIssueLoader.OnReadyListener() {
                @Override
                public void onReady() {
                    openViewer();
                }
            };
        }
    }

    /**
     * The callback is read under the lock but run outside it, so openViewer never holds the
     * monitor; pendingCallback is not cleared, and viewerLaunching blocks a second launch.
     */
    protected void firePendingCallback() {
        PdfIssueLoader.OnReadyListener callback;
        synchronized (this) {
            callback = pendingCallback;
        }
        if (callback != null) {
            callback.onReady();
        }
    }

    public void openViewer() {
        // All three checks must pass: not stopped, still active, and no launch already in
        // progress.
        if (!stopped2 && isActive() && !viewerLaunching) {
            viewerLaunching = true;
            // Frees decoded images held by the image loader before the viewer starts.
            ImageLoader.getInstance().clearMemoryCache();

            Intent i = new Intent(activity, ObViewerMainView.class);

            i.putExtra("buffet", false);
            i.putExtra("isForceRTL", takeRtlFlag());

            try {
                // Request codes differ for sample and full issues.
                if(issue.isSample()){
                    activity.startActivityForResult(i, 68);
                }else {
                    activity.startActivityForResult(i, 91);
                }
                // Reached only when startActivityForResult did not throw; on an exception this
                // flag and presenter.onOpened are skipped.
                hasStartedViewer = true;

                if (presenter != null) {
                    presenter.onOpened(issue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * Dialog for download completion
     */
    private void showDownloadComplete(MagazineIssueInfo magazineInfo) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.Complete);
        // Issue type 0 puts the issue name in the title; other types show only the magazine name.
        // Either title replaces the one set just above.
        if (issue.getMagazineIssueType() == 0) {
            alertDialog.setTitle(magazineInfo.getMagazineName() + " issue: " +
                    magazineInfo.getIssueName() + " " +
                    activity.getString(R.string.DownloadSuccessfull));
        } else {
            alertDialog.setTitle(magazineInfo.getMagazineName() + " " +
                    activity.getString(R.string.DownloadSuccessfull));
        }
        alertDialog.setPositiveButton(R.string.View,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openViewer();
                    }
                })
                .setNegativeButton(R.string.ButtonClose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        alertDialog.create().show();
    }
    /**
     * Generate a list of ThumbnailInfo objects from a list of PageInfo objects.
     * Pages whose thumbnails are not cached yet are queued for rendering.
     *
     * @param pages Pages for which to draw placeholders.
     */
    protected void addThumbnails(List<PageInfo> pages) {
        // Every thumbnail path is built under the issue's PDF format directory.
        File dir = BookFileUtils.getBookFormatDir(issue,FileFormat.PDF);


        for (PageInfo p : pages) {
            int key = p.getSourcePageIndex();
            String titleName = "";
            // With no plist the title stays empty; with a plist, a page with no name gets its
            // index in brackets, so page 5 becomes "(5)".
            if (plist != null) {
                PageFullInfo pageFullInfo = plist.getPage(key);
                titleName = null;
                if (pageFullInfo != null) {
                    titleName = pageFullInfo.getPageName();
                }
                if (titleName == null) {
                    titleName = "(" + key + ")";
                }
            }

            // The entry's path is named page_<index>.ob, while the existence check below uses
            // thumbnailFile, which keeps the page file's own name.
            ThumbnailInfo pdfThumb = new ThumbnailInfo(key, dir.getPath() + "/thumbnail/page_"+key+".ob", p, titleName);
            thumbnails.add(pdfThumb);

            String filePath = p.getFilePath();
            // A page without a file path still gets an entry but is neither rendered nor counted.
            if (filePath != null) {
                File pdfFile = new File(filePath);
                File thumb = PdfIssueReader.thumbnailFile(pdfFile);
                if (!thumb.exists()) {
                    queueRender(p);

                } else {
                    // The cover already has a thumbnail, so it is marked as downloaded here
                    // instead of by a render runner.
                    if (key == 0) {
                        coverDownloaded = true;
                        issue.setIsDownloadedCover(true);
                        if (viewListener != null) {
                            viewListener.refresh();
                        }
                    }
                    loadedCount++;
                }
            }
        }
        // Set once every page has its thumbnail entry, so a cover rendered before that is parked
        // in pendingCallback.
        pagesReady = true;
    }



    /**
     * Queue the specified page for rendering.
     *
     * @param page Page to render.
     */
    public void queueRender(final PageInfo page) {
        // Renders are queued only while the reader is active, except for the cover, which is
        // always queued so the viewer can open.
        if (isActive() || page.getSourcePageIndex() == 0) {
            try {
                // A missing plist or page entry throws NullPointerException, which is caught below
                // so that no runner is queued for the page.
                PageFullInfo pageFullInfo = getPlist().getPage(page.getSourcePageIndex());
                final int[] inset = pageFullInfo.getInset();

                DecodePdfRunner runner = new DecodePdfRunner() {
                    // Set inside run, so it holds the index of the page being rendered.
                    private int pageIndex;

                    @Override
                    public void run() {
                        pageIndex = page.getSourcePageIndex();
                        // The result is ignored, so a failed render still clears its pending entry
                        // and raises loadedCount.
                        if (renderPage(page, inset)) {
                        }
                        pendingRenders.remove(pageIndex);
                        loadedCount++;
                        if (progressListener != null) {
                            progressListener.onPageRendered(page, loadedCount);
                        }
                        if (pageIndex == 0) {
                            coverDownloaded = true;
                            issue.setIsDownloadedCover(true);
                            if (viewListener != null) {
                                viewListener.refresh();
                            }
                            // A finished cover render requests the viewer, which waits in
                            // pendingCallback if the thumbnail pass is still running.
                            openViewerWhenPagesReady();
                        }
                    }
                };
                // Stored before posting so cancelRenders can find the runner and remove it from
                // the queue.
                pendingRenders.put(page.getSourcePageIndex(), runner);

                renderHandler.post(runner);
            }catch (NullPointerException e){
                 e.printStackTrace();
            }


        }
    }

    /**
     * Render the specified page.
     *
     * @param page Page to render.
     * @param inset Inset boundaries of the page in PDF coordinates.
     */
    private boolean renderPage(PageInfo page, int[] inset) {
        // Returns false for a page with no file path and for any exception while copying, opening
        // or drawing.
        boolean result = false;
        String filePath = page.getFilePath();
        if (filePath == null) {
            return result;
        }
        File pdfFile = new File(page.getFilePath());
        try {
            File cachedFile = AppUtils2.copyToCache(pdfFile, activity, false);
            // The PDF opens from a copy in the cache, and that copy is deleted right after
            // opening; the original file still names the output files.
            PDF pdf = new PDF(activity, cachedFile, 2);
            cachedFile.delete();
            if (renderBackground(pdfFile, pdf, inset)) {
                result = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return  result;
    }


    /**
     * Render the PDF page as a background image, save it and save its thumbnail.
     *
     * @param pdfFile Input file.
     * @param pdf PDF data.
     * @param inset Inset boundaries of the page in PDF coordinates.
     * @return <code>true</code> on success, <code>false</code> on failure.
     * @throws OutOfMemoryError
     */
    private boolean renderBackground(File pdfFile, PDF pdf, int[] inset) throws OutOfMemoryError {
        // If a background already exists the method returns true without drawing, and no thumbnail
        // is written.
        boolean result_save = true;

        File outFile = backgroundFile(pdfFile);

        if (!outFile.exists()) {
            PDF.PdfSize pageSize = new PDF.PdfSize(pdf.getPDFWidth(), pdf.getPDFHeight());
            // Indexes 0 and 2 of the inset are taken from the width, and 1 and 3 from the height;
            // for example, a 600-wide page with insets of 20 and 20 becomes 560.
            pageSize.width = pageSize.width - inset[0] - inset[2];
            pageSize.height = pageSize.height - inset[1] - inset[3];

            boolean widerThanTall = AppUtils2.isAspectWider(pageSize.width, pageSize.height, StorageManager.portraitWidth, StorageManager.portraitHeight);
            int[] outbounds = AppUtils2.calcScaledSize(pageSize.width, pageSize.height, StorageManager.portraitWidth,StorageManager.portraitHeight, widerThanTall);

            float viewScale;
            if (widerThanTall) {
                // StorageManager.portraitWidth bounds the width and StorageManager.portraitHeight bounds
                // the height, matching calcScaledSize. If concurrency were 1120 and the trimmed
                // width 560, viewScale would be 2.0.
                viewScale = (float) StorageManager.portraitWidth / pageSize.width;
            } else {
                // Height-bound case: if portraitHeight were 1600 and the trimmed height 800,
                // viewScale is 2.0, and a full PDF height of 840 is drawn 1680 tall, shifted up by
                // inset[1]*2 so the trimmed area fills the bitmap.
                viewScale = (float) StorageManager.portraitHeight / pageSize.height;
            }

            pageSize.width = outbounds[0];
            pageSize.height = outbounds[1];


            // The bitmap has the trimmed, scaled size, so the whole page is drawn larger and
            // offset by the scaled insets.
            Bitmap mainBitmap = Bitmap.createBitmap(pageSize.width, pageSize.height, Bitmap.Config.ARGB_8888);

            // Filled with white first so that transparent areas of the page come out white in the
            // JPEG.
            mainBitmap.eraseColor(Color.WHITE);
            try{



                pdf.drawPdfToPage(mainBitmap,


                        inset,   // inset
                        (int)( pdf.getPDFWidth()*viewScale),
                        (int)( pdf.getPDFHeight()*viewScale),
                        (int)(inset[0]*viewScale),
                        (int)(inset[1]*viewScale),

                        pageSize.width - (int)(inset[2]*viewScale),
                        pageSize.height - (int)(inset[3]*viewScale),
                        null, new RectF(0,0, pageSize.width, pageSize.height));
            }catch (Exception e){
                // A page that fails to draw saves no blank background and counts as not rendered.
                return false;
            }


            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Downscale the resulting image.
            int[] scaledBounds = AppUtils2.calcScaledSize(mainBitmap.getWidth(), mainBitmap.getHeight(), StorageManager.portraitWidth, StorageManager.portraitHeight, widerThanTall);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(mainBitmap, scaledBounds[0], scaledBounds[1], true);


            // Saved as a quality-50 JPEG; the result comes only from the atomic write, and the
            // thumbnail is saved whether or not that write worked.
            if (scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes)) {
                result_save = AppUtils2.writeFileAtomic(outFile, bytes.toByteArray(),false);
                saveThumbnail(pdfFile, scaledBitmap, widerThanTall);

                if (mainBitmap != scaledBitmap) {
                    mainBitmap.recycle();
                }
            }else{
                if (mainBitmap != scaledBitmap) {
                    mainBitmap.recycle();
                }
                result_save =false;
            }
        }

        return result_save;
    }


    /**
     * Scale the rendered page to thumbnail size and save the result.
     *
     * @param pdfFile Input file.
     * @param original Rendered page bitmap.
     * @param widerThanTall Whether the page is scaled to fit its width.
     */
    private static void saveThumbnail(File pdfFile, Bitmap original, boolean widerThanTall) {
        File outFile = thumbnailFile(pdfFile);
        if (!outFile.exists()) {

            // Bounded by the icon size and the large size from DisplayUtils, using the same fit
            // rule as the background.
            int [] outbounds = AppUtils2.calcScaledSize(original.getWidth(), original.getHeight(), DisplayUtils.getIconSize(), DisplayUtils.getLargeSize(), widerThanTall);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Bitmap bitmap = Bitmap.createScaledBitmap(original, outbounds[0], outbounds[1], true);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 65, bytes)) {
                // Quality 65; the result of the write is ignored, so a failed save shows up only
                // as a missing file, and the next pass renders the page again.
                AppUtils2.writeFileAtomic(outFile, bytes.toByteArray(), false);
            }
        }
    }


  /**
   * Creates the thumbnail directory as a side effect; mkdir makes one level only, so the page
   * file's parent must already exist.
   */
  public static File thumbnailFile(File file) {
        File dir = new File(file.getParent(), THUMBNAIL_DIR);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return new File(dir, file.getName());
    }

    /**
     * Same rule as thumbnailFile, with the bg subdirectory.
     */
    public static File backgroundFile(File file) {


        File dir = new File(file.getParent(), BG_DIR);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return new File(dir.getPath(), file.getName());
    }

    /**
     * True only when the page at index 0 is mapped, has a file path and already has a background;
     * the check creates the bg directory if it is missing.
     */
    private boolean hasFirstPageBackground() {
        PageInfo firstPage = pagesByIndex.get(0);
        return firstPage != null && firstPage.getFilePath() != null &&
                backgroundFile(new File(firstPage.getFilePath())).exists();
    }
    @Override
    public void loadStatus() {
    }

    /**
     * Cover bytes are shown in whole kilobytes; 2500 bytes become 2.
     */
    @Override
    public void onProgress(int progress) {

        AppLog.Logger.log("LYu,", "cover Size" + (int) progress/1000  + " kb");
        issue.setCurrentCoverSize((int) progress/1000);
        setState(LoadState.LoadCover);
    }

    @Override
    public void onComplete() {
        // The end of the page download is reported by the queue callback set in startLoading.
    }

    /**
     * Same kilobyte rounding as onProgress; a total of 1999 bytes is stored as 1.
     */
    @Override
    public void onTotal(int totalsize) {

        AppLog.Logger.log("LYu,", "Maxcover Size" + (int) totalsize/1000  + " kb");
        issue.setMaxCoverSize((int) totalsize/1000);
    }

    @Override
    public FormatSource getIssue() {
        return this.issue;
    }

    @Override
    public PListInfo getPlist() {
        return plist;
    }

    @Override
    public List<ThumbnailInfo> getThumbnails() {
        return thumbnails;
    }

    /**
     * Built once while empty; the comparator never returns 0, which is sound because map keys
     * cannot repeat.
     */
    @Override
    public List<PageInfo> getSortedPages() {
        if (sortedPages.isEmpty()) {
            sortedPages.addAll(pagesByIndex.values());
            Comparator<PageInfo> c = new Comparator<PageInfo>() {
                @Override
                public int compare(PageInfo o1, PageInfo o2) {
                    return compareIndex(o1, o2);
                }

                public int compareIndex(PageInfo o1, PageInfo o2) {
                    return o1.getSourcePageIndex() > o2.getSourcePageIndex() ? 1:-1;
                }
            };
            Collections.sort(sortedPages, c);
        }
        return sortedPages;
    }

    @Override
    public void stop2() {
        // stopped2 is set before any cancel, so callbacks already posted to the main handler
        // return early.
        setState(LoadState.Stopped);
        stopped2 = true;
        if (spiceManager.getPendingRequestCount() > 0) {
            spiceManager.cancelAllRequests();
        }
        // The callback is detached before the request is cancelled, so no plist result can start
        // loading afterwards.
        if (issueService != null && plistRequest != null && plistObserver != null) {
            plistRequest.setCallback((RequestCallback)null);
            plistRequest.cancel();
        }
        if (pdfService != null) {
            try {
                pdfService.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // pageLoader exists only if loadPages ran, so clearing the map and renders is skipped when
        // loading never began.
        if (pageLoader != null) {
            pageLoader.release();
            pagesByIndex.clear();
            cancelRenders();
            resetState();
        }
        loadingPages = false;
        coverDownloaded = false;
    }

    /**
     * Queued runners are removed from the render handler; a runner already running is not
     * interrupted and finishes its page.
     */
    private void cancelRenders() {
        for (DecodePdfRunner r : pendingRenders.values()) {
            r.isCallBack = false;
            renderHandler.removeCallbacks(r);
        }
    }

    /**
     * Acts only after a viewer was started; clearing viewerLaunching and reactivating lets
     * openViewer launch again.
     */
    @Override
    public void resume() {
        if (hasStartedViewer) {
            if (viewListener != null) {
                viewListener.refresh();
            }
            viewerLaunching = false;
            setActive(true);
            openViewer();
        }
    }

    @Override
    public int getCurrentPage() {
        // Pages done plus one; with 3 done it reports page 4.
        return pdfService.getWidgetDone() + 1;
    }

    @Override
    public int getTotalPageCount() {
        return pdfService.getWidgetTotal();
    }




    @Override
    public void start() {

        // One-shot: loading is never reset here, so a second call on the same object throws;
        // createNext builds a fresh reader instead.
        if (loading) {

            throw new IllegalStateException("Don't start this object many time time");
        }
        loading = true;

        setState(LoadState.Prepare);
        initServices();
    }

    private void initServices() {


        setState(IssueDownloader.LoadState.CheckStore);


        // Handlers and the activity come from AppContext; renderHandler must be set before any
        // queueRender call.
        mainHandler = AppContext.getInstance().getMainHandler();
        activity = AppContext.getInstance().getActivity();

        renderHandler = AppContext.getInstance().getRenderHandler();
        if (issue.getKind() == 1) {
            Crashlytics.setString("Read_Book", issue.getDisplayTitleReader());
        } else {
            Crashlytics.setString("Read_Magazine", issue.getDisplayTitleReader());
        }
        issueService = new PListInfoSpiceRequest(issue,
                issue.getMagazineIssueType(),
                Session.getInstance().getUser().getUserId(),
                spiceManager);

        // loadPList reads from storage and blocks, so it runs on its own thread, and the rest
        // continues on the main handler.
        new Thread(new DecodePdfRunner() {
            @Override
            public void run() {
                plist = issueService.loadPList();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stopped2) return;

                        setState(LoadState.LoadPlist);

                        // The local copy is used only when both the parsed plist and its file are
                        // present; otherwise the plist is requested again.
                        if (plist != null && issueService.getPListFile() != null) {
                            startLoading();
                        } else {
                            plistRequest = issueService.createPListTask();
                            plistObserver = new RequestCallback<PListInfo>() {
                                @Override
                                public void onBegin() {

                                }

                                @Override
                                public void onResult(Result<PListInfo> data) {
                                    if (data.isSuccess()) {
                                        plist = data.getData();
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The issue JSON is saved under the user's PDF
                                                // format directory before loading starts, on the
                                                // main thread.
                                                File dir =BookFileUtils.getFormatDir(FileFormat.PDF,issue.getIssueCode(),UserManager.getInstance().getSession().getUser().getUserName());
                                                File statusFile = new File(dir, "information_issue.ob");
                                                // Write to file
                                                AppUtils2.writeFileAtomicMaybeEncrypted(statusFile, issue.parseToJson().toString().getBytes(), false, false);
                                                startLoading();
                                            }
                                        });
                                    } else {
                                        // On failure only a dialog is shown; the state stays
                                        // LoadPlist and loading never starts.
                                        DialogHelper.showActionDialog(activity, false, "Plist load fail!", data.getMessage(), "Done", null, true, true, null, null);
                                    }
                                }
                            };
                            plistRequest.setCallback(plistObserver);
                            plistRequest.start(context);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean isLocalOnly() {
        // Each call also pushes the flag to viewListener.
        if (viewListener != null) {
            viewListener.setLocalOnly(useLocalPdf);
        }
        return useLocalPdf;
    }

    @Override
    public FileFormat getCode() {
        return FileFormat.PDF;
    }

    @Override
    public IssueDownloader createNext()
    {
        // The new reader shares this reader's pagesByIndex map object, keeps the active flag,
        // viewer flag and presenter, and starts with all other state fresh.
        PdfIssueReader reader = new PdfIssueReader(context, issue, spiceManager, viewListener, useLocalPdf);
        reader.hasStartedViewer = hasStartedViewer;
        reader.setActive(this.isActive());
        reader.pagesByIndex = this.pagesByIndex;
        reader.presenter=this.presenter;
        return reader;
    }


    @Override
    public void stop() {
        // After super.stop, the handlers, activity and plist service are fetched again, so this
        // path works even if start never ran.
        super.stop();
        mainHandler = AppContext.getInstance().getMainHandler();
        activity = AppContext.getInstance().getActivity();

        renderHandler = AppContext.getInstance().getRenderHandler();

        issueService = new PListInfoSpiceRequest(issue,
                issue.getMagazineIssueType(),
                Session.getInstance().getUser().getUserId(),
                spiceManager);
        // The plist is read synchronously on the calling thread; when it exists, pages load from
        // cache only, with no network task.
        plist = issueService.loadPList();
        if (plist != null ) {
            loadPages(true);
        }else{
            DialogHelper.showActionDialog(activity, false, activity.getResources().getString(R.string.Sorry),activity.getResources().getString(R.string.ReaderOfflineOpenFail) , activity.getResources().getString(R.string.OK), null, true, true, null, null);

        }
    }


}

/*
 * Loads a PDF issue for the reader and feeds its pages, thumbnails and progress to the viewer. The
 * page list (plist) comes from a local cache or, when missing, from a network request; the issue's
 * JSON is then written beside the PDF content and pages are either taken from local data or
 * delivered by a render/download task through downloadCallback. Pages are kept in pageInfoMap by
 * source index, buildThumbnails runs on its own thread to make ThumbnailInfo entries, and
 * renderPageWithCallback posts runners to the main handler that write a JPEG background image and
 * thumbnail next to each PDF file. The viewer activity opens once the cover's background image
 * exists and thumbnails are built, with pendingStartCallback bridging whichever finishes second.
 * readerStopped, set by stop2, is checked by runners and callbacks so work stops acting after a
 * stop.
 */
package melnevex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.loader.DownloadTask;
import melnevex.lib.loader.ListChange;
import melnevex.lib.loader.LoadListener;
import AppLog.Logger;
import melnevex.lib.loader.PListCache;
import melnevex.lib.loader.PageListLoader;
import melnevex.lib.loader.PageListLoader2;
import melnevex.lib.loader.RequestCallback;
import melnevex.lib.loader.RequestTask;
import melnevex.lib.loader.Result;
import melnevex.lib.loader.SamplePageListLoader;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.task.DecodePdfRunner;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.network.DisplayUtils;
import melnevex.lib.ui.ObViewerMainView;
import melnevex.lib.ui.touch.BookController;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.ui.reader.PageRenderCallback;
import melnevex.lib.ui.touch.PrepareListener;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.ui.touch.model.ItemStatus;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.chooser.DialogHelper2;
import melnevex.lib.ui.custom.PDF;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.storage.StorageManager;
import melnevex.lib.v3.storage.StorageUtils;

/**
 * Acts as the BookController the viewer reads pages through and as the DownloadListener that
 * reports cover progress; state, the loading flag, active and paused flags and presenter come from
 * IssueDownloader.
 */
public class PdfIssueLoader extends IssueDownloader implements Serializable, DownloadListener, BookController {
    /**
     * Replaced with AppContext's current activity in start() and stop(), so the constructor
     * argument is only used until then.
     */
    private Activity activity;
    private String sourceKey;
    private FormatSource issue;
    /**
     * Created in onStorageReady or stop(); it supplies the plist and is handed to the page list
     * loaders built in loadPages.
     */
    private PListCache plistLoader;
    private DownloadCallback viewerCallback;
    private PListInfo plist;
    /**
     * Built only by loadPages(false); stays null for a local-only open, which keeps isRenderReady
     * false and the page counts at zero.
     */
    private PageListLoader renderTask;
    private RequestTask<PListInfo> plistTask;
    private RequestCallback<PListInfo> plistCallback;
    /**
     * Each dialog is created once and reused; later failures dismiss it and show it again.
     */
    private Dialog plistErrorDialog, noNetworkDialog;

    /**
     * Counts pages whose thumbnail file already existed plus each render runner that finished
     * while not stopped; reset to 0 by resetState.
     */
    private int renderedCount;
    private ItemStatus viewListener;

    private Handler mainHandler;
    private Handler backgroundHandler;
    private boolean isRestarting;
    /**
     * Keyed by source page index, so a page stored again with the same index replaces the earlier
     * one; createNext shares this same map instance.
     */
    private Map<Integer, PageInfo> pageInfoMap = new HashMap<>();
    /**
     * Filled once on the first getSortedPages call that finds it empty.
     */
    private List<PageInfo> sortedPages = new ArrayList<>();
    private List<ThumbnailInfo> thumbnails = new ArrayList<>();
    private boolean isReturningFromViewer;
    /**
     * Render runners waiting on the main handler, keyed by page index, so clearThumbnailTasks can
     * drop them before they run.
     */
    public Map<Integer, DecodePdfRunner> thumbnailTasks = new HashMap<>();
    /**
     * Set at the end of buildThumbnails; decides whether a cached cover opens the viewer at once
     * or through pendingStartCallback.
     */
    private boolean thumbnailsReady = false;
    private PageListLoader2 pageSource;
    /**
     * Holds the deferred openViewer call; the thumbnail thread invokes it after buildThumbnails
     * finishes.
     */
    private OnReadyListener pendingStartCallback;

    public static final String BG_DIR_NAME = "bg";
    public static final String THUMBNAIL_DIR_NAME = "thumbnail";
    public static final String IS_GENERATE_KEY = "isGenerate";
    public static final String VIEWER_IMAGE_STORE_KEY = "viewerIamgeSotre";
    private double minProgress = 0, maxProgress = 100;
    public static final String READER_PREFERENCE_KEY = "reader_pdf_preference";
    public static final String INVERT_PREFERENCE_KEY = "invert_preference";
    public static final String IS_INVERT_KEY = "isInver";
    public static final String IS_SINGLE_PAGE_KEY = "isSinglePage";
    private boolean readerStopped, isDownloading;
    /**
     * The thread runner building thumbnails; while it is set, a later Add change does not start a
     * second build.
     */
    public DecodePdfRunner thumbnailTask;
    private boolean localOnly;

    private PdfIssueLoader() {
    }

    /**
     * Handlers stay null until start() or stop() fetches them from AppContext.
     */
    public PdfIssueLoader(String sourceKey, Activity activity, FormatSource issue, DownloadCallback viewerCallback, boolean localOnly) {
        this.sourceKey = sourceKey;
        this.activity = activity;
        this.issue = issue;
        this.viewerCallback = viewerCallback;
        this.localOnly = localOnly;
    }

    @Override
    public boolean isRenderReady() {
        // True only when a render task exists and reports it is requesting; getPageCount and
        // getRenderedPageCount return 0 otherwise.
        return renderTask == null ? false : renderTask.isRequesting();
    }

    @Override
    public boolean isStopped2() {
        return readerStopped;
    }

    @Override
    public void setViewListener(ItemStatus listener) {
        this.viewListener = listener;
    }

    @Override
    public boolean hasMorePages() {
        // For example, 10 stored pages with 7 rendered gives true; pages with no file path are
        // never counted, so they keep this true.
        return renderedCount < pageInfoMap.size();
    }

    @Override
    public int getRenderedCount() {
        return renderedCount;
    }

    @Override
    public List<PageInfo> getSortedPages() {
        // Because the list is built only when empty, pages added to pageInfoMap after the first
        // call do not appear in it.
        if (sortedPages.isEmpty()) {
            sortedPages.addAll(pageInfoMap.values());
            Comparator<PageInfo> comparator = new Comparator<PageInfo>() {
                @Override
                public int compare(PageInfo left, PageInfo right) {
                    // Orders pages by ascending source index, so indices 2, 0, 1 become 0, 1, 2.
                    return left.getSourcePageIndex() > right.getSourcePageIndex() ? 1 : -1;
                }
            };
            Collections.sort(sortedPages, comparator);
        }
        return sortedPages;
    }

    @Override
    public Map<Integer, PageInfo> getPageInfoMap() {
        return pageInfoMap;
    }

    @Override
    public void onHidden() {
    }

    /** The cover page's download progress (the page-list task's first page). */
    @Override
    public void onProgress(int progress) {
        if (!readerStopped) {
            setState(LoadState.LoadCover);
            // Integer division by 1000, so a progress of 45999 stores 45.
            issue.setCurrentCoverSize(progress / 1000);
        }
    }

    @Override
    public void onTotal(int total) {
        // Same division as onProgress, so a total of 120500 stores 120.
        issue.setMaxCoverSize(total / 1000);
    }

    /** The cover is marked downloaded when its page is rendered (renderPageWithCallback). */
    @Override
    public void onComplete() {
    }

    /**
     * Switches to LoadInteractive; downloadCallback.onProgress then leaves that state in place
     * instead of forcing LoadPage.
     */
    private DownloadTask.DownloadProgressListener downloadStateListener = new DownloadTask.DownloadProgressListener() {
        @Override
        public void onLoadingChanged(boolean isSample) {
        }

        @Override
        public void onInteractiveLoading() {
            setState(LoadState.LoadInteractive);
        }
    };

    /**
     * Listener attached to renderTask; it receives the final result, content progress and page
     * list changes.
     */
    private LoadListener<List<PageInfo>> downloadCallback = new LoadListener<List<PageInfo>>() {
        @Override
        public void onBegin() {
        }

        @Override
        public void onResult(Result<List<PageInfo>> result) {
            // Finished is set first, then replaced by Failed on an unsuccessful result.
            setState(LoadState.Finished);
            Logger.log("LYu.testDownload", "finish Download");
            isDownloading = false;
            // When the reader was stopped, only the render task is told to stop; no listener or
            // callback is notified.
            if (readerStopped || isStopped()) {
                renderTask.requestStop();
                return;
            }
            if (result.isSuccess()) {
                issue.setIsDownloadedContent(true);
                if (viewListener != null) {
                    viewListener.onComplete();
                }
                if (viewerCallback != null) {
                    viewerCallback.onDownloaded(issue, FileFormat.PDF);
                }
                notifyPrepared();
            } else {
                setState(LoadState.Failed);
                // On failure the issue is queued again as a PDF DownloadItem with this loader as
                // its listener, but only when StorageUtils.canDownload allows it.
                if (StorageUtils.canDownload(activity)) {
                    DownloadItem downloadItem = new DownloadItem(getIssue().getIssueCode(), getIssue().getContentType(), PdfIssueLoader.this, FileFormat.PDF);
                    DownloadQueue.getInstance().addToQueue(downloadItem, true);
                }
                Logger.log("LYu.testDownload", "download fail");
            }
        }

        @Override
        public void onProgress(double percent) {
            if (!readerStopped) {
                // LoadInteractive, set by downloadStateListener, is kept; any other state becomes
                // LoadPage.
                if (getState() != LoadState.LoadInteractive) {
                    setState(LoadState.LoadPage);
                }
                // Caps the value so this path never reports 100; for example 100 becomes 99.9,
                // which is stored as the int 99, and completion is left to onResult.
                if (percent >= 100) {
                    percent = 99.9;
                }
                issue.setCurrentContentSize((int) percent);
                if (viewListener != null) {
                    viewListener.onProgress(percent);
                }
            }
        }


        @Override
        public void onItemChanged(final List<PageInfo> pages, ListChange.ChangeType type) {
            Logger.log("LYu.request", "onItemComback");
            if (readerStopped) {
                Logger.log("LYu.request", "call reuqest Cancel");
                // Cancels the render task instead of storing pages once stop2 has run.
                renderTask.cancel();
            } else {
                if (type == ListChange.ChangeType.Add) {
                    storePages(pages);

                    System.out.println("actionADD listinfo size " + pages.size());

                    // A runner already exists, so only its isCallBack flag is cleared and no
                    // second thumbnail build starts.
                    if (thumbnailTask != null) {
                        thumbnailTask.isCallBack = false;
                    } else {
                        // Builds thumbnails off the calling thread, then runs any deferred open
                        // set while it worked.
                        thumbnailTask = new DecodePdfRunner() {
                            @Override
                            public void run() {
                                buildThumbnails(pages);
                                if (pendingStartCallback != null) {
                                    pendingStartCallback.onReady(); // trigger load when all thumbnail loaded
                                }
                            }
                        };
                        new Thread(thumbnailTask).start();
                    }
                    // The viewer opens only when the cover's background file exists; it opens now
                    // if thumbnails are built, otherwise after the thumbnail thread finishes.
                    if (hasCoverCached()) {
                        if (thumbnailsReady) {
                            openViewer();
                        } else {
                            pendingStartCallback = new OnReadyListener() {
                                @Override
                                public void onReady() {
                                    openViewer();
                                }
                            };
                        }
                    }
                } else if (type == ListChange.ChangeType.Update) {
                    // Updated pages are stored and rendered again; while inactive renderPage skips
                    // every page but the cover.
                    if (pages.size() > 0) {
                        storePages(pages);
                        for (PageInfo page : pages) {
                            renderPage(page);
                        }
                    }
                }
            }
        }

        @Override
        public void onRange(int start, int count) {
        }
    };


    public interface OnReadyListener {
        void onReady();
    }

    @Override
    public PListInfo getPlist() {
        return plist;
    }

    @Override
    public List<ThumbnailInfo> getThumbnails() {
        return thumbnails;
    }

    @Override
    public FormatSource getIssue() {
        return issue;
    }


    /**
     * readerStopped is set before any cancelling so that background runners and pending callbacks that
     * check it stop acting. Page data and thumbnail state are cleared only when a page source was
     * created.
     */
    @Override
    public void stop2() {
        // readerStopped is set right after the state so runners already queued see the stop before
        // any cancelling begins.
        Logger.log("Lyu.TestStop", "stopitname" + issue.getName() + " hashObject" + hashCode());
        setState(LoadState.Stopped);
        readerStopped = true;
        plistCallback = null;
        // Drops progress listeners registered on the issue so it no longer reports into this
        // loader.
        issue.clearProgressDownloadListener();
        if (plistLoader != null && plistTask != null) {
            if (plistCallback != null) {
                return;
            }
            plistTask.setCallback(null);
            plistTask.cancel();
        }
        if (renderTask != null) {
            // Errors while cancelling are printed and swallowed so the remaining cleanup still
            // runs.
            try {
                renderTask.cancel();
                renderTask.setCallback(null);
                renderTask.setListener(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // pageSource is set only by loadPages, which runs after start() or stop() fetched
        // mainHandler, so clearThumbnailTasks has a handler to remove callbacks from.
        if (pageSource != null) {
            pageSource.release();
            pageInfoMap.clear();
            clearThumbnailTasks();
            resetState();
        }
        isDownloading = false;
        isReturningFromViewer = false;
    }

    @Override
    public void resume() {
        // Acts only after openViewer set isReturningFromViewer; setActive(true) comes first
        // because openViewer does nothing while inactive.
        if (isReturningFromViewer) {
            if (viewerCallback != null) {
                viewerCallback.onReady();
            }
            isRestarting = false;
            setActive(true);
            openViewer();
        }
    }


    @Override
    public int getPageCount() {
        // The interactive done value plus one; for example 4 gives a count of 5.
        return isRenderReady() ? renderTask.getInteractiveDone() + 1 : 0;
    }

    @Override
    public int getRenderedPageCount() {
        return isRenderReady() ? renderTask.getInteractiveCount() : 0;
    }

    /**
     * Clears the isCallBack flag on the running thumbnail runner before dropping the reference,
     * then resets thumbnails, counts and the deferred open.
     */
    private void resetState() {
        if (thumbnailTask != null) {
            thumbnailTask.isCallBack = false;
        }
        thumbnails.clear();
        renderedCount = 0;
        pendingStartCallback = null;
        thumbnailTask = null;
        thumbnailsReady = false;
    }

    @Override
    public void start() {
        // loading also becomes true in stop(), so start() throws after either call; each loader
        // starts once and createNext builds a new one.
        if (loading) {
            throw new IllegalStateException("Don't start this object many time time");
        }
        loading = true;
        Logger.log("Lyu.TestStop", "Start Viewname" + issue.getName() + " hashObject" + hashCode());
        setState(LoadState.Prepare);
        // Handlers and the activity are refreshed from AppContext here because the constructor
        // does not set the handlers.
        backgroundHandler = AppContext.getInstance().getWorkerHandler();
        activity = AppContext.getInstance().getActivity();
        mainHandler = AppContext.getInstance().getMainHandler();
        StorageManager.getInstance().checkStorageAndOpen(getIssue(), new PrepareListener() {
            @Override
            public void onStorageLow() {
                // Low storage closes the viewer without loading anything.
                if (viewerCallback != null) {
                    viewerCallback.onClose();
                }
                StorageManager.logMessage(getIssue().getIssueCode());
            }

            @Override
            public void onStorageReady() {
                // A stop that arrives during the storage check prevents any plist work.
                if (!readerStopped) {
                    setState(LoadState.CheckStore);
                    plistLoader = new PListCache(issue, issue.getMagazineIssueType(), sourceKey);
                    // Reads the cached plist on a new thread, then continues on the worker
                    // handler.
                    DecodePdfRunner checkStoreRunnable = new DecodePdfRunner() {
                        @Override
                        public void run() {
                            final Handler handler = AppContext.getInstance().getWorkerHandler();
                            plist = plistLoader.loadPList();
                            // A stop during the cache read drops the rest of the flow.
                            if (!readerStopped) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        setState(LoadState.LoadPlist);
                                        // No cached plist: request it over the network when
                                        // available, otherwise show the no-network dialog and
                                        // close.
                                        if (plist == null) {
                                            if (melnevex.lib.network.StorageManager.isNetworkAvailable(activity, false)) {
                                                plistTask = plistLoader.createPListTask();
                                                plistCallback = new RequestCallback<PListInfo>() {
                                                    @Override
                                                    public void onBegin() {
                                                    }

                                                    @Override
                                                    public void onResult(Result<PListInfo> result) {
                                                        if (result.isSuccess()) {
                                                            plist = result.getData();
                                                            // The issue JSON is written on the worker handler
                                                            // before loading starts; a stop during the write
                                                            // skips startLoad.
                                                            backgroundHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    File file = new File(BookFileUtils.getFormatDir(FileFormat.PDF, issue.getIssueCode(), AppContext.getSession().getUser().getUserId()), "information_issue.ob");
                                                                    String json = issue.parseToJson().toString();
                                                                    AppUtils2.writeFileAtomicMaybeEncrypted(file, json.getBytes(), false, false);
                                                                    if (!readerStopped) {
                                                                        startLoad();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // A failed request shows the plist error dialog with
                                                            // the result's message, closes the viewer and resets
                                                            // AppContext.
                                                            if (plistErrorDialog == null && activity instanceof Activity) {
                                                                plistErrorDialog = DialogHelper.createActionDialog(activity, false, activity.getResources().getString(AppResources.StringIds.plist_error_title), result.getMessage(), activity.getResources().getString(AppResources.StringIds.plist_error_button), null, true, true, null, null, null);
                                                            } else {
                                                                DialogHelper2.dismiss(activity, plistErrorDialog);
                                                            }
                                                            DialogHelper2.show(activity, plistErrorDialog);
                                                            if (viewerCallback != null) {
                                                                viewerCallback.onClose();
                                                            }
                                                            AppContext.getInstance().reset();
                                                        }
                                                        // Cleared after every result, successful or not.
                                                        plistCallback = null;
                                                    }
                                                };
                                                plistTask.setCallback(plistCallback);
                                                plistTask.start(activity);
                                            } else {
                                                if (noNetworkDialog == null && activity instanceof Activity) {
                                                    noNetworkDialog = DialogHelper.createActionDialog(activity, false, activity.getResources().getString(AppResources.StringIds.notice_title), activity.getResources().getString(AppResources.StringIds.no_network_message), activity.getResources().getString(AppResources.StringIds.no_network_button), null, true, true, null, null, null);
                                                } else {
                                                    DialogHelper2.dismiss(activity, noNetworkDialog);
                                                }
                                                DialogHelper2.show(activity, noNetworkDialog);
                                                if (viewerCallback != null) {
                                                    viewerCallback.onClose();
                                                }
                                                AppContext.getInstance().reset();
                                            }
                                        } else {
                                            // Cached plist path: the same information_issue.ob
                                            // write as after a network result, then startLoad.
                                            File file = new File(BookFileUtils.getFormatDir(FileFormat.PDF, issue.getIssueCode(), AppContext.getSession().getUser().getUserId()), "information_issue.ob");
                                            String json = issue.parseToJson().toString();
                                            AppUtils2.writeFileAtomicMaybeEncrypted(file, json.getBytes(), false, false);
                                            if (!readerStopped) {
                                                startLoad();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    };
                    new Thread(checkStoreRunnable).start();
                }
            }

            @Override
            public void onStorageDenied() {
                // On denied storage the viewer is closed and every queued download is stopped.
                setState(LoadState.CheckStore);
                if (viewerCallback != null) {
                    viewerCallback.onClose();
                }
                DownloadQueue.getInstance().stopAll();
            }
        });

    }

    @Override
    public boolean isLocalOnly() {
        return localOnly;
    }

    /**
     * Opens from local data only: the plist comes from the cache and loadPages(true) starts no
     * download task. Setting loading here makes a later start() throw.
     */
    @Override
    public void stop() {
        super.stop();
        loading = true;

        // Same handler and activity setup as start(), done here because start() is not called on
        // this path.
        backgroundHandler = AppContext.getInstance().getWorkerHandler();
        activity = AppContext.getInstance().getActivity();
        mainHandler = AppContext.getInstance().getMainHandler();

        plistLoader = new PListCache(issue, issue.getMagazineIssueType(), sourceKey);
        AppContext.getInstance().getWorkerHandler();
        // The plist is read synchronously on the calling thread, unlike in start().
        plist = plistLoader.loadPList();

        if (plist != null) {
            // Local pages are stored and thumbnailed; with autoStart true no render task is
            // created.
            loadPages(true);
            if (viewerCallback != null) {
                viewerCallback.onReady();
            }
        } else {
            if (viewerCallback != null) {
                viewerCallback.onClose();
            }
            // No cached plist means the content is missing locally, so the viewer closes and a
            // content-missing dialog is shown.
            DialogHelper.showActionDialog(activity, false, activity.getResources().getString(AppResources.StringIds.notice_title), activity.getResources().getString(AppResources.StringIds.content_missing_message), activity.getResources().getString(AppResources.StringIds.content_missing_button), null, true, true, null, null);
        }
    }

    @Override
    public FileFormat getCode() {
        return FileFormat.PDF;
    }

    @Override
    public IssueDownloader createNext() {
        // The new loader copies the viewer-return flag, active and paused flags and presenter, and
        // shares pageInfoMap, so pages stored by either loader are seen by both.
        PdfIssueLoader loader = new PdfIssueLoader(sourceKey, activity, issue, viewerCallback, localOnly);
        loader.isReturningFromViewer = isReturningFromViewer;
        loader.setActive(isActive());
        loader.presenter = this.presenter;
        loader.pageInfoMap = this.pageInfoMap;
        loader.setPaused(isPaused());
        return loader;
    }

    private void startLoad() {
        loadPages(false);
    }

    /**
     * autoStart true is the local-only open from stop(): pages come from the source already held,
     * and the viewer may open directly after thumbnails are built.
     */
    private void loadPages(boolean autoStart) {
        if (!readerStopped) {
            setState(LoadState.LoadPage);
            if (issue != null) {
                // Sample issues use SamplePageListLoader; every other issue uses PageListLoader2,
                // both fed by the plist cache.
                if (issue.isSample()) {
                    pageSource = new SamplePageListLoader(plistLoader);
                } else {
                    pageSource = new PageListLoader2(plistLoader);
                }
                final ValueHolder<List<PageInfo>> pagesHolder = pageSource.getSource();
                final List<PageInfo> pages = pagesHolder.getValue();
                // Pages already available are stored and thumbnailed at once; later ones arrive
                // through downloadCallback.onItemChanged.
                if (pages.size() > 0) {
                    storePages(pages);
                    thumbnailTask = new DecodePdfRunner() {
                        @Override
                        public void run() {
                            buildThumbnails(pages);
                            // Opens the viewer only when the cover's background file exists and
                            // the loader is not stopped, then calls onClose on the viewer
                            // callback.
                            if (autoStart && hasCoverCached() && !readerStopped) {
                                openViewer();
                                if (viewerCallback != null) {
                                    viewerCallback.onClose();
                                }
                            } else if (pendingStartCallback != null) {
                                pendingStartCallback.onReady(); // trigger load when all thumbnail loaded
                            }
                        }
                    };
                    new Thread(thumbnailTask).start();
                }
                if (!autoStart) {
                    // The task is wired to this loader's download, request-state and page
                    // listeners before it starts.
                    renderTask = (PageListLoader) pageSource.createTask(pagesHolder);
                    renderTask.setListener(downloadCallback);
                    renderTask.setRequestListener(downloadStateListener);
                    renderTask.setPageListener(this);
                    renderTask.setCompleteListener(new DownloadQueue.DownloadCallback() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onProgress() {
                            // Records a per-issue PDF flag in AppPrefs and tells the viewer
                            // callback the issue is downloaded.
                            AppPrefs.setBooleanFlag(activity, issue.getIssueCode(), FileFormat.PDF, true);
                            if (viewerCallback != null) {
                                viewerCallback.onDownloaded(issue, FileFormat.PDF);
                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                    // Started with the application context rather than the activity.
                    renderTask.start(activity.getApplicationContext());
                }
            }
        }
    }


    private void storePages(List<PageInfo> pages) {
        for (PageInfo page : pages) {
            // Later pages with the same source index overwrite earlier ones.
            pageInfoMap.put(page.getSourcePageIndex(), page);
        }
    }

    private void clearThumbnailTasks() {
        for (DecodePdfRunner task : thumbnailTasks.values()) {
            // Runners still queued are removed from the main handler, so they never render; their
            // isCallBack flag is cleared as well.
            task.isCallBack = false;
            mainHandler.removeCallbacks(task);
        }
        thumbnailTasks.clear();
    }

    /**
     * Runs on the thumbnail thread and appends one ThumbnailInfo per page, so thumbnails grows
     * with each call until resetState clears it.
     */
    private void buildThumbnails(List<PageInfo> pages) {
        File destDir = ContentFiles.getIssueDirectory(issue.getIssueCode());
        for (PageInfo page : pages) {
            int index = page.getSourcePageIndex();
            // The stored path is the issue directory's thumbnail folder plus page_ and the index,
            // for example page_3.ob for index 3.
            String thumbPath = destDir.getPath() + "/" + THUMBNAIL_DIR_NAME + "/page_" + index + ".ob";
            // Falls back to the index in brackets followed by an asterisk, so index 3 shows "(3)*"
            // unless the plist has a page name.
            String pageName = "(" + index + ")*";
            if (plist != null && plist.getPage(index) != null && plist.getPage(index).getPageName() != null) {
                pageName = plist.getPage(index).getPageName();
            }
            ThumbnailInfo thumbnail = new ThumbnailInfo(index, thumbPath, page, pageName);
            thumbnails.add(thumbnail);
            String path = page.getFilePath();
            // Pages with no file path get a ThumbnailInfo but are neither rendered nor counted.
            if (path != null) {
                // Whether to render depends on the thumbnail file beside the PDF from
                // getThumbnailCacheFile, not on thumbPath.
                if (!getThumbnailCacheFile(new File(path)).exists()) {
                    renderPage(page);
                } else {
                    // A cover whose thumbnail already exists is marked downloaded without
                    // rendering and reported ready to the viewer.
                    if (index == 0) {
                        issue.setIsDownloadedCover(true);
                        if (viewerCallback != null) {
                            viewerCallback.onReady();
                        }
                    }
                    renderedCount += 1;
                }
            }
        }
        // Set once every page has its ThumbnailInfo, so a cover rendered before that waits for
        // pendingStartCallback.
        thumbnailsReady = true;
    }

    private void renderPage(PageInfo info) {
        renderPageWithCallback(info, null);
    }

    public void renderPageWithCallback(final PageInfo info, final PageRenderCallback callback) {
        // while inactive only the cover is rendered
        if (!isActive() && info.getSourcePageIndex() != 0) {
            return;
        }
        try {
            // A missing plist or plist page throws here; the catch below prints it and nothing is
            // posted.
            final int[] inset = plist.getPage(info.getSourcePageIndex()).getInset();
            final DecodePdfRunner lowqRunner = new DecodePdfRunner() {
                private int pageIndex;

                @Override
                public void run() {
                    pageIndex = info.getSourcePageIndex();
                    // Runs on the main handler; the boolean result is ignored, so a failed render
                    // still counts as rendered.
                    renderPdfPage(info, inset);
                    // After a stop the runner neither updates counts nor notifies anyone.
                    if (!readerStopped) {
                        thumbnailTasks.remove(pageIndex);
                        renderedCount += 1;
                        if (viewListener != null) {
                            viewListener.onPageRendered(info, renderedCount);
                        }
                        // The cover marks the issue's cover as downloaded and opens the viewer, or
                        // defers the open until thumbnails are built.
                        if (pageIndex == 0) {
                            issue.setIsDownloadedCover(true);
                            if (viewerCallback != null) {
                                viewerCallback.onReady();
                            }
                            if (thumbnailsReady) {
                                openViewer();
                            } else { // wait for thumbnails ready when cover cached
                                pendingStartCallback = new OnReadyListener() {
                                    @Override
                                    public void onReady() {
                                        openViewer();
                                    }

                                };
                            }
                        } else if (callback != null) {
                            callback.onPageRendered(info);
                        }
                    }
                }
            };
            if (!readerStopped) {
                // Registered before posting so clearThumbnailTasks can remove it while it still
                // waits in the queue.
                thumbnailTasks.put(info.getSourcePageIndex(), lowqRunner);
                mainHandler.post(lowqRunner);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns renderToCache's result, or false when the page has no file path or any step throws.
     */
    private boolean renderPdfPage(PageInfo info, int[] inset) {
        String path = info.getFilePath();
        if (path == null) return false;
        boolean ret = false;
        File target = new File(path);
        try {
            // The PDF is opened from a cache copy that is deleted right after the PDF object is
            // created; the background image is still keyed by the original file.
            File cacheFile = AppUtils2.copyToCache(target, activity, false);
            PDF pdf = new PDF(activity, cacheFile, 2);
            cacheFile.delete();
            boolean isError = renderToCache(target, pdf, inset);
            if (isError) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns true when the background file already exists; otherwise it returns the result of the
     * atomic write, or false when JPEG compression fails.
     */
    private boolean renderToCache(File target, PDF pdf, int[] inset) {
        File cacheFile = getBgCacheFile(target);
        boolean ret = true;
        if (!cacheFile.exists()) {
            PDF.PdfSize pdfSize = new PDF.PdfSize(pdf.getPDFWidth(), pdf.getPDFHeight());
            // Insets are used as left, top, right, bottom; for example a 600 by 800 page with
            // insets 10, 20, 10, 20 crops to 580 by 760.
            pdfSize.width = pdfSize.width - inset[0] - inset[2];
            pdfSize.height = pdfSize.height - inset[1] - inset[3];
            boolean wider = AppUtils2.isAspectWider(pdfSize.width, pdfSize.height, melnevex.lib.network.StorageManager.portraitWidth, melnevex.lib.network.StorageManager.portraitHeight);
            // Fits the cropped size to the portrait bounds, scaling along the side isAspectWider
            // picks.
            int[] size = AppUtils2.calcScaledSize(pdfSize.width, pdfSize.height, melnevex.lib.network.StorageManager.portraitWidth, melnevex.lib.network.StorageManager.portraitHeight, wider);
            // The scale factor follows the side chosen by isAspectWider: StorageManager.portraitWidth
            // over the cropped width, or StorageManager.portraitHeight over the cropped height. For a
            // 580-wide crop and concurrency 1160 the ratio is 2.0.
            float ratio = wider ? (float) melnevex.lib.network.StorageManager.portraitWidth / (float) pdfSize.width : (float) melnevex.lib.network.StorageManager.portraitHeight / (float) pdfSize.height;
            pdfSize.width = size[0];
            pdfSize.height = size[1];
            Bitmap pageBitmap = Bitmap.createBitmap(pdfSize.width, pdfSize.height, Bitmap.Config.ARGB_8888);
            // The full page size and each inset are scaled by ratio, and the right and bottom
            // limits are the bitmap size minus the scaled right and bottom insets.
            pdf.drawPdfToPage(pageBitmap, inset, (int) ((float) pdf.getPDFWidth() * ratio), (int) ((float) pdf.getPDFHeight() * ratio), (int) ((float) inset[0] * ratio), (int) ((float) inset[1] * ratio), pdfSize.width - (int) ((float) inset[2] * ratio), pdfSize.height - (int) ((float) inset[3] * ratio), null, null);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Background images use JPEG quality 50; the thumbnail is made from the same bitmap
            // before it is recycled.
            if (pageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, buffer)) {
                ret = AppUtils2.writeFileAtomic(cacheFile, buffer.toByteArray(), false);
                saveThumbnail(target, pageBitmap, wider);
                pageBitmap.recycle();
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Does nothing when the thumbnail exists; otherwise it scales the page bitmap within the icon
     * and large-size bounds using the same wider choice and writes JPEG quality 65, ignoring the
     * write result.
     */
    private void saveThumbnail(File target, Bitmap pageBitmap, boolean wider) {
        File thumbnail = getThumbnailCacheFile(target);
        if (!thumbnail.exists()) {
            int iconMax = DisplayUtils.getIconSize();
            int largeMax = DisplayUtils.getLargeSize();
            int[] size = AppUtils2.calcScaledSize(pageBitmap.getWidth(), pageBitmap.getHeight(), iconMax, largeMax, wider);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(pageBitmap, size[0], size[1], true);
            if (resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 65, buffer)) {
                AppUtils2.writeFileAtomic(thumbnail, buffer.toByteArray(), false);
            }
        }
    }

    /**
     * Creates the bg folder beside the target when missing, even when only checking for a file,
     * and keeps the target's name; for example a/p1.pdf maps to a/bg/p1.pdf.
     */
    public static File getBgCacheFile(File target) {
        File cacheDir = new File(target.getParent(), BG_DIR_NAME);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        String bgCacheDir = cacheDir.getPath();
        String targetName = target.getName();
        return new File(bgCacheDir, targetName);
    }

    /**
     * Same layout as getBgCacheFile with the thumbnail folder, so a/p1.pdf maps to
     * a/thumbnail/p1.pdf.
     */
    public static File getThumbnailCacheFile(File target) {
        File cacheDir = new File(target.getParent(), THUMBNAIL_DIR_NAME);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return new File(cacheDir, target.getName());
    }

    private void showConfirmDialog(final IssueInfo Info) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(AppResources.StringIds.confirm_title);
        // Magazine issue types 0 and 2 include the issue name in the message; other types show the
        // magazine name only.
        if (issue.getMagazineIssueType() == 0 || issue.getMagazineIssueType() == 2) {
            alertDialogBuilder.setMessage(Info.getMagazineName() + " issue: " + Info.getName() + " " + activity.getString(AppResources.StringIds.confirm_message));
        } else {
            alertDialogBuilder.setMessage(Info.getMagazineName() + " " + activity.getString(AppResources.StringIds.confirm_message));
        }
        alertDialogBuilder.setPositiveButton(AppResources.StringIds.confirm_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming opens the viewer, which still requires the loader to be active and
                // not stopped.
                openViewer();
            }
        }).setNegativeButton(AppResources.StringIds.confirm_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog confirmDialog = alertDialogBuilder.create();
        confirmDialog.show();
    }


    public void openViewer() {
        // Does nothing after a stop or while inactive.
        if (!readerStopped && isActive()) {
            if (presenter != null) {
                presenter.onOpened(PdfIssueLoader.this.issue);
            }
            // Lets resume() reopen the viewer when the activity returns.
            isReturningFromViewer = true;
            // Empties Universal Image Loader's memory cache before the viewer starts.
            ImageLoader.getInstance().clearMemoryCache();
            Intent intent = new Intent(activity, ObViewerMainView.class);
            intent.putExtra("buffet", false);
            intent.putExtra("tk", isPaused());
            isDownloading = false;
            if (issue.isSample()) {
                // Sample issues use request code 68 and full issues use 91, so the result handler
                // can tell them apart.
                activity.startActivityForResult(intent, 68);
            } else {
                activity.startActivityForResult(intent, 91);
            }
        }
    }

    private boolean hasCoverCached() {
        // The cover is the page with source index 0; true only when its background image exists
        // beside its file.
        PageInfo cover = pageInfoMap.get(0);
        return (cover != null && cover.getFilePath() != null && getBgCacheFile(new File(cover.getFilePath())).exists());
    }
}

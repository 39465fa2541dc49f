/*
 * Downloads, unpacks and opens one issue's EPUB, serving both as a download-queue task and as the
 * reader's book source. start() checks storage, then checkLocalEpub() uses the stored EpubInfo to
 * choose a path: download through an EpubLoader, extract a complete archive, or read the already
 * extracted book. Extraction unzips the outer archive, keeps the inner EPUB as book.ob and writes
 * each resource under the package's source folder. It then records the extracted and complete
 * flags in epInfo.ob. The successful paths end in onEpubReady(), which picks a reader activity and
 * launches it. stop() reopens a finished issue directly, and the closed flag set by
 * stopAllProcess() makes the loader result handler and onEpubReady() return early.
 */
package melnevex.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import net.lingala.zip4j.core.ZipFile;
import melnevex.lib.data.EpubInfo;
import melnevex.lib.data.EpubInfoPacker;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.task.DecodePdfRunner;
import melnevex.lib.AppContext;
import AppLog.Logger;
import melnevex.lib.loader.EpubInfoLoader;
import melnevex.lib.loader.EpubLoader;
import melnevex.lib.loader.LoadListener;
import melnevex.lib.loader.ListChange;
import melnevex.lib.loader.Result;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.media.MediaSegment;
import melnevex.lib.media.PackageInfo;
import melnevex.lib.media.SpineInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ui.DisneyActivity;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.EPUBUseListSpanActivity;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.touch.BookController;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.ui.touch.PrepareListener;
import melnevex.lib.ui.touch.ReaderHost;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.ui.touch.model.ItemStatus;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.StorageManager;
import melnevex.lib.v3.storage.StorageUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Task for a single FormatSource item. The Activity is used for dialogs, toasts and starting the
 * reader, and the DownloadCallback, which may be null, is told of success and failure.
 */
public class CoverTask extends IssueDownloader
    implements DownloadListener, ReaderHost, BookController
{
    /**
     * Blank, then Downloading, then Extracting, then Complete; stopAllProcess() resets the state to Blank.
     */
    public static enum LoadState {
        Blank, Downloading, Extracting, Complete;
    }

    /**
     * Name given to the inner book.epub after the outer archive is extracted; unpackBook() parses
     * it, copies it to book.ob and deletes it.
     */
    private static final String BOOK_OI_FILE = "bookoi.ob";
    /**
     * Marker file in the base dir, copied there by unzipAndRepack() from a META-INF entry. Its
     * presence sends isDisney() items to DisneyActivity.
     */
    private static final String FIX_LAYOUT_FILE = "fix_layout.ob";
    /**
     * Matched as a substring of META-INF entry names, not as a whole directory name.
     */
    private static final String IBOOK_DIR = "ibook";
    /**
     * Both open paths treat a missing file of this name in the source dir as a broken extraction
     * and delete the issue's directories.
     */
    private static final String PACKAGE_OPF_FILE = "package.opf";


    /**
     * Bound to the looper of the thread that constructs the task; extractEpub() posts the requeue
     * after a failed extraction through it.
     */
    private Handler uiHandler;
    /**
     * Set by stopAllProcess() and never cleared in this class, so a stopped task stays inert;
     * createNext() builds a fresh one.
     */
    private boolean closed;
    /**
     * Fetched from AppContext in start()'s onReady or in stop(). The extract and open runnables
     * are posted to it, so it must be set before checkLocalEpub() runs.
     */
    private Handler mainHandler;
    /**
     * True once a reader activity has been launched; resume() relaunches only then, and
     * createNext() copies it.
     */
    private boolean started;
    /**
     * Rebuilt for the item on each start() or stop(). It carries the EpubInfo and the directories
     * that every later step reads.
     */
    private EpubInfoPacker packer;
    private EpubLoader downloadTask;
    private DecodePdfRunner extractTask;
    private DecodePdfRunner openTask;
    /**
     * Last parsed book, or null when parsing failed; resume() hands it back to onEpubReady().
     */
    public Book book;
    private SpineInfo spineInfo;
    /**
     * Coarse phase of this class, kept alongside the superclass state that setState() changes.
     */
    public LoadState state = LoadState.Blank;
    /**
     * Media overlay segments keyed by SMIL resource href and filled by parseSmil(). Parsing the
     * same href again replaces its list rather than appending to it.
     */
    private Map<String, List<MediaSegment>> smilMap;
    /**
     * Starts empty and is replaced only when package.opf converts to JSON without error.
     */
    private PackageInfo packageInfo;

    private Activity activity;
    private FormatSource item;
    private DownloadCallback callbacks;

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the current thread's
     * looper.
     */
    public CoverTask(Activity activity, FormatSource item, DownloadCallback callbacks)
    {
        smilMap = new HashMap();
        packageInfo = new PackageInfo();
        uiHandler = new Handler();
        this.activity = activity;
        this.item = item;
        this.callbacks = callbacks;
    }

    @Override
    public FormatSource getIssue() {
        return item;
    }

    /**
     * This EPUB task keeps no page list, thumbnails or page map, so the page-based queries below
     * answer null, 0 or false.
     */
    @Override
    public PListInfo getPListInfo() {
        return null;
    }


    @Override
    public List<ThumbnailInfo> getThumbnails() {
        return null;
    }

    @Override
    public List<PageInfo> getPages() {
        return null;
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public Map<Integer, PageInfo> getPageMap() {
        return null;
    }

    @Override
    public boolean isPageMode() {
        return false;
    }

    @Override
    public boolean isDownloading() {
        // False when no download was set up, and again once its result has arrived, because
        // onResult clears downloadTask.
        return downloadTask == null ? false : downloadTask.isRequesting();
    }

    @Override
    public boolean isCancelled() {
        return closed;
    }

    @Override
    public void setItemStatus(ItemStatus status) {
    }

    @Override
    public void stopAllProcess() {
        // The superclass state becomes Stopped first. Setting closed then makes the posted work
        // and loader results that check it return, and any running download is cancelled and
        // dropped.
        setState(IssueDownloader.LoadState.Stopped);
        closed = true;
        if(downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        started = false;
        state = LoadState.Blank;
    }

    @Override
    public void resume() {
        // Relaunches the reader from the cached packer and book with silent set, so the queue is
        // not pushed forward. Before a first launch it does nothing.
        if(started)
            onEpubReady(packer, book, true);
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public int getTotalPages() {
        return 0;
    }

    @Override
    public void start() {
        // loading belongs to the superclass. A second start(), or a start() after stop() has set
        // it, throws.
        if(loading) {
            throw new IllegalStateException("Don't start this object many time time");
        }
        loading = true;

        setState(IssueDownloader.LoadState.Prepare);

        // Storage is checked before anything touches the disk. Failure is reported to the
        // callbacks, readiness continues into checkLocalEpub(), and cancellation restarts the
        // download queue.
        StorageManager.getInstance().checkStorageAndOpen(getIssue(), new PrepareListener() {

            @Override
            public void onError() {
                if(callbacks != null) {
                    callbacks.onFailed();
                }
                StorageManager.logMessage(CoverTask.this.getIssue().getIssueCode());
            }

            @Override
            public void onReady() {
                // A stop during the storage check leaves the task idle instead of starting work.
                if(closed) {
                    return;
                }
                setState(IssueDownloader.LoadState.CheckStore);
                mainHandler = AppContext.getInstance().getMainHandler();
                packer = new EpubInfoPacker(item);
                checkLocalEpub();
            }

            @Override
            public void onCancelled() {
                setState(IssueDownloader.LoadState.CheckStore);
                // Restarts every queued download before reporting failure for this item.
                DownloadQueue.getInstance().restartAll();
                if(callbacks != null) {
                    callbacks.onFailed();
                }
            }
        });
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Migrates a copy from the older obbooks location when the issue directory has no epub
     * subfolder but storage reports the issue available. The copy goes into
     * ContentFiles.getEpubDirectory() and happens only when that directory is smaller than the old
     * one. For example, 0 bytes against 12 MB copies, while equal sizes do not. The progress
     * dialog is shown and dismissed on the calling thread around this work, and any failure while
     * sizing or copying is ignored.
     */
    private void setListener(IssueInfo issue) {
        File extractDir = ContentFiles.getIssueDirectory(issue);
        File epubDir = new File(extractDir, "epub");
        if (!epubDir.exists() && StorageManager.getInstance()
                .isIssueAvailable(issue, (FileFormat) null)) {

            ProgressDialog dialog = ProgressDialog.show(activity, "",
                    activity.getResources().getString(AppResources.StringIds.loadingMessage));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            File destination = ContentFiles.getEpubDirectory(issue.getIssueCode());
            File ookbookEpubDir = new File(
                    melnevex.lib.network.StorageManager.getRootDir(),
                    "obbooks/epub/" + issue.getMagazineCode() + "/"
                            + issue.getIssueCode());
            try {
                long newSize = StorageManager.getInstance().getDirectorySize(destination);
                long oldSize = StorageManager.getInstance().getDirectorySize(ookbookEpubDir);

                if (newSize < oldSize) {
                    FileUtils.copyDirectory(ookbookEpubDir, destination);
                }
            } catch (Exception ex) {

            }
            dialog.dismiss();
        }
    }

    @Override
    public void stop() {
        // Opens an already downloaded issue rather than halting one. It sets loading so start()
        // can no longer run, rebuilds the packer, migrates legacy files, then posts the open work
        // to the main handler.
        super.stop();
        loading = true;

        mainHandler = AppContext.getInstance().getMainHandler();
        packer = new EpubInfoPacker(item);
        setListener(item);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Reads the stored EpubInfo for the issue; a null holder skips straight to the
                // error dialog below.
                ValueHolder<EpubInfo> holder = new EpubInfoLoader(packer.getMagazineIssueInfo())
                        .getSource();

                if (holder != null) {
                    EpubInfo info = holder.getValue();
                    packer.setEpubInfo(info);
                    // Only a complete download is opened here. An incomplete one falls through to
                    // the error dialog and is not resumed.
                    if (info.isComplete()) {
                        book = readEpubBook(packer);
                        File packageOPF = new File(packer.getSourceDir(),
                                PACKAGE_OPF_FILE);

                        // Without package.opf the extraction counts as broken. The format
                        // directory and package directory are removed, and the runnable returns
                        // without a dialog or callback.
                        if (!packageOPF.exists()) {
                            BookFileUtils.getFormatDirCreating(FileFormat.Epub, item.getIssueCode(), AppContext.getSession().getUserKey(), true).delete();

                            try {
                                FileUtils.deleteDirectory(packer.getDir());
                            } catch (Exception ce) {
                            }

                            return;
                        }

                        // The OPF XML is converted to JSON with org.json's XML class; on a
                        // conversion error the previous packageInfo is kept.
                        String xml = new String(AppUtils2.readFileBytes(packageOPF, true, false));
                        JSONObject packageJson;
                        try {
                            packageJson = XML.toJSONObject(xml);
                            packageInfo = new PackageInfo(packageJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Each resource whose href contains smil is parsed again into smilMap,
                        // replacing the lists that readEpubBook() already stored through
                        // assignPageTitles().
                        if (book != null) {
                            for (Resource each : book.getResources().getAll()) {
                                if (each.getHref().contains("smil")) {
                                    parseSmil(each, packer);
                                }
                            }
                        }

                        if (book == null) {
                            if (callbacks != null) {
                                callbacks.onFailed();
                            }

                            Toast.makeText(activity, "There was an error on this EPUB file. Contact support for more information", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Reader choice: EPUBActivity by default. For isDisney() items it is
                        // DisneyActivity when fix_layout.ob exists or the info is paginated,
                        // otherwise EPUBUseListSpanActivity. onEpubReady() makes the same choice.
                        File forceFix = new File(packer.getBaseDir(),
                                CoverTask.FIX_LAYOUT_FILE);
                        Intent intent = new Intent(activity, EPUBActivity.class);
                        if (item.isDisney()) {
                            if ((forceFix.exists()) || (info.isPaginate())) {
                                intent = new Intent(activity, DisneyActivity.class);
                            } else {
                                intent = new Intent(activity, EPUBUseListSpanActivity.class);
                            }
                        }
                        // targetFolder is the package dir the reader loads from; every launch in
                        // this class also passes isJuststart as true.
                        intent.putExtra("targetFolder",
                                packer.getDir().getPath());

                        intent.putExtra("isJuststart", true);

                        started = true;
                        activity.startActivity(intent);
                        // Called after a launch as well, so the callbacks still get onFailed()
                        // when the network is down even though the reader opened.
                        notifyNetworkError();
                        return;
                    }
                }
                // Reached when no EpubInfo is stored or when the stored one is not complete.
                notifyNetworkError();
                DialogHelper.showActionDialog(activity,
                        false,
                        activity.getResources()
                                .getString(AppResources.StringIds.errorTitle),
                        activity.getResources()
                                .getString(AppResources.StringIds.errorMessage),
                        activity.getResources()
                                .getString(AppResources.StringIds.errorButton),
                        null, true, true, null, null);
            }

        };

        mainHandler.post(task);

    }

    /**
     * Reports failure only when no network is available; with a network it does nothing.
     */
    private void notifyNetworkError() {

        if (!StorageUtils.isNetworkAvailable(activity)) {
            if (callbacks != null) {
                callbacks.onFailed();
            }

        }
    }


    @Override
    public void onComplete() {
    }

    @Override
    public void onProgress(int current) {
        // Byte counts are stored divided by 1000, so 2,345,678 becomes 2345. Content progress is
        // set to the cover percent, so both bars move together.
        item.setCurrentCoverSize(current / 1000);
        item.setCurrentContentSize(item.getCurrentCoverPercent());
    }

    @Override
    public void onTotal(int maxCount) {
        // Content progress is a percent, so its maximum is fixed at 100 to match onProgress().
        item.setMaxCoverSize(maxCount / 1000);
        item.setMaxContentSize(100);
    }

    @Override
    public FileFormat getCode() {
        return FileFormat.Epub;
    }


    @Override
    public IssueDownloader createNext() {
        // The copy carries started, the active flag and the listener. It does not carry the
        // packer, book, load state or closed flag, so it begins like a new task.
        CoverTask taskClone = new CoverTask(activity, item, callbacks);
        taskClone.started = this.started;
        taskClone.setActive(this.isActive());
        taskClone.listener = listener;
        return taskClone;
    }

    @Deprecated
    public boolean isBlank() {
        return state == LoadState.Blank;
    }

    /**
     * Chooses the next step from the stored EpubInfo. None or incomplete means download, complete
     * but not extracted means extract, and extracted means read book.ob and open it. Extracting
     * and opening are posted to mainHandler rather than run inline.
     */
    private void checkLocalEpub() {
        EpubInfoLoader instance = new EpubInfoLoader(packer.getMagazineIssueInfo());
        ValueHolder<EpubInfo> holder = instance.getSource();

        if (holder == null) {
            setupDownloadTask(instance);
        } else {
            EpubInfo info = holder.getValue();

            packer.setEpubInfo(info);
            if (!info.isComplete()) {
                setupDownloadTask(instance);
            } else {
                Logger.log("epub", "isExtracted = " + info.isExtracted());
                if (!info.isExtracted()) {
                    extractTask = new DecodePdfRunner() {

                        @Override
                        public void run() {
                            extractEpub(packer);
                        }
                    };
                    mainHandler.post(extractTask);
                } else {

                    openTask = new DecodePdfRunner() {

                        @Override
                        public void run() {
                            book = readEpubBook(packer);
                            File packageOPF = new File(packer.getSourceDir(), CoverTask.PACKAGE_OPF_FILE);

                            // This is the same cleanup as in stop(): a missing package.opf removes
                            // the format and package directories and never reaches onEpubReady().
                            if (!packageOPF.exists()) {
                                BookFileUtils.getFormatDirCreating(FileFormat.Epub, item.getIssueCode(), AppContext.getSession().getUserKey(), true).delete();

                                try {
                                    FileUtils.deleteDirectory(packer.getDir());
                                } catch (Exception ce) {
                                }
                            } else {
                                String xml = new String(AppUtils2.readFileBytes(packageOPF, true, false));
                                JSONObject packageJson;
                                try {
                                    packageJson = XML.toJSONObject(xml);
                                    packageInfo = new PackageInfo(packageJson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // silent is false, so after opening, the queue is asked to process
                                // its next item.
                                onEpubReady(packer, book, false);
                            }
                        }

                    };
                    mainHandler.post(openTask);
                }
            }
        }
    }

    /**
     * Turns the downloaded archive into book.ob. unzipAndRepack() leaves bookoi.ob in the base
     * dir, which is parsed once for the returned Book, then copied through
     * copyStreamMaybeEncrypted into book.ob. readEpubBook() later decrypts book.ob, so this copy
     * and that read must agree on format. Returns null on any failure, which sends extractEpub()
     * to its requeue path.
     */
    private Book unpackBook(EpubInfoPacker packer) {
        EpubInfo epubInfo = packer.getEpubInfo();
        File file = new File(epubInfo.getFilePath());
        boolean unzipped = unzipAndRepack(file, packer);

        if (unzipped) {
            File bookoi = new File(packer.getBaseDir(), "bookoi.ob");
            File bookU = new File(packer.getBaseDir(), "book.ob");
            FileInputStream inStream = null;
            FileInputStream copyInStream = null;
            FileOutputStream fileOutStream = null;
            try {
                inStream = new FileInputStream(bookoi);
                EpubReader reader = new EpubReader();
                Book book = reader.readEpub(inStream);
                copyInStream = new FileInputStream(bookoi);
                fileOutStream = new FileOutputStream(bookU);
                AppUtils2.copyStreamMaybeEncrypted(fileOutStream, copyInStream, null, true, false);
                // Deleted only after the copy succeeds; if an exception is thrown, bookoi.ob stays
                // on disk.
                bookoi.delete();
                return book;
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                IOUtils.closeQuietly(inStream);
                IOUtils.closeQuietly(copyInStream);
                IOUtils.closeQuietly(fileOutStream);
            }
        }

        return null;
    }

    /**
     * Parses book.ob through a CipherInputStream built from AppUtils2.newDecryptCipher(false),
     * then assigns page titles and SMIL segments. Any exception is printed and gives null.
     */
    private Book readEpubBook(EpubInfoPacker packer) {
        // Loading Epub from packer.
        EpubInfo info = packer.getEpubInfo();
        File epub = new File(info.getFilePath());
        File bookU = new File(packer.getBaseDir(), "book.ob"); // Read Encrypted Epub.
        FileInputStream inStream = null;
        javax.crypto.CipherInputStream epubInputStream = null;
        try {
            inStream = new FileInputStream(bookU);
            epubInputStream = new javax.crypto.CipherInputStream(inStream, AppUtils2.newDecryptCipher(false));
            EpubReader reader = new EpubReader();
            Book book = reader.readEpub(epubInputStream);
            assignPageTitles(book, packer);
            return book;
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            IOUtils.closeQuietly(epubInputStream);
            IOUtils.closeQuietly(inStream);
        }

        return null;
    }


    /**
     * Cuts at the last dot, so chapter1.xhtml gives chapter1; a name without a dot is returned
     * unchanged.
     */
    private String stripExtension(String input) {
        return input.contains(".") ? input.substring(0, input.lastIndexOf(".")) : input;
    }

    /**
     * Also parses every SMIL resource into smilMap, using the packer field rather than the
     * argument. For isDisney() items, each spine resource takes the title of the top-level TOC
     * entry with the same resource id. Otherwise it gets page N by its 1-based spine position. For
     * example, a three-page spine whose TOC names only the first page gets that name, then page 2
     * and page 3.
     */
    private void assignPageTitles(Book book, EpubInfoPacker packer) {
        for (Resource each : book.getResources().getAll()) {
            if (each.getHref().contains("smil")) {
                parseSmil(each, this.packer);
            }
        }
        if (item.isDisney()) {
            List<SpineReference> pages = book.getSpine().getSpineReferences();
            List<TOCReference> toc = book.getTableOfContents().getTocReferences();
            int offset = pages.size() - toc.size();
            int titleCount = 0;
            int count = 0;
            for (SpineReference page : pages) {
                titleCount += 1;
                String pageTitle = findTocTitle(page.getResourceId(), toc);
                if (pageTitle == null) {
                    pageTitle = "page " + titleCount;
                }
                page.getResource().setTitle(pageTitle);
                count += 1;
            }
        }
    }

    /**
     * Searches only the top-level TOC references, not their children, and returns the first title
     * whose resource id matches. Returns null for a null list or when nothing matches.
     */
    private String findTocTitle(String tocResId, List<TOCReference> toc) {
        if (toc != null) {
            for (TOCReference topic : toc) {
                if (topic.getResourceId() != null) {
                    if (topic.getResourceId().equals(tocResId)) {
                        return topic.getTitle();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Book getBook() {
        return book;
    }

    @Override
    public SpineInfo getSmilIndex() {
        return spineInfo;
    }

    @Override
    public Map<String, List<MediaSegment>> getMediaSegments() {
        return smilMap;
    }

    @Override
    public EpubInfoPacker getEpubPackage() {
        return packer;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * Last step of each successful load: sets Finished, notifies the callbacks and writes the
     * issue info JSON to information_issue.ob in the format dir. A task that is not active stops
     * there and, unless silent, asks the queue for more work. An active task stores the book and
     * launches the reader.
     */
    private void onEpubReady(EpubInfoPacker packer, Book book,
                             boolean silent) {
        // Set before the closed check, so even a stopped task ends in Finished.
        setState(IssueDownloader.LoadState.Finished);
        if (closed) {
            return;
        }
        if (callbacks != null) {
            callbacks.onComplete(getIssue(), FileFormat.Epub);
        }
        File dir = BookFileUtils.getFormatDir(
                FileFormat.Epub, packer.getMagazineIssueInfo().getIssueCode(),
                AppContext.getSession().getUserKey());
        File target = new File(dir, "information_issue.ob");
        AppUtils2.writeFileAtomicMaybeEncrypted(target, packer.getMagazineIssueInfo()
                        .parseToJson().toString().getBytes(),
                false, false);
        if (!isActive()) {
            if (!silent) {
                DownloadQueue.getInstance().requestProcess();
            }
            return;
        }
        if (closed) {
            return;
        }
        this.book = book;
        // A null book gets only a toast; started stays false, so resume() will not retry it.
        if (book == null) {

            Toast.makeText(activity, "There was an error on this EPUB file. Contact support for more information", Toast.LENGTH_SHORT).show();
        } else {
            File forceFix = new File(packer.getBaseDir(),
                    CoverTask.FIX_LAYOUT_FILE);
            Intent intent = new Intent(activity, EPUBActivity.class);
            if(item.isDisney()){
                if((forceFix.exists()) || (packer.getEpubInfo().isPaginate())){
                    intent = new Intent(activity, DisneyActivity.class);
                }else{
                    intent = new Intent(activity, EPUBUseListSpanActivity.class);
                }
            }
            intent.putExtra("targetFolder",
                    packer.getDir().getPath());
            intent.putExtra("isJuststart", true);

            // Checked again just before launch; the item is marked downloaded only after this last
            // check passes.
            if (closed) {
                return;
            }
            item.setIsDownloadedCover(true);
            item.setIsDownloadedContent(true);
            started = true;
            if (activity != null) {
                activity.startActivity(intent);
            }
            if (listener != null) {
                listener.onFinished();
            }
            // silent is true only when called from resume(), which must not push the queue
            // forward.
            if (!silent) {
                DownloadQueue.getInstance().requestProcess();
            }
        }
    }

    /**
     * Runs the extraction chain: unpackBook(), writeResources(), then OPF parsing, page titles and
     * metadata. On success the EpubInfo is marked extracted and complete, saved to epInfo.ob, and
     * the book is opened. A missing package.opf after writing deletes the issue's directories. Any
     * other failure removes book.ob and epInfo.ob and requeues the issue for a fresh download.
     */
    private void extractEpub(EpubInfoPacker packer) {
        state = LoadState.Extracting;
        setState(IssueDownloader.LoadState.Extract_EPUB);
        book = unpackBook(packer);
        if (book != null) {
            try {
                if (writeResources(packer, book)) {
                    File packageOPF = new File(this.packer.getSourceDir(),
                            CoverTask.PACKAGE_OPF_FILE);
                    if (packageOPF.exists()) {
                        String xml = new String(
                                AppUtils2.readFileBytes(packageOPF, true, false));
                        JSONObject packageJson;
                        try {
                            packageJson = XML.toJSONObject(xml);
                            packageInfo = new PackageInfo(packageJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        assignPageTitles(book, packer);
                        EpubInfo epubInfo = packer.getEpubInfo();
                        if (epubInfo != null) {
                            File bookZip = new File(packer.getBaseDir(),
                                    "book.zip");
                            bookZip.delete();

                            // Any OPF metadata property whose local name contains rendition:layout
                            // marks the EPUB paginated, whatever its value; that flag later
                            // selects the paginated reader.
                            boolean isJustify = false;
                            for (QName metaData : book.getMetadata()
                                    .getOtherProperties().keySet()) {
                                String property = metaData.getLocalPart();
                                if (property.contains("rendition:layout")) {
                                    isJustify = true;
                                }
                            }
                            if (isJustify) {
                                epubInfo.setPageginate();
                            }
                            // Both flags are written to epInfo.ob before opening, and
                            // checkLocalEpub() branches on exactly these flags.
                            epubInfo.extracted();
                            epubInfo.complete();
                            saveEpubInfo(packer);
                            onEpubReady(packer, book, false);
                        }
                        return;
                    } else {
                        BookFileUtils.getFormatDirCreating(FileFormat.Epub, item.getIssueCode(), AppContext.getSession().getUserKey(), true).delete();

                        try {
                            FileUtils.deleteDirectory(this.packer.getDir());
                        } catch (Exception ce) {
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached when unpacking, writing or a step above fails. book.ob and epInfo.ob are removed
        // before the issue is queued again on uiHandler's thread.
        File book0i = new File(packer.getBaseDir(), "book.ob");
        book0i.delete();
        File epInfo = new File(BookFileUtils.getFormatDir(FileFormat.Epub, packer.getMagazineIssueInfo().getIssueCode(), AppContext.getSession().getUserKey()), "epInfo.ob");
        epInfo.delete();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadItem epubItem = new DownloadItem(
                        CoverTask.this.getIssue().getIssueCode(),
                        CoverTask.this.getIssue().getContentType(),
                        CoverTask.this,FileFormat.Epub);
                DownloadQueue.getInstance().addToQueue(epubItem, true);
            }

        });
    }

    /**
     * Writes the EpubInfo JSON to epInfo.ob in the format dir; this is the file that
     * extractEpub()'s failure path deletes.
     */
    private void saveEpubInfo(EpubInfoPacker packer) {

        String json = packer.getEpubInfo().parseToJson().toString();
        File info = new File(
                BookFileUtils.getFormatDir(FileFormat.Epub, packer
                                .getMagazineIssueInfo().getIssueCode(),
                        AppContext.getSession().getUserKey()),
                "epInfo.ob");
        AppUtils2.writeFileAtomic(info, json.getBytes(), false);
    }

    /**
     * Extracts the downloaded archive into the base dir, setting a password only when zip4j
     * reports encryption; the password comes from decryptText over fields of the stored EpubInfo.
     * The archive must contain book.epub, which is unpacked into a temporary tcheck dir only to
     * inspect META-INF. The last listed entry whose name contains ibook is copied to
     * fix_layout.ob. tcheck is then removed and book.epub renamed to bookoi.ob. Any exception
     * returns false.
     */
    private boolean unzipAndRepack(File sourceFile,
                                   EpubInfoPacker packer) {
        boolean result = false;
        EpubInfo epubInfo = packer.getEpubInfo();

        String key = AppUtils2.decryptText(epubInfo.getPP(),
                epubInfo.getPS(), melnevex.lib.network.StorageManager.folderName);

        try {
            ZipFile zipFile = new ZipFile(sourceFile);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(key);

            }
            File baseDir = packer.getBaseDir();
            if (!baseDir.exists()) {
                baseDir.mkdir();
            }
            zipFile.extractAll(baseDir.getPath());
            File bookEpub = new File(baseDir, "book.epub");
            ZipFile zipEpub = new ZipFile(bookEpub);
            File extractDir = new File(bookEpub.getParentFile(), "tcheck");
            extractDir.mkdir();
            zipEpub.extractAll(extractDir.getPath());
            File metaDir = new File(extractDir, "META-INF");
            File fixLayoutFile = null;
            for (File meta : metaDir.listFiles()) {
                if (meta.getName().contains(CoverTask.IBOOK_DIR)) {
                    fixLayoutFile = meta;
                }
            }
            if (fixLayoutFile != null) {
                FileUtils.copyFile(fixLayoutFile, new File(baseDir,
                        CoverTask.FIX_LAYOUT_FILE));
            }
            FileUtils.deleteQuietly(extractDir);
            bookEpub.renameTo(new File(baseDir, CoverTask.BOOK_OI_FILE));

            return true;
        } catch (net.lingala.zip4j.exception.ZipException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts an EpubLoader created from the loader's current source. On success the resulting
     * EpubInfo goes into the packer and extraction is posted to mainHandler. On failure the
     * message is toasted, the state becomes Failed and the issue is queued again.
     */
    private void setupDownloadTask(EpubInfoLoader instance) {

        state = LoadState.Downloading;
        setState(IssueDownloader.LoadState.LoadPage);
        if (closed) {
            return;
        }
        this.downloadTask = (EpubLoader) instance.createTask(instance
                .getSource());

        this.downloadTask.setListener(new LoadListener<EpubInfo>() {

            @Override
            public void onRange(int start, int end) {

            }

            @Override
            public void onResult(Result<EpubInfo> result) {
                // Results that arrive after stopAllProcess() are dropped.
                if (closed) {
                    return;
                }
                if (result.isSuccess()) {
                    item.setIsDownloadedCover(true);
                    packer.setEpubInfo(result.getData());
                    extractTask = new DecodePdfRunner() {

                        @Override
                        public void run() {
                            extractEpub(packer);

                            // activity is declared as Activity, so this check only excludes null;
                            // onComplete() then runs on the UI thread after extraction ends.
                            if (activity instanceof Activity) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onComplete();
                                    }

                                });
                            }
                        }
                    };
                    mainHandler.post(extractTask);
                } else {
                    Toast.makeText(activity, result.getMessage(),
                            Toast.LENGTH_LONG).show();
                    setState(IssueDownloader.LoadState.Failed);
                    DownloadItem item = new DownloadItem(
                            getIssue().getIssueCode(), getIssue()
                            .getContentType(), CoverTask.this, FileFormat.Epub);
                    DownloadQueue.getInstance().addToQueue(item, true);
                }
                // Cleared after either branch, so isDownloading() reports false once a result has
                // arrived.
                downloadTask = null;
            }


            @Override
            public void onProgress(double percent) {
            }

            @Override
            public void onItemChanged(EpubInfo item, ListChange.ChangeType event) {
            }

            @Override
            public void onBegin() {
            }
        });

        this.downloadTask.setSource(this);
        this.downloadTask.setCompleteListener(new DownloadQueue.DownloadCallback() {

            @Override
            public void onStart() {
            }

            // Records that the Epub format of this issue finished downloading, before notifying
            // the caller (the EPUB loader reports its end through onProgress).
            @Override
            public void onProgress() {
                AppPrefs.setBooleanFlag(activity,
                        item.getIssueCode(), FileFormat.Epub, true);
                if (callbacks != null) {
                    callbacks.onComplete(item, FileFormat.Epub);
                }
            }

            @Override
            public void onFailed() {
            }
        });
        this.downloadTask.start(activity);
    }

    /**
     * Writes the OPF and every book resource under the package dir's source folder, updating the
     * item's content progress as it goes. Returns false at the first failed write, null href or
     * exception, and leaves the files already written in place. Returns true only after every
     * resource, when content is also marked downloaded.
     */
    private boolean writeResources(EpubInfoPacker packer,
                                   Book book) {
        boolean result = false;
        File dir = packer.getDir();
        if (!dir.exists()) {
            dir.mkdir();
        }
        File elemDir = new File(dir, "source");
        if (!elemDir.exists()) {
            elemDir.mkdir();
        }
        try {
            // The OPF is written first with the encryption flag false; a failed or throwing write
            // stops before any resource is written.
            if (!AppUtils2.writeFileAtomicMaybeEncrypted(new File(
                            elemDir, CoverTask.PACKAGE_OPF_FILE),
                            book.getOpfResource().getData(), false,
                            false)) {
                return false;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        int total = book.getResources().size();
        Collection<Resource> resources = book.getResources().getAll();
        List<TOCReference> elems = book.getTableOfContents()
                .getTocReferences();
        int limit = resources.size();
        item.setMaxContentSize(100);
        int index = 0;
        for (Resource res : resources) {

            String filePath = res.getHref();
            File f = new File(filePath);
            // Judged from the href alone: when it has no parent part, or that path does not exist
            // as given, the target's parent directories are created below.
            boolean needsParentDir = (f.getParentFile() != null && f
                    .getParentFile().exists()) ? false : true;

            try {
                if (filePath != null) {
                    boolean isEncrypted = false;
                    // HTML and HTM pages get their extension replaced with ob and are written with
                    // the encryption flag set. CSS only refreshes progress, and SMIL marks the
                    // EpubInfo as having media overlays; both are written as they are.
                    if (AppUtils.hasExtension(filePath, "html")
                            || AppUtils.hasExtension(filePath, "htm")) {
                        filePath = AppUtils.replaceExtension(filePath, "ob");
                        isEncrypted = true;
                    } else if (filePath.contains(".css")) {

                        item.setCurrentContentSize(
                                index * 100 / limit);
                    } else if (filePath.contains("smil")) {
                        packer.getEpubInfo().setMediaOverlay();
                    }

                    Uri fileUri = Uri.fromFile(elemDir).buildUpon()
                            .appendPath(filePath).build();
                    File resFile = new File(fileUri.getPath());
                    // A resource whose resolved path falls outside the source folder is skipped,
                    // without counting toward progress.
                    if (!isWithinDirectory(elemDir, resFile)) {
                        continue;
                    }
                    if (needsParentDir) {
                        resFile.getParentFile().mkdirs();
                    }
                    if (!AppUtils2.writeFileAtomicMaybeEncrypted(resFile, res.getData(), isEncrypted, false)) {
                        return result;
                    }

                } else {
                    return result;
                }
            } catch (Exception e) {
                System.out.println("error write file ");
                return result;
            }
            index += 1;
            // Integer percent of resources written, so the 10th of 40 gives 25. With no resources
            // the loop never runs, so limit is never used as a divisor.
            item.setCurrentContentSize(index * 100 / limit);
        }
        item.setIsDownloadedContent(true);

        result = true;
        return result;
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. Appending the
     * separator keeps a sibling such as source2 from counting as inside source, and source/../x.ob
     * resolves outside and returns false. An IOException from canonicalisation ends
     * writeResources() with false through its catch.
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator)
                ? basePath : basePath + File.separator);
    }

    /**
     * Reads the SMIL file written under source, converts it to JSON and turns each par element of
     * its body into a MediaSegment. org.json gives a single object for one par and an array for
     * several, hence the two branches. A failing clip discards the whole file, and an empty result
     * or JSON error leaves smilMap unchanged.
     */
    private void parseSmil(Resource resource, EpubInfoPacker packer) {
        File smilXML = new File(packer.getDir(), "source");
        File smilFile = new File(smilXML, resource.getHref());
        List<MediaSegment> parsedData = new ArrayList<MediaSegment>();
        MediaSegment segment;
        byte[] data = AppUtils2.readFileBytes(smilFile, true, false);
        String content = new String(data);

        try {
            JSONObject smil = XML.toJSONObject(content);
            JSONObject body = smil.getJSONObject("smil").getJSONObject("body");
            JSONObject objClip = body.optJSONObject("par");
            if (objClip == null) {
                JSONArray arrayClips = body.getJSONArray("par");
                for (int j = 0; j < arrayClips.length(); j++) {
                    segment = parseClip(arrayClips.getJSONObject(j));
                    parsedData.add(segment);
                }
            } else {
                segment = parseClip(objClip);
                parsedData.add(segment);
            }

            if (!parsedData.isEmpty()) {
                smilMap.put(resource.getHref(), parsedData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the id, the text src, and the audio src with clipBegin and clipEnd as raw strings.
     * optString gives empty strings for missing attributes, while a missing audio element throws.
     */
    private MediaSegment parseClip(JSONObject clip) throws JSONException {
        String id = clip.optString("id");
        String src = clip.optJSONObject("text").optString("src");
        JSONObject audioObj = clip.getJSONObject("audio");
        String start = audioObj.optString("clipBegin");
        String stop = audioObj.optString("clipEnd");
        String audio = audioObj.optString("src");
        return new MediaSegment(id, src, start, stop, audio);
    }
}

/*
 * Finds an EPUB issue in local storage, downloads its package info when it is missing or
 * incomplete, unpacks the protected archive into an encrypted book copy plus a per-resource source
 * tree, then reads the book and starts a reader activity. start() checks storage and calls
 * fetchEpubInfo, which branches to startDownload, extractEpub or a posted read task; these start()
 * paths end in finishOpen, which picks EPUBActivity, DisneyActivity or EPUBUseListSpanActivity.
 * stop() reopens an already complete issue directly, without the storage check or finishOpen.
 * Heavy steps run on the worker handler from AppContext, while book, packer, opfInfo, smilClips
 * and the cancelled flag are shared between those runnables and the UI callbacks.
 */
package melnevex.lib.ookbeeme.pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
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

import melnevex.lib.ui.touch.BookController;
import melnevex.lib.AppContext;
import melnevex.lib.AppUtils;
import melnevex.lib.AppUtils2;
import melnevex.lib.DownloadQueue;
import melnevex.lib.IssueDownloader;
import melnevex.lib.data.EpubInfo;
import melnevex.lib.data.EpubInfoPacker;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.loader.ListChange;
import melnevex.lib.loader.LoadListener;
import AppLog.Logger;
import melnevex.lib.loader.Result;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.media.MediaSegment;
import melnevex.lib.media.PackageInfo;
import melnevex.lib.media.SpineInfo;
import melnevex.lib.ookbeeme.service.EpubInfoLoader;
import melnevex.lib.ookbeeme.service.IssueDownloadTask;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.task.DecodePdfRunner;
import melnevex.lib.ui.DisneyActivity;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.EPUBUseListSpanActivity;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.ui.touch.PrepareListener;
import melnevex.lib.ui.touch.ReaderHost;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.ItemStatus;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.storage.StorageManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Opens, downloads and extracts an EPUB issue and launches the activity to read it.
 */
public class EpubOfflineLauncher extends IssueDownloader implements Serializable, DownloadListener, ReaderHost, BookController {

    /**
     * Name of the OPF copy that writeResources stores under the source directory; stop(), the read
     * task and extractEpub read it back to build opfInfo.
     */
    private static final String PACKAGE_OPF_FILE_NAME = "package.opf";
    /**
     * Name that unpackEpub gives the inner book.epub; loadUnpackedBook parses it, copies it into
     * book.ob and then deletes it.
     */
    private static final String BOOKOI_FILE_NAME = "bookoi.ob";
    /**
     * Marker file in the base directory, copied from a META-INF entry whose name contains
     * IBOOK_MARKER; when it exists, Disney issues open in DisneyActivity.
     */
    private static final String FIX_LAYOUT_FILE_NAME = "fix_layout.ob";
    protected String contentId;
    /**
     * Receives onClose, onCancel and onIssueChanged; every use is null-checked, so a launcher may
     * run without a listener.
     */
    protected DownloadCallback listener3;
    protected Activity activity;
    protected FormatSource issue;
    public Book book;
    /**
     * Coarse progress marker kept next to LoadState: startDownload sets Downloading, extractEpub
     * sets Extracting, and stopAllProcess resets it to Blank.
     */
    public EpubOfflineLauncher.State state2 = EpubOfflineLauncher.State.Blank;
    protected boolean launched;
    /**
     * SMIL media-overlay segments keyed by resource href and filled by parseSmil; an href is
     * stored only when it yields at least one par, and parsing it again replaces the earlier list.
     */
    private Map<String, List<MediaSegment>> smilClips = new HashMap<>();
    /**
     * Starts as an empty PackageInfo so getSmilIndex can answer before any OPF is parsed; it is
     * replaced once package.opf is read.
     */
    private PackageInfo opfInfo = new PackageInfo();
    /**
     * The running download task; it is set by startDownload and cleared by its result callback or
     * by stopAllProcess.
     */
    private IssueDownloadTask requester;
    /**
     * Set only by stopAllProcess and never cleared here; each launch step checks it before going
     * on.
     */
    private boolean cancelled;
    private DecodePdfRunner extractTask, loadTask;
    private Handler handler;
    private EpubInfoPacker packer;
    /**
     * Wall-clock start of the load in stop(), used only for the elapsed-time log lines.
     */
    private long startTime = 0;
    /**
     * Created with no arguments, so it posts to the looper of the thread that built the launcher;
     * extractEpub uses it to requeue a failed download.
     */
    private Handler uiHandler = new Handler();
    /**
     * Substring looked for in META-INF file names of the inner EPUB to decide that the book has a
     * fixed layout.
     */
    private static final String IBOOK_MARKER = "ibook";


    /**
     * Constructs a handler used to control loading process and launch Activity to read issue.
     *
     * @param activity The activity to use as a context for starting a view activity.
     * @param issue    the issue that this handle belong to.
     * @param listener an event listener
     */
    public EpubOfflineLauncher(Activity activity, FormatSource issue,
                               DownloadCallback listener) {

        // The constructor only stores references; nothing loads until start() or stop() is called.
        this.activity = activity;
        this.issue = issue;
        this.listener3 = listener;
    }

    protected void setContentId(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public FormatSource getIssue() {
        return this.issue;
    }

    /**
     * This launcher keeps no page list, so the page-oriented members of the host interfaces return
     * null, 0 or false.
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
        // Downloading is reported only while a requester exists and that requester still reports a
        // request in flight.
        return this.requester == null ? false : this.requester.isRequesting();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setItemStatus(ItemStatus status) {
    }

    /**
     * Cancels in-flight work: sets cancelled so that queued runnables skip their launch, cancels
     * and drops the requester, and clears launched so a later relaunch does nothing.
     */
    @Override
    public void stopAllProcess() {
        Logger.log("uuu.epub", "stopAllPrecress");
        setState(LoadState.Stopped);
        cancelled = true;
        if (this.requester != null) {
            Logger.log("uuu.epub", "mRequester before canceled");
            this.requester.cancel();
            Logger.log("uuu.epub", "mRequester canceled");
            this.requester = null;
        }
        launched = false;
        state2 = State.Blank;
    }

    @Override
    public void relaunch() {
        if (this.launched) {
            // Passing true tells finishOpen this is a reopen, so the queue is not asked to process
            // again, and in the inactive case the information file is not rewritten.
            this.finishOpen(packer, book, true);
        }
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

        // The loading flag comes from the superclass; stop() sets it as well, so calling start()
        // after stop() also throws.
        if (this.loading) {
            throw new IllegalStateException("Don't start this object many time time");
        } else {
            this.loading = true;
        }

        setState(LoadState.Prepare);
        // The storage check answers through exactly one of the three callbacks below: onDelete,
        // onTrue or onFalse.
        StorageManager.getInstance().checkStorageAndOpen(getIssue(), new PrepareListener() {

            @Override
            public void onDelete() {
                // When the stored issue has to be deleted, the UI is closed first and then the
                // issue's files are removed by issue code.
                if (EpubOfflineLauncher.this.listener3 != null) {
                    EpubOfflineLauncher.this.listener3.onClose();
                }
                // The getInstance() result is not used; removeIssue is called statically.
                StorageManager.getInstance();
                StorageManager.removeIssue(EpubOfflineLauncher.this.issue.getIssueCode());
            }

            @Override
            public void onTrue() {
                Logger.log("uuu.epub", "onTrue");
                if (!EpubOfflineLauncher.this.cancelled) {

                    Logger.log("uuu.epub", "isCancel = " + EpubOfflineLauncher.this.cancelled);

                    setState(LoadState.CheckStore);
                    // issue can open
                    EpubOfflineLauncher.this.handler = AppContext.getInstance().getWorkerHandler();
                    EpubOfflineLauncher.this.packer = new EpubInfoPacker(EpubOfflineLauncher.this.issue);

                    EpubOfflineLauncher.this.fetchEpubInfo();
                }
            }

            @Override
            public void onFalse() {
                Logger.log("uuu.epub", "onFalse");

                // can't open (reach storage limitation)
                setState(LoadState.CheckStore);
                // Storage is full: the queue is restarted and the UI closed, and no download or
                // extraction starts for this issue.
                DownloadQueue.getInstance().restartAll();
                if (EpubOfflineLauncher.this.listener3 != null) {
                    EpubOfflineLauncher.this.listener3.onClose();
                }
            }
        });

    }

    /**
     * @return state is cancelled from UI
     */
    @Override
    public boolean requestCancel() {
        // Only forwards onCancel(true) to the listener and always returns true; running work is
        // stopped separately through stopAllProcess.
        if (this.listener3 != null) {
            this.listener3.onCancel(true);
        }
        return true;
    }

    /**
     * Left empty; extraction after a download calls it on the UI thread once extractEpub returns.
     */
    @Override
    public void onComplete() {

    }

    @Override
    public void onProgress(int currentSize) {
        // The size is divided by 1000 with integer division, e.g. 2345678 becomes 2345. Content
        // progress is then set to the cover percent, so the content bar follows the download until
        // writeResources takes over.
        issue.setCurrentCoverSize(currentSize / 1000);
        issue.setCurrentContentSize(issue.getCurrentCoverPercent());
    }

    @Override
    public void onTotal(int maxSize) {
        // The maximum content size is fixed at 100, so content progress is a percentage here and
        // in writeResources.
        issue.setMaxCoverSize(maxSize / 1000);
        issue.setMaxContentSize(100);
    }

    @Override
    public FileFormat getCode() {
        return FileFormat.Epub;
    }

    @Override
    public IssueDownloader createNext() {

        // The successor keeps activity, issue, listener, launched, the active flag and presenter;
        // packer, book, opfInfo and cancelled start fresh.
        final EpubOfflineLauncher downloader = new EpubOfflineLauncher(activity, issue, this.listener3);
        downloader.launched = launched;
        downloader.setActive(isActive());
        downloader.presenter = this.presenter;

        return downloader;
    }

    /** A reader closing lets the launcher go; stop() here would open the book again. */
    @Override
    public void release() {
        super.stop();
    }

    @Override
    public void stop() {
        // Reopen path for an issue that is already complete on disk: a worker runnable loads the
        // EpubInfo, decrypts book.ob, parses package.opf and the SMIL files, and starts the reader
        // itself.
        super.stop();

        // Marks the object as loading so that a later start() throws instead of running a second
        // load.
        loading = true;
        handler = AppContext.getInstance().getWorkerHandler();
        packer = new EpubInfoPacker(this.issue);
        Runnable loadRunnable = new Runnable() {

            @Override
            public void run() {

                startTime = System.currentTimeMillis();

                // The EpubInfo is loaded synchronously on the worker thread; a null holder means
                // nothing is stored for this issue.
                EpubInfoLoader loader = new EpubInfoLoader(packer.getMagazineIssueInfo());
                ValueHolder<EpubInfo> holder = loader.getSource();

                // The cast binds before the division, so elapsed milliseconds are truncated to int
                // and then divided, e.g. 2500 ms logs 2.
                Logger.log("ice.tag", "snapshot time in sec" + (int) (System.currentTimeMillis() - startTime) / 1000);

                if (holder != null) {
                    EpubInfo epi = holder.getValue();
                    packer.setEpubInfo(epi);

                    // Only a complete EpubInfo opens here; an incomplete one falls through to the
                    // Open Fail dialog below.
                    if (epi.isComplete()) {

                        book = readBook(packer);
                        Logger.log("ice.tag", "initBook time in sec" + (int) (System.currentTimeMillis() - startTime) / 1000);

                        File epubOpfFile = new File(packer.getSourceDir(), PACKAGE_OPF_FILE_NAME);
                        // get opfInfo
                        if (!epubOpfFile.exists()) {
                            // Without package.opf the extracted tree cannot be used, so all of the
                            // issue's files for this user are deleted and the method returns with
                            // no dialog and no launch.
                            AppUtils2.deleteIssueFiles(FileFormat.Epub, issue.getIssueCode(), AppContext.getInstance().getSession().getUserKey());
                            return;
                        }
                        byte[] data = AppUtils2.readFileBytes(epubOpfFile, true, false);
                        String opfXml = new String(data);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = XML.toJSONObject(opfXml);
                            Logger.log("ice.tag", "XML.toJSONObject time in sec" + (int) (System.currentTimeMillis() - startTime) / 1000);
                            // If the XML cannot be converted, opfInfo keeps whatever value it
                            // already had.
                            opfInfo = new PackageInfo(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        if (book != null) {
                            // smilClips is keyed by href, so a resource parsed again here replaces
                            // the list made during readBook.
                            for (Resource resource : book.getResources().getAll()) {
                                String href = resource.getHref();
                                if (href.contains("smil")) {
                                    parseSmil(resource, packer);
                                }
                            }
                        }

                        Logger.log("ice.tag", "parseSmaill time in sec" + (int) (System.currentTimeMillis() - startTime) / 1000);


                        // A null book means readBook failed to decrypt or parse book.ob; the
                        // listener is closed and an error toast is shown instead of launching.
                        if (book == null) {
                            if (EpubOfflineLauncher.this.listener3 != null) {
                                EpubOfflineLauncher.this.listener3.onClose();
                            }
                            Toast.makeText(activity, "There was an error on this EPUB file. Contact support for more information", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Fixed layout?
                        File fixLayoutFile = new File(packer.getBaseDir(), FIX_LAYOUT_FILE_NAME);
                        // Fixed layout is decided only by whether the marker file exists, which
                        // unpackEpub writes.
                        boolean isFixedLayout = fixLayoutFile.exists();

                        Intent intent = new Intent(activity, EPUBActivity.class);

                        // Activity choice: non-Disney issues use EPUBActivity; Disney issues use
                        // DisneyActivity when the book is fixed-layout or paginated, and
                        // EPUBUseListSpanActivity otherwise.
                        if (issue.isDisney()) {
                            if (isFixedLayout || epi.isPaginate()) {
                                intent = new Intent(activity, DisneyActivity.class);
                            } else {
                                intent = new Intent(activity, EPUBUseListSpanActivity.class);
                            }
                        }

                        // The reader gets the unpacked package folder through targetFolder, along
                        // with the isJuststart flag.
                        intent.putExtra("targetFolder", packer.getDir().getPath());
                        intent.putExtra("isJuststart", true);

                        // The launch is skipped if stopAllProcess ran meanwhile; launched is set
                        // first so that relaunch can reopen later.
                        if (!cancelled) {
                            launched = true;
                            activity.startActivity(intent);
                        }
                        return;
                    }
                }

                // Reached when no EpubInfo is stored or the stored one is not complete.
                DialogHelper.showActionDialog(activity, false, "Open Fail", "This book not reedy to open offline mode", "Done", null, true, true, null, null);
            }
        };
        handler.post(loadRunnable);
    }

    @Deprecated
    public boolean isBlank() {
        // True until a download or extraction starts, and again after stopAllProcess.
        return this.state2 == EpubOfflineLauncher.State.Blank;
    }


    /**
     * Picks the next step from the stored EpubInfo: none or incomplete goes to startDownload;
     * complete but not extracted posts extractEpub; extracted posts a task that reads the book,
     * parses the OPF and calls finishOpen with false. If cancelled, nothing is started.
     */
    private void fetchEpubInfo() {

        EpubInfoLoader epubLoader = new EpubInfoLoader(packer.getMagazineIssueInfo());
        ValueHolder<EpubInfo> holder = epubLoader.getSource();

        if (!cancelled) {
            if (holder == null) {
                // EpubInfo is not yet downloaded
                startDownload(epubLoader);
                return;
            }
            // if download complete, extract to folder.
            // if not complete, re-download
            final EpubInfo epubInfo = holder.getValue();

            packer.setEpubInfo(epubInfo);

            if (!epubInfo.isComplete()) {
                startDownload(epubLoader);
            } else {
                // Downloaded & Unpack?
                Logger.log("epub", "isExtracted = " + epubInfo.isExtracted());

                if (!epubInfo.isExtracted()) {
                    // Unpack
                    extractTask = new DecodePdfRunner() {
                        @Override
                        public void run() {
                            extractEpub(packer);
                        }
                    };
                    handler.post(extractTask);
                } else {
                    // Read book
                    loadTask = new DecodePdfRunner() {
                        @Override
                        public void run() {
                            book = readBook(packer);

                            File epubOpfFile = new File(packer.getSourceDir(), PACKAGE_OPF_FILE_NAME);
                            // get opfInfo
                            if (!epubOpfFile.exists()) {
                                // A missing package.opf on this path resets opfInfo to empty and
                                // still opens the book, unlike stop(), which deletes the files.
                                opfInfo = new PackageInfo();
                            } else {
                                byte[] data = AppUtils2.readFileBytes(epubOpfFile, true, false);
                                String opfXml = new String(data);
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = XML.toJSONObject(opfXml);
                                    opfInfo = new PackageInfo(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // book may be null here; when the launcher is active, finishOpen then
                            // shows the error toast instead of launching.
                            finishOpen(packer, book, false);
                        }
                    };
                    handler.post(loadTask);
                }
            }
        }
    }

    /**
     * Streams book.ob through a CipherInputStream built from AppUtils2.newDecryptCipher into
     * epublib's EpubReader, then titles the spine through markDisneyTitles. Any exception gives
     * null, and both streams are closed in every case.
     */
    private Book readBook(EpubInfoPacker packer) {
        EpubInfo epubInfo = packer.getEpubInfo();
        File originalFile = new File(epubInfo.getFilePath());
        File encryptedFile = new File(packer.getBaseDir(), "book.ob");
        Book book = null;
        FileInputStream inputStream = null;
        javax.crypto.CipherInputStream decryptStream = null;

        try {
            inputStream = new FileInputStream(encryptedFile);
            decryptStream = new javax.crypto.CipherInputStream(inputStream, AppUtils2.newDecryptCipher(false));
            book = (new EpubReader()).readEpub(decryptStream);
            markDisneyTitles(book, packer);
        } catch (Exception e) {
            e.printStackTrace();
            book = null;
        } finally {
            IOUtils.closeQuietly(decryptStream);
            IOUtils.closeQuietly(inputStream);
        }

        return book;
    }

    /**
     * Unpacks the downloaded archive, parses the extracted bookoi.ob into a Book, then rewrites it
     * as book.ob through copyStreamMaybeEncrypted, the file readBook later decrypts. It returns
     * null when unpacking fails or any step throws.
     */
    private Book loadUnpackedBook(EpubInfoPacker packer) {
        EpubInfo epubInfo = packer.getEpubInfo();
        File originalFile = new File(epubInfo.getFilePath());
        boolean result = unpackEpub(originalFile, packer);

        if (result) {
            File originalFileEncrypted = new File(packer.getBaseDir(), "bookoi.ob");
            File encryptedFile = new File(packer.getBaseDir(), "book.ob");

            try {
                FileInputStream inputStream = new FileInputStream(originalFileEncrypted);

                Book book;
                try {
                    book = (new EpubReader()).readEpub(inputStream);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }

                // The first stream was used up by readEpub, so the file is opened again to copy
                // it.
                inputStream = new FileInputStream(originalFileEncrypted);
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(encryptedFile);
                    AppUtils2.copyStreamMaybeEncrypted(outputStream, inputStream, null, true, false);
                    outputStream.close();
                } finally {
                    IOUtils.closeQuietly(outputStream);
                    IOUtils.closeQuietly(inputStream);
                }


                // The intermediate copy is removed only after book.ob is written; if the copy
                // throws, control goes to the catch, null is returned and bookoi.ob stays on disk.
                originalFileEncrypted.delete();

                return book;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Cuts at the last dot anywhere in the string, e.g. "a/b.c.html" gives "a/b.c"; a string
     * without a dot comes back unchanged.
     */
    private String stripExtension(String s) {
        if (s.contains(".")) {
            return s.substring(0, s.lastIndexOf("."));
        } else {
            return s;
        }
    }

    /**
     * Parses every SMIL resource using the packer field rather than the parameter. For Disney
     * issues it then titles each spine resource with its TOC title, or "page N" using a 1-based
     * index; e.g. three spine items with only the second in the TOC give "page 1", that TOC title,
     * and "page 3".
     */
    private void markDisneyTitles(final Book book, EpubInfoPacker packer) {
        // Load media-overlay-active ids
        for (Resource r : book.getResources().getAll()) {
            String href = r.getHref();
            if (href.contains("smil")) {
                parseSmil(r, this.packer);
            }
        }

        if (issue.isDisney()) {
            // find and assign Toc title from spine
            List<SpineReference> spines = book.getSpine().getSpineReferences();
            // Only the list returned by getTocReferences is searched; findTocTitle does not
            // descend into child references.
            List<TOCReference> tocs = book.getTableOfContents().getTocReferences();

            int spineSize = spines.size();
            int tocSize = tocs.size();
            int minSize = spineSize - tocSize;
            int count = 0;
            int i = 0;
            for (SpineReference s : spines) {
                i++;
                String tocTitle = findTocTitle(s.getResourceId(), tocs);
                if (tocTitle == null) {
                    tocTitle = "page " + i;
                }

                s.getResource().setTitle(tocTitle);
                count++;
            }
        }
    }

    /**
     * Returns the title of the first reference whose resource id equals id, skipping references
     * with no id; a null list or no match gives null.
     */
    private String findTocTitle(String id, List<TOCReference> tocs) {
        if (tocs != null) {
            for (TOCReference t : tocs) {
                if (t.getResourceId() != null) {
                    if (t.getResourceId().equals(id)) {
                        return t.getTitle();
                    }
                }
            }
        }

        return null;
    }

    private void onBookLoaded(Book book) {
    }

    @Override
    public Book getBook() {
        return book;
    }

    @Override
    public SpineInfo getSmilIndex() {
        // Comes from the parsed OPF; with the initial empty PackageInfo this is whatever that
        // empty object reports.
        return opfInfo.getSmilIndex();
    }


    @Override
    public Map<String, List<MediaSegment>> getMediaSegments() {
        return smilClips;
    }

    @Override
    public EpubInfoPacker getEpubPackage() {
        return packer;
    }

    public PackageInfo getOpfInfo() {
        return opfInfo;
    }

    /**
     * Common end of the start() paths; the launched parameter hides the field and is true only
     * when called from relaunch. When inactive it only saves information_issue.ob on a first open
     * and asks the queue to continue. When active it stores the book, writes that file, marks the
     * issue downloaded, starts the chosen reader and tells the presenter.
     */
    private void finishOpen(final EpubInfoPacker packer, final Book loadedBook, final boolean launched) {
        setState(LoadState.Finished);

        if (!cancelled) {
            if (EpubOfflineLauncher.this.listener3 != null) {
                // notifyListener posts onIssueChanged to the UI thread, so this is safe to call
                // from the worker.
                notifyListener();
            }

            if (!this.isActive()) {

                if (!launched) {
                    // The issue info is saved under the EPUB format directory named by the
                    // signed-in user's name, not by the user key used for epInfo.ob.
                    AppUtils2.writeFileAtomicMaybeEncrypted(
                            new File(BookFileUtils.getFormatDir(FileFormat.Epub, packer
                                    .getMagazineIssueInfo().getIssueCode(), UserManager.getInstance().getSession().getUser().getUserName()), "information_issue.ob"),
                            packer.getMagazineIssueInfo().parseToJson().toString().getBytes(), false, false);
                    DownloadQueue.getInstance().requestProcess();
                }

                return;
            }
            if (cancelled) {
                return;
            }


            // The field is updated only on the active path; when inactive, the book given by the
            // caller is not kept here.
            this.book = loadedBook;

            if (book == null) {
                Toast.makeText(activity, "There was an error on this EPUB file. Contact support for more information", Toast.LENGTH_SHORT).show();
                return;
            }


            File fixLayoutFile = new File(packer.getBaseDir(), FIX_LAYOUT_FILE_NAME);
            boolean isFixedLayout = fixLayoutFile.exists();

            Intent intent = new Intent(activity, EPUBActivity.class);

            if (issue.isDisney()) {

                if (isFixedLayout || packer.getEpubInfo().isPaginate()) {
                    intent = new Intent(activity, DisneyActivity.class);
                } else {
                    intent = new Intent(activity, EPUBUseListSpanActivity.class);
                }
            }

            intent.putExtra("targetFolder", packer.getDir().getPath());
            intent.putExtra("isJuststart", true);

            // The information file is written before the last cancel check, so a cancel at this
            // point still leaves it on disk.
            AppUtils2.writeFileAtomicMaybeEncrypted(
                    new File(BookFileUtils.getFormatDir(FileFormat.Epub, packer
                            .getMagazineIssueInfo().getIssueCode(), UserManager.getInstance().getSession().getUser().getUserName()), "information_issue.ob"),
                    packer.getMagazineIssueInfo().parseToJson().toString().getBytes(), false, false);
            if (cancelled) {
                return;
            }
            issue.setIsDownloadedCover(true);
            issue.setIsDownloadedContent(true);
            // This sets the field, which relaunch checks; the parameter of the same name is tested
            // further down.
            this.launched = true;
            if (activity != null) {
                activity.startActivity(intent);
            }
            if (presenter != null) {
                presenter.onOpened(issue);
            }
            // Queue processing is requested only on a first open, not when reopening through
            // relaunch.
            if (!launched) {
                DownloadQueue.getInstance().requestProcess();
            }
        }
    }


    /**
     * Runs on the worker thread. It unpacks and parses the book, writes its resources under
     * source, parses the OPF, titles the spine, records layout and the extracted and complete
     * flags in epInfo.ob, then calls finishOpen. Any failure deletes book.ob and epInfo.ob and
     * requeues the download, so the next attempt begins from scratch.
     */
    private void extractEpub(EpubInfoPacker packer) {
        state2 = EpubOfflineLauncher.State.Extracting;
        setState(LoadState.Extract_EPUB);
        // unpack
        this.book = loadUnpackedBook(packer);
        // save resources/thumbnails
        if (book != null) {

            try {
                if (this.writeResources(packer, book)) {
                    File epubOpfFile = new File(this.packer.getSourceDir(), PACKAGE_OPF_FILE_NAME);

                    // get opfInfo
                    if (!epubOpfFile.exists()) {
                        // package.opf is missing even after writing resources: the format
                        // directory entry and the package directory are removed, and the method
                        // returns without launching or requeueing.
                        File zipFile = BookFileUtils.getFormatDirCreating(FileFormat.Epub, issue.getIssueCode(), AppContext.getInstance().getSession().getUserKey(), false);
                        zipFile.delete();

                        try {
                            FileUtils.deleteDirectory(this.packer.getDir());
                        } catch (Exception e) {
                        }
                        return;
                    }
                    byte[] data = AppUtils2.readFileBytes(epubOpfFile, true, false);
                    String opfXml = new String(data);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = XML.toJSONObject(opfXml);
                        opfInfo = new PackageInfo(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // loadUnpackedBook does not title the spine or parse SMIL, so that happens
                    // here, after resources and the OPF are on disk.
                    markDisneyTitles(book, packer);


                    EpubInfo info = packer.getEpubInfo();
                    if (info != null) {
                        // Get rid of zip file to save space

                        File zipFile = new File(packer.getBaseDir(), "book.zip");
                        zipFile.delete();

                        boolean hasFixedLayout = false;
                        // The presence of any metadata property whose local part contains
                        // "rendition:layout" marks the book paginated, whatever the property's
                        // value.
                        for (QName r : book.getMetadata().getOtherProperties().keySet()) {
                            if (r.getLocalPart().contains("rendition:layout")) {
                                hasFixedLayout = true;
                                break;
                            }
                        }

                        if (hasFixedLayout) {
                            // it's a fixed-layout
                            info.setPageginate();
                        }

                        // Both flags are persisted, so the next fetchEpubInfo takes the read
                        // branch and skips the download and extraction.
                        info.extracted();
                        info.complete();
                        saveEpubInfo(packer);

                        finishOpen(packer, book, false);
                    }
                    // This return is also taken when packer holds no EpubInfo, in which case
                    // neither finishOpen nor the cleanup below runs.
                    return;
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        // Extract failed, remove the encrypted book
        File encryptedFile = new File(packer.getBaseDir(), "book.ob");
        encryptedFile.delete();

        // Remove EpInfo from folder
        File epInfoFile = new File(BookFileUtils.getFormatDir(FileFormat.Epub, packer
                .getMagazineIssueInfo().getIssueCode(), AppContext.getSession().getUserKey()), "epInfo.ob");
        epInfoFile.delete();

        // The requeue is posted to uiHandler, not run on the worker thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadQueue.getInstance().addToQueue(new DownloadItem(EpubOfflineLauncher.this.getIssue().getIssueCode(), EpubOfflineLauncher.this.getIssue().getContentType(), EpubOfflineLauncher.this
                        , FileFormat.Epub), true);
            }
        });
    }

    /**
     * Serializes the EpubInfo to JSON and writes it atomically as epInfo.ob under the user-key
     * format directory, the same file the failure path in extractEpub deletes.
     */
    private void saveEpubInfo(EpubInfoPacker packer) {
        EpubInfo epInfo = packer.getEpubInfo();
        String data = epInfo.parseToJson().toString();
        File targetFile = new File(BookFileUtils.getFormatDir(FileFormat.Epub, packer
                .getMagazineIssueInfo().getIssueCode(), AppContext.getSession().getUserKey()), "epInfo.ob");
        AppUtils2.writeFileAtomic(targetFile, data.getBytes(), false);
    }

    private boolean unpackEpub(File originalFile, EpubInfoPacker packer) {
        EpubInfo epi = packer.getEpubInfo();
        // The archive password comes from the info's two stored values and the app's latest
        // version id; it is applied only if the outer archive says it is encrypted.
        String password = AppUtils2.decryptText(epi.getPP(), epi.getPS(), AppConfig.getInstance().getLatestVersionId());

        try {

            net.lingala.zip4j.core.ZipFile epubFile = new net.lingala.zip4j.core.ZipFile(originalFile);
            if (epubFile.isEncrypted()) {
                epubFile.setPassword(password);
            }

            File dx = packer.getBaseDir();
            if (!dx.exists()) {
                dx.mkdir();
            }

            // The outer archive is extracted into the base directory, which must then contain
            // book.epub; if it does not, opening that file throws and the method returns false.
            epubFile.extractAll(dx.getPath());

            File encryptedFile = new File(dx, "book.epub");
            net.lingala.zip4j.core.ZipFile encryptedZipFile = new net.lingala.zip4j.core.ZipFile(encryptedFile);

            File tempFolder = new File(encryptedFile.getParentFile(), "tcheck");
            tempFolder.mkdir();
            // The inner EPUB is also extracted to a temporary tcheck folder only to inspect its
            // META-INF names. If META-INF is missing, listFiles returns null, the loop throws, and
            // false is returned.
            encryptedZipFile.extractAll(tempFolder.getPath());

            File metaInfo = new File(tempFolder, "META-INF");
            File indentedFile = null;
            for (File f : metaInfo.listFiles()) {
                // The loop keeps the last matching file, so with several matches the last one
                // listed is copied to the marker file.
                if (f.getName().contains(IBOOK_MARKER)) {
                    indentedFile = f;
                }
            }

            if (indentedFile != null) {
                File layoutFile = new File(dx, FIX_LAYOUT_FILE_NAME);
                FileUtils.copyFile(indentedFile, layoutFile);
            }

            FileUtils.deleteQuietly(tempFolder);
            // The inner EPUB is kept under the name bookoi.ob, which loadUnpackedBook expects.
            encryptedFile.renameTo(new File(dx, BOOKOI_FILE_NAME));

            return true;
        } catch (net.lingala.zip4j.exception.ZipException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * The request is built from a fresh load. On success it stores the EpubInfo, unpacks on the
     * worker handler, then calls onComplete on the UI thread. On failure it shows the
     * message, marks Failed and requeues. Either way the requester is cleared afterwards.
     */
    private void startDownload(EpubInfoLoader loader) {
        // The state is set before the cancel check, so a cancelled launcher still shows
        // Downloading and LoadPage without starting a task.
        state2 = EpubOfflineLauncher.State.Downloading;
        setState(LoadState.LoadPage);
        if (!cancelled) {
            requester = (IssueDownloadTask) loader.createTask(loader.getSource());

            // setSource is overloaded: this call passes the service request manager, and the later
            // call registers this launcher for size callbacks.
            requester.setSource(AppConfig.getInstance().getServiceConfig().getSpiceManager());
            requester.setListener(new LoadListener<EpubInfo>() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onResult(Result<EpubInfo> result) {
                    // On success the cover counts as downloaded and extraction runs on the worker
                    // handler; requester is cleared on success and on failure alike.
                    if (result.isSuccess()) {
                        issue.setIsDownloadedCover(true);
                        packer.setEpubInfo(result.getData());
                        extractTask = new DecodePdfRunner() {
                            @Override
                            public void run() {
                                extractEpub(packer);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EpubOfflineLauncher.this.onComplete();
                                    }
                                });

                            }
                        };
                        handler.post(extractTask);
                    } else {
                        // Failure shows the server message, marks Failed, and puts the issue back
                        // in the download queue with this launcher attached.
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
                        setState(LoadState.Failed);
                        DownloadQueue.getInstance().addToQueue(new DownloadItem(EpubOfflineLauncher.this.getIssue().getIssueCode(),
                                EpubOfflineLauncher.this.getIssue().getContentType(), EpubOfflineLauncher.this
                                , FileFormat.Epub), true);
                    }
                    EpubOfflineLauncher.this.requester = null;
                }

                @Override
                public void onItemChanged(EpubInfo newItem,
                                          ListChange.ChangeType type) {
                }

                @Override
                public void onProgress(double percent) {
                }

                @Override
                public void onRange(int start, int end) {
                }
            });
            // Size updates arrive through onProgress and onTotal.
            requester.setSource((DownloadListener) this);
            requester.setCompleteListener(new DownloadQueue.DownloadCallback() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onFailed() {
                    // A failed download stores a per-issue EPUB flag in preferences and tells the
                    // listener that the issue changed.
                    AppPrefs.setBooleanFlag(activity, issue.getIssueCode(), FileFormat.Epub, true);
                    if (listener3 != null) {
                        EpubOfflineLauncher.this.listener3.onIssueChanged(issue, FileFormat.Epub);
                    }
                }

                @Override
                public void onProgress() {
                }
            });

            // The task starts with the activity as its context; its results arrive through the
            // listeners set above.
            requester.start(activity);
        }
    }

    /**
     * Writes the OPF and then every resource under source, returning false on the first failure.
     * Chapter files whose href has an html or htm extension get an .ob name and are written with
     * the encrypt flag set. Any SMIL href marks the info as having a media overlay. Content
     * progress is count*100/min, e.g. after 10 of 40 resources it is 25.
     */
    private boolean writeResources(EpubInfoPacker packer, final Book book) {
        final int[] count = {0};
        File pkgDir = packer.getDir();
        if (!pkgDir.exists()) {
            pkgDir.mkdir();
        }

        File resourceDir = new File(pkgDir, "source");
        if (!resourceDir.exists()) {
            resourceDir.mkdir();
        }

        File opfFile = new File(resourceDir, PACKAGE_OPF_FILE_NAME);
        try {
            if (!AppUtils2.writeFileAtomicMaybeEncrypted(opfFile, book.getOpfResource().getData(), false, false)) {
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        int totalResource = book.getResources().size();
        Collection<Resource> resources = book.getResources().getAll();
        List<TOCReference> tocs = book.getTableOfContents().getTocReferences();
        int min = resources.size();
        // Content size is kept on a 0–100 scale, matching onTotal.
        issue.setMaxContentSize(100);
        for (Resource r : resources) {

            String fileHref = r.getHref();
            File file = new File(fileHref);
            boolean shouldMarkEncrypted = false;
            // The href's parent is tested as a path of its own, resolved against the working
            // directory rather than resourceDir; when it does not exist, the target's parent
            // folders are created before writing.
            boolean shouldParse = file.getParentFile() == null || !file.getParentFile().exists();
            if (fileHref != null) {
                try {
                    if (AppUtils.hasExtension(fileHref, "html") || AppUtils.hasExtension(fileHref, "htm")) {
                        fileHref = AppUtils.replaceExtension(fileHref, "ob");
                        shouldMarkEncrypted = true;
                    } else if (fileHref.contains(".css")) {
                        shouldMarkEncrypted = false;
                    } else if (fileHref.contains("smil")) {
                        packer.getEpubInfo().setMediaOverlay();
                    }

                    // appendPath encodes the href as one segment and getPath decodes it, so the
                    // result is resourceDir joined with the href as written.
                    Uri uri = Uri.fromFile(resourceDir).buildUpon().appendPath(fileHref).build();

                    File newFile = new File(uri.getPath());
                    // Any resource whose path resolves outside source, e.g. an href of "../x",
                    // aborts the whole write.
                    if (!isInsideDir(resourceDir, newFile)) {
                        return false;
                    }
                    if (shouldParse) {
                        newFile.getParentFile().mkdirs();
                    }


                    if (!AppUtils2.writeFileAtomicMaybeEncrypted(newFile, r.getData(), shouldMarkEncrypted, false)) {
                        return false;
                    }
                    count[0]++;
                    issue.setCurrentContentSize(count[0] * 100 / min);
                } catch (Exception e) {
                    System.out.println("error write file ");
                    return false;
                }
            } else {
                return false;
            }

        }
        issue.setIsDownloadedContent(true);

        return true;
    }

    /**
     * Compares canonical paths and requires the base plus a separator as a prefix, so a sibling
     * such as "source2" and the directory itself both give false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    /**
     * Reads the SMIL file from the source tree, converts its XML to JSON, and turns each par under
     * smil/body into a MediaSegment. XML.toJSONObject gives one object for a single par and an
     * array for several, so both shapes are handled. On a JSONException nothing is stored for this
     * href.
     */
    private void parseSmil(Resource r, EpubInfoPacker packer) {
        File resourceDir = new File(packer.getDir(), "source");
        File file = new File(resourceDir, r.getHref());
        List<MediaSegment> mediaSegments = new ArrayList<>();
        byte[] bytes = AppUtils2.readFileBytes(file, true, false);
        String xml = new String(bytes);
        try {
            JSONObject json = XML.toJSONObject(xml);
            JSONObject bodyObj = json.getJSONObject("smil").getJSONObject("body");

            JSONObject parObj = bodyObj.optJSONObject("par");
            if (parObj == null) {
                JSONArray parArray = bodyObj.getJSONArray("par");
                for (int i = 0; i < parArray.length(); i++) {
                    JSONObject jsonObject = parArray.getJSONObject(i);
                    mediaSegments.add(parseSmilPar(jsonObject));
                }
            } else {
                mediaSegments.add(parseSmilPar(parObj));
            }


            if (!mediaSegments.isEmpty()) {
                smilClips.put(r.getHref(), mediaSegments);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Attributes read with optString come back as empty strings when missing, while a par without
     * an audio element throws a JSONException.
     */
    private MediaSegment parseSmilPar(JSONObject jsonObject) throws JSONException {
        String id = jsonObject.optString("id");
        String textSrc = jsonObject.optJSONObject("text").optString("src");
        JSONObject audioObj = jsonObject.getJSONObject("audio");
        String clipStart = audioObj.optString("clipBegin");
        String clipEnd = audioObj.optString("clipEnd");
        String audioSrc = audioObj.optString("src");
        return new MediaSegment(id, textSrc, clipStart, clipEnd, audioSrc);
    }

    /**
     * Posts onIssueChanged to the UI thread through the activity; with no listener nothing is
     * posted.
     */
    private void notifyListener() {

        if (EpubOfflineLauncher.this.listener3 != null) {
            EpubOfflineLauncher.this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener3.onIssueChanged(getIssue(), FileFormat.Epub);
                }
            });
        }

    }

    /**
     * States held in state2, separate from the superclass LoadState.
     */
    public static enum State {
        Blank,
        Downloading,
        Extracting,
        Complete
    }
}

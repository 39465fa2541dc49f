/*
 * Runs the library side of the app's storage layer. A single instance, registered with
 * StorageManager through init, picks which file format to open for an issue, starts the matching
 * reader or downloader, and keeps per-format download flags, last-read dates and pins in
 * preferences. Opening goes from openIssue, through selectFormat when a choice is needed, into
 * startReading; its download callbacks set the completion flags that isIssueAvailable and
 * isComplete read later. Size queries list the current user's issue files, look up their database
 * rows and add up their storage items, storing the total in preferences. The shared
 * StorageManager.deleting flag decides whether that stored total may be returned instead of
 * rescanning.
 */
package melnevex.lib.ookbeeme.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.melnevex.buffet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import AppLog.Logger;
import melnevex.lib.AppContext;
import melnevex.lib.DownloadQueue;
import melnevex.lib.IssueDownloader;
import melnevex.lib.OpenListener;
import melnevex.lib.SharedPrefsHelper;
import melnevex.lib.adapter.IssueListAdapter;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.AppPreferences;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.database.MeOrmDatabaseManager;
import melnevex.lib.ookbeeme.detail.MyShelfFragment;
import melnevex.lib.ookbeeme.dialog.LoadingDialog;
import melnevex.lib.ookbeeme.pdf.EpubOfflineLauncher;
import melnevex.lib.ookbeeme.pdf.IxvavelViewer;
import melnevex.lib.ookbeeme.pdf.PdfIssueReader;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ui.LibraryItem;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.ui.touch.IssueActionListener;
import melnevex.lib.ui.touch.StorageUsageCallback;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.item.ContentItem;
import melnevex.lib.v3.data.item.ItemListener;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.AppSettings;
import melnevex.lib.v3.storage.StorageManager;
import melnevex.lib.v3.storage.StorageUtils;

public class LibraryUtils extends StorageManager {
    /**
     * Format picker last shown by selectFormat, kept so that a list click can dismiss it. Each new
     * picker replaces the previous reference.
     */
    private AlertDialog dialog;
    /**
     * Single worker thread shared by calculateItemSizes and calculateSize, so their background
     * scans run one after another and never at the same time.
     */
    private static final ExecutorService SIZE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Set once by init and handed to StorageManager; getInstance2 returns null until init has run.
     */
    protected static LibraryUtils instance;
    /**
     * Same "dd/MM/yyyy HH:mm:ss" pattern that saveLastReadDate writes, so a reset entry parses
     * like a real one.
     */
    public static final String DEFAULT_DATE = "01/01/1990 05:20:11";

    private LibraryUtils() {
    }

    /**
     * Can be called more than once. The instance is built only on the first call, but every call
     * installs the new delete listener and clears the deleting flag, so size queries rescan until
     * a fresh calculation sets the flag again.
     */
    public static void init(FragmentActivity activity, DeleteListener listener) {
        if (instance == null) {
            instance = new LibraryUtils();
            StorageManager.setInstance(instance);
        }
        StorageManager.deleteListener = listener;
        StorageManager.deleting = false;
    }

    private boolean loading;

    public static LibraryUtils getInstance2() {
        return instance;
    }

    /**
     * Pins are kept in the library preferences under the item's pin key.
     */
    public boolean isPinned(String key) {
        return AppPreferences.getLibraryPreferences(AppConfig.getInstance().getAppContext()).getBoolean(key, false);
    }

    /**
     * Set while an automatic download is in progress.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Written with apply, so the file is saved in the background while isPinned, reading the same
     * preferences, sees the new value at once.
     */
    public void setPinned(String key, boolean pinned) {
        AppPreferences.getLibraryPreferences(AppConfig.getInstance().getAppContext()).edit().putBoolean(key, pinned).apply();
    }

    /**
     * Reports a format to listener. When the issue comes from its detail page or an action point,
     * or has no active format, it builds the offered list and does one of three things: reports
     * the single entry, shows a picker, or shows an error dialog when nothing is offered.
     * Otherwise it reports the active format without asking. Synchronized on the instance, so
     * concurrent callers take turns using the shared dialog field.
     */
    public synchronized void selectFormat(final Activity context, final LibraryIssueInfo info,
                                          final FormatSelectListener listener,
                                          final IssueActionListener actionListener, final int mode) {

        final List<LibraryItem> formats = new ArrayList<LibraryItem>();

        boolean isLastOpenIssue = info.isViewFromDetailPage();
        boolean isFromActionPoint = info.isFromActionPoint();
        boolean hasNoFormat = info.getActiveFormat() == FileFormat.NONE;
        boolean hasEpub = info.isEpubFormat();
        boolean hasPDF = info.isPDFFormat();
        boolean hasBooklane = info.isIxvavelFormat();

        if (isLastOpenIssue || isFromActionPoint || hasNoFormat) {
            // List order PDF, Epub, Ixvavel is the order shown, and click positions index into
            // this same list.
            if (hasPDF) {
                formats.add(new LibraryItem(FileFormat.PDF));
            }
            if (hasEpub) {
                formats.add(new LibraryItem(FileFormat.Epub));
            }
            // Ixvavel is offered only in highlight mode. In status mode it never enters the list.
            if (mode == IssueListAdapter.MODE_HIGHLIGHT && hasBooklane) {
                formats.add(new LibraryItem(FileFormat.IXVAVEL));
            }

            // With no offered format an error dialog appears with report and close buttons; only
            // the close handler calls actionListener.onFailed, and only when a listener was given.
            if (formats.isEmpty()) {
                MainMenu.showConfirmDialog(context, true, context.getResources().getString(R.string.Error),
                        context.getResources().getString(R.string.no_format),
                        context.getResources().getString(R.string.Report),
                        context.getResources().getString(R.string.Close),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final ContentType type = info.getContentType();
                                final String namePrefix = type.equals(ContentType.MAGAZINE) || type.equals(ContentType.NEWSPAPER) ? info.getName() : info.getAuthor();
                                final String message = "Error. No formats support for [" + info.getMagazineName() + " | " + namePrefix + "]";
                                new HashMap<String, String>().put("conversationPrefillText", message);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (actionListener != null) {
                                    actionListener.onFailed();
                                }
                            }
                        });
            } else {

                // Ask when there is a real choice. In status mode a Ixvavel issue still gets the
                // dialog even with a single PDF or Epub entry.
                if (formats.size() > 1 || (mode == IssueListAdapter.MODE_STATUS && info.isIxvavelFormat())) {

                    View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.custom_dialog_select_format, null);

                    ListView listView = (ListView) view.findViewById(R.id.list_view);

                    listView.setAdapter(new IssueListAdapter(context, formats, info, mode));

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // In status mode a click toggles the download. A queued download of
                            // that format is cancelled. A format already on the device only shows
                            // a toast and returns early, leaving the picker open. Any other format
                            // is passed on to be downloaded.
                            if (mode == IssueListAdapter.MODE_STATUS) {
                                if (info.isFromActionPoint()) {
                                    // Clearing the flag lets later openIssue calls go straight to
                                    // the active format instead of asking again.
                                    info.setIsFromActionPoint(false);
                                }
                                DownloadItem item = new DownloadItem(info.getIssueCode(), formats.get(position).getSource());

                                //if download, cancel
                                if (DownloadQueue.getInstance().isPending(item)) {
                                    DownloadQueue.getInstance().removeItem(item);
                                } else {
                                    if (StorageManager.getInstance().isIssueAvailable(info, formats.get(position).getSource())) {
                                        Toast.makeText(context, "This format is download complete.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    listener.onFormatSelected(formats.get(position).getSource());
                                }
                            } else {
                                listener.onFormatSelected(formats.get(position).getSource());
                            }

                            // Reached after a selection or a cancelled download; the early return
                            // for a downloaded format never gets here.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                    String defaultTitle = context.getResources().getString(R.string.Title_select_format_dialog);
                    // Status mode uses its own title string; highlight mode uses the default one.
                    String title = mode == IssueListAdapter.MODE_STATUS ? context.getResources().getString(R.string.Title_select_format_dialog_q) : defaultTitle;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title)
                            .setView(view).create();

                    // Dismiss runs however the picker closes, whether by a click or a cancel, so
                    // the action-point flag is always reset here.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            //reset if dismiss
                            if (info.isFromActionPoint()) {
                                info.setIsFromActionPoint(false);
                            }
                        }
                    });

                    // Cancel fires only when the user backs out or taps outside, not on the
                    // dismiss after a click, so onCancelled means no format was picked.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (actionListener != null) {
                                actionListener.onCancelled();
                            }
                        }
                    });

                    dialog = builder.show();
                } else {
                    // A single offered format with no status-mode Ixvavel case skips the dialog.
                    // For example, a PDF-only issue in highlight mode reports PDF at once.
                    listener.onFormatSelected(formats.get(0).getSource());
                }
            }
        } else {
            // Plain open with a known format: no list and no dialog.
            listener.onFormatSelected(info.getActiveFormat());
        }
    }

    /**
     * Does nothing for audio content. A known active format opens directly, unless the issue came
     * from an action point or a search; in those cases selectFormat asks first, in highlight mode.
     */
    public void openIssue(final Activity activity, final LibraryIssueInfo info,
                          final SpiceManager spiceManager, final boolean silent,  final IssueActionListener listener, final boolean fromMsSearch, FileFormat format) {

        if (info.getContentType().getIntValue() != ContentType.AUDIO.getIntValue()) {

            if (info.getActiveFormat() != FileFormat.NONE && !info.isFromActionPoint() && !fromMsSearch) {
                startReading(activity, info, spiceManager, silent, listener, fromMsSearch, format);
            } else {
                // The chosen format is stored on the issue, reported to the listener and written
                // to the database, except when viewing from the detail page, where it applies to
                // this open only.
                FormatSelectListener formatListener = new FormatSelectListener() {

                    @Override
                    public void onFormatSelected(FileFormat format) {
                        if (!info.isViewFromDetailPage()) {
                            info.setActiveFormat(format);
                            if (listener != null) {
                                listener.onFormatChosen(format);
                            }
                            MeOrmDatabaseManager.getInstance(activity).updateMagLib(info);
                        }

                        startReading(activity, info, spiceManager, silent, listener, fromMsSearch, format);
                    }
                };

                //somethimes, we should ask user which format to choose
                getInstance2().selectFormat(activity, info, formatListener, listener, IssueListAdapter.MODE_HIGHLIGHT);
            }
        }
    }

    /**
     * Does nothing when a listener is given but is not ready. Picks the opener by format: Epub, or
     * any Disney issue, goes to the offline Epub launcher; Ixvavel goes to its viewer and returns
     * early; everything else goes to the PDF reader. The chosen downloader is then started through
     * AppContext.
     */
    public void startReading(final Activity activity, final LibraryIssueInfo info,
                             final SpiceManager spiceManager, final boolean silent,  final IssueActionListener listener, boolean fromMsSearch, FileFormat format) {

        if (listener == null || listener.isReady()) {

            // Falls back to the app's current activity when none is passed in.
            final Activity mActivity = activity != null ? activity : AppConfig.getInstance().getActivity();

            final LoadingDialog loading = new LoadingDialog(mActivity);

            // Silent opens never show the loader, but the callbacks still call dismiss on it.
            if (!silent) {
                loading.show(true, true, mActivity.getResources().getString(R.string.loading___));
            }

            StorageManager.deleting = false;
            IssueDownloader downloader;
            if (format == FileFormat.Epub || info.isDisney()) {
                downloader = new EpubOfflineLauncher(AppConfig.getInstance().getActivity(), info,
                        new DownloadCallback() {

                            @Override
                            public void onComplete(final IssueInfo issue, FileFormat format) {

                                StorageManager.deleting = false;

                                // The Epub callbacks post their dialog work to the UI thread,
                                // while the PDF callbacks below call dismiss directly.
                                AppConfig.getInstance().getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();
                                        getInstance2().showProgress(false, true);
                                        // This flag, keyed by issue code and format, is what
                                        // isIssueAvailable and isComplete read later.
                                        AppPrefs.setBooleanFlag(AppConfig.getInstance().getAppContext(), issue.getIssueCode(), issue.getActiveFormat(), true);
                                    }
                                });
                                Logger.log("isComplete", "From LibraryUtilstrue");

                            }

                            @Override
                            public void onFailed() {

                                AppConfig.getInstance().getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();
                                    }
                                });
                            }

                            @Override
                            public void onCancelled() {

                                if (listener != null) {
                                    listener.onFailed();
                                }
                                AppConfig.getInstance().getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();
                                    }
                                });
                            }

                            @Override
                            public void onCleanup(boolean shoudlRemoveFile) {
                                // Removal goes through cleanupIssue, which deletes only when the
                                // issue is no longer in the library cache.
                                cleanupIssue(shoudlRemoveFile, info);
                            }
                        });
            } else if (format == FileFormat.IXVAVEL) {
                // Ixvavel skips the loader and downloader path. If another item is current in
                // AppContext it is cleared first; then the viewer starts and the listener is told
                // Ixvavel was chosen.
                loading.dismiss();
                IxvavelViewer viewer = new IxvavelViewer(AppConfig.getInstance().getActivity(), spiceManager, info);
                if (AppContext.getInstance().getCurrent() != null && !AppContext.getInstance().getCurrent().equals(viewer)) {
                    AppContext.getInstance().clear();
                }
                AppContext.getInstance().startDownload(viewer);
                if (listener != null) {
                    listener.onFormatChosen(FileFormat.IXVAVEL);
                }
                return;
            } else {
                downloader = new PdfIssueReader(AppConfig.getInstance().getActivity(),
                        info, spiceManager,
                        new DownloadCallback() {

                            @Override
                            public void onComplete(IssueInfo issue, FileFormat format) {

                                StorageManager.deleting = false;

                                getInstance2().showProgress(false, true);

                                AppPrefs.setBooleanFlag(AppConfig.getInstance().getAppContext(), issue.getIssueCode(), issue.getActiveFormat(), true);
                                Logger.log("isComplete", "From LibraryUtilstrue");

                            }

                            @Override
                            public void onFailed() {
                                loading.dismiss();
                            }

                            @Override
                            public void onCancelled() {

                                if (listener != null) {
                                    listener.onFailed();
                                }

                                loading.dismiss();
                            }

                            @Override
                            public void onCleanup(boolean shoudlRemoveFile) {
                                cleanupIssue(shoudlRemoveFile, info);
                            }
                        }, fromMsSearch);

                StorageManager.deleting = false;
                // Only the PDF path records the last-read date, when the reader reports the issue
                // as opened. Closing the loader on success also happens only here.
                downloader.setPresenter(new OpenListener() {
                    @Override
                    public void onOpened(IssueInfo ii) {
                        Logger.log("Hello", "onOnOpenedMagazine ++ ");
                        saveLastReadDate(AppConfig.getInstance().getAppContext(), info);
                        loading.dismiss();
                    }
                });
            }
            // Reset here as well, because the picker's own reset runs only when a dialog was
            // shown.
            if (info.isFromActionPoint()) {
                info.setIsFromActionPoint(false);
            }

            AppContext.getInstance().startDownload(downloader);
        }
    }

    /**
     * Deletes only when shouldRemoveFile is set and the issue is no longer in the library cache.
     * AppContext's current item is cleared first. After a successful delete the download flag is
     * cleared, keyed by audio id for audio issues and by issue code otherwise, and the issue row
     * is removed from the database.
     */
    private void cleanupIssue(boolean shouldRemoveFile, LibraryIssueInfo info) {
        if (LibraryCache.getInstance().findIssue(info.getIssueCode(), info.getContentType().getIntValue()) == null && shouldRemoveFile) {

            AppContext.getInstance().clear();
            Context context = AppConfig.getInstance().getAppContext();

            boolean result = deleteItem(info.toUsageStorageItem(context), true);

            if (result) {
                AppPrefs.setBooleanFlag(context, info.getMagazineIssueType() == ContentType.AUDIO.getIntValue() ? info.getAudioId() + "" : info.getIssueCode(), info.getActiveFormat(), false);
                MeOrmDatabaseManager.getInstance(context).deleteMagazineIssue(info);
            }
        }
    }

    /**
     * Stores the current time as dd/MM/yyyy HH:mm:ss under the issue code plus last_read in the
     * library preferences, and copies it onto the issue.
     */
    private void saveLastReadDate(Context context, LibraryIssueInfo info) {
        String currentDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                .format(new Date());
        SharedPreferences.Editor editor = AppPreferences
                .getLibraryPreferences(context).edit();
        editor.putString(info.getCode() + "last_read", currentDate);
        editor.apply();
        info.setTextLastOpen(currentDate);
    }

    /**
     * Builds the storage list from the current user's issue files on disk. Only issues that the
     * database lookup returns contribute, each adding all of its storage items.
     */
    @Override
    public List<ContentItem> getItems() {
        List<ContentItem> items = new ArrayList<>();
        List<String> issueCodes = listIssueFiles(UserManager.getInstance().getSession().getUser().getUserId());
        List<LibraryIssueInfo> issueInfos = MeOrmDatabaseManager.getInstance(AppConfig.getInstance().getAppContext()).getLibraryIssueInfosByIssueCode(issueCodes);
        for (LibraryIssueInfo issueInfo : issueInfos) {
            items.addAll(issueInfo.toUsageStorageItem(AppConfig.getInstance().getAppContext()));
        }

        return items;
    }

    @Override
    public long getTotalSize() {

        long size;

        // While the deleting flag is set, a stored total that differs from cachedSize is returned
        // without scanning. A stored value equal to cachedSize, which is also the default when
        // nothing is stored, falls through to a full scan.
        if (deleting) {
            SharedPreferences prefs = SharedPrefsHelper.getUserPrefs(AppConfig.getInstance().getAppContext(), UserManager.getInstance().getSession().getUser().getUserId());
            size = prefs.getLong("key_user_storage_cache_space_used", cachedSize);
            if (size != cachedSize) {
                return size;
            }

        }

        // One-element array used as a running total; toUsageStorageItem adds to it for each issue.
        long[] totalSize = {0};

        List<String> issueCodes = listIssueFiles(UserManager.getInstance().getSession().getUser().getUserId());
        List<LibraryIssueInfo> issueInfos = MeOrmDatabaseManager.getInstance(AppConfig.getInstance().getAppContext()).getLibraryIssueInfosByIssueCode(issueCodes);
        for (LibraryIssueInfo issueInfo : issueInfos) {
            issueInfo.toUsageStorageItem(AppConfig.getInstance().getAppContext(), totalSize);
        }

        AppPreferences.getLibraryPreferences(AppConfig.getInstance().getAppContext())
                .edit().putLong("key_user_storage_cache_space_used", totalSize[0]).apply();

        // Marks the stored total as reusable, so the next call can return it without rescanning.
        deleting = true;

        size = totalSize[0];

        return size;
    }

    @Override
    public boolean isIssueAvailable(IssueInfo issue, FileFormat format) {
        boolean available = false;
        LibraryIssueInfo issueInfo;
        if (issue instanceof LibraryIssueInfo) {
            issueInfo = (LibraryIssueInfo) issue;
        } else {
            //for general
            issueInfo = MeOrmDatabaseManager.getInstance(AppConfig.getInstance().getAppContext()).getOneRowLibrary(issue.getIssueCode());
        }

        if (issueInfo != null) {
            FileFormat format1 = format != null ? format : issueInfo.getActiveFormat();
            available = AppPrefs.getBooleanFlag(AppConfig.getInstance().getAppContext(), issueInfo.getIssueCode(), format1);
        }

        return available;
    }

    @Override
    public boolean isComplete(IssueInfo issue) {

        boolean complete = false;

        LibraryIssueInfo issueInfo;
        if (issue instanceof LibraryIssueInfo) {
            issueInfo = (LibraryIssueInfo) issue;
        } else {
            //for general
            issueInfo = MeOrmDatabaseManager.getInstance(AppConfig.getInstance().getAppContext()).getOneRowLibrary(issue.getIssueCode());
        }

        if (issueInfo != null) {
            // Example: a PDF-only issue with its PDF flag set gives pdf true and epub true, since
            // Epub is not offered, so it is complete. An issue offering neither format also counts
            // as complete.
            boolean pdf = issueInfo.isPDFFormat() ? AppPrefs.getBooleanFlag(AppConfig.getInstance().getAppContext(), issueInfo.getIssueCode(), FileFormat.PDF) : true;
            boolean epub = issueInfo.isEpubFormat() ? AppPrefs.getBooleanFlag(AppConfig.getInstance().getAppContext(), issueInfo.getIssueCode(), FileFormat.Epub) : true;
            // Every offered format among PDF and Epub must have its flag set; one alone does not
            // count when both are offered.
            complete = pdf && epub;
        }
        return complete;
    }

    @Override
    public void showMessage(String message) {

    }

    @Override
    public void showProgress(boolean show, boolean updateStorage) {
        // Works through the fragment tagged library; if it is not attached, nothing happens.
        // updateStorage reloads the categories and the shelf, otherwise only the items are
        // reloaded.
        MyShelfFragment shelfFragment = (MyShelfFragment) AppConfig.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("library");
        if (shelfFragment != null) {
            if (updateStorage) {
                shelfFragment.onCategoryChanged();
                shelfFragment.refreshShelf();
            } else {
                shelfFragment.loadItems(false);
            }
        }
    }

    @Override
    public void calculateItemSizes(final ItemListener listener) {

        asyncTask.cancel();
        // Both holders are filled by the background action and read only in the result action,
        // after the scan ends.
        final long[] totalSize = {0};
        final List<ContentItem> items = new ArrayList<>();
        final String userId = UserManager.getInstance().getSession().getUser().getUserId();

        listener.notifyChanged();

        asyncTask.setActionInBackground(new com.arasthel.asyncjob.AsyncJob.AsyncAction() {
            @Override
            public Object doAsync() {
                List<String> issueCodes = listIssueFiles(userId);
                List<LibraryIssueInfo> issueInfos = MeOrmDatabaseManager.getInstance(AppConfig.getInstance().getAppContext()).getLibraryIssueInfosByIssueCode(issueCodes);
                for (LibraryIssueInfo issueInfo : issueInfos) {
                    items.addAll(issueInfo.toUsageStorageItem(AppConfig.getInstance().getAppContext(), totalSize));
                }

                return null;
            }
        });

        asyncTask.setActionOnResult(new com.arasthel.asyncjob.AsyncJob.AsyncResultAction() {
            @Override
            public void onResult(Object result) {

                listener.notifyProgress(totalSize[0]);
                listener.notifyItemsLoaded(items);

                AppPreferences.getLibraryPreferences(AppConfig.getInstance().getAppContext())
                        .edit().putLong("key_user_storage_cache_space_used", totalSize[0]).apply();

                StorageManager.deleting = true;
            }
        });

        // One shared single-thread executor is reused on every call.
        asyncTask.setExecutorService(SIZE_EXECUTOR);
        asyncTask.start();
    }

    @Override
    public void refresh() {
        DrawerManager.getInstance().getDrawerListener().showStorageUsage(AppConfig.getInstance().getAppContext().getResources().getString(R.string.Storage_Usage), AppConfig.getInstance().getActivity());
    }

    @Override
    public void calculateSize(final StorageUsageCallback callback) {

        if (deleting) {
            SharedPreferences prefs = SharedPrefsHelper.getUserPrefs(AppConfig.getInstance().getAppContext(), UserManager.getInstance().getSession().getUser().getUserId());
            long size = prefs.getLong("key_user_storage_cache_space_used", cachedSize);

            if (size != cachedSize) {
                callback.onStart();
                callback.onSizeCalculated(size);
                return;
            }
        }

        asyncTask.cancel();
        final long[] totalSize = {0};

        final String userId = UserManager.getInstance().getSession().getUser().getUserId();

        callback.onStart();

        asyncTask.setActionInBackground(new com.arasthel.asyncjob.AsyncJob.AsyncAction() {
            @Override
            public Object doAsync() {
                List<String> issueCodes = listIssueFiles(userId);
                List<LibraryIssueInfo> issueInfos = MeOrmDatabaseManager.getInstance(AppConfig.getInstance().getAppContext()).getLibraryIssueInfosByIssueCode(issueCodes);
                for (LibraryIssueInfo issueInfo : issueInfos) {
                    issueInfo.toUsageStorageItem(AppConfig.getInstance().getAppContext(), totalSize);
                }

                return null;
            }
        });

        asyncTask.setActionOnResult(new com.arasthel.asyncjob.AsyncJob.AsyncResultAction() {
            @Override
            public void onResult(Object result) {

                callback.onSizeCalculated(totalSize[0]);

                AppPreferences.getLibraryPreferences(AppConfig.getInstance().getAppContext())
                        .edit().putLong("key_user_storage_cache_space_used", totalSize[0]).apply();

                StorageManager.deleting = true;
            }
        });

        asyncTask.setExecutorService(SIZE_EXECUTOR);
        asyncTask.start();
    }

    /**
     * Only UserLibraryInfo entries change: the last read page is set to the content revision and
     * saved for the current user. Other types are ignored.
     */
    public void refreshItem(IssueInfo issue, Context context) {
        if (issue instanceof UserLibraryInfo) {
            UserLibraryInfo ui = (UserLibraryInfo) issue;
            ui.setLastReadPage(ui.getContentRevision());

            ui.save(context, UserManager.getInstance().getSession().getUser().getUserId());
        }
    }

    /**
     * With a network available access is always allowed. Offline, access is refused when the
     * current UTC time is earlier than the last recorded online time, or else when the user's
     * offline lifetime has run out; either refusal shows the timeout dialog.
     */
    public boolean canAccessLibrary(Context context) {
        boolean accessAllowed = true;
        if (!StorageUtils.isNetworkAvailable(context)) {
            org.joda.time.DateTime lastOnline = AppSettings.getLastOnline(context);
            org.joda.time.DateTime now = new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC);
            boolean isExpired = now.isBefore(lastOnline);
            if (isExpired) {
                showAccessTimeout(context);
                accessAllowed = false;
            } else {
                //Check normal timeout
                final UserManager userManager = UserManager.getInstance();
                if (!userManager.getSession().getUser().isWithinOfflineLifetime()) {
                    showAccessTimeout(context);
                    accessAllowed = false;
                }
            }
        }
        return accessAllowed;
    }

    /**
     * The title is fixed text. The message joins the shelf's offline notice with the user's
     * reason, and the dialog has only an OK button.
     */
    private void showAccessTimeout(final Context context) {
        final String timeoutTitle = "Library Access Timeout";
        final String timeoutMessage = UserManager.getInstance().getSession().getUser().describeReason(context);
        MainMenu.showConfirmDialog(context, false, timeoutTitle,
                MyShelfFragment.OFFLINE_MESSAGE + "\n\n" + timeoutMessage, "OK", null, null, null);
    }

    @Override
    public boolean deleteItem(ContentItem item, boolean deleteFiles) {
        SharedPreferences.Editor editor = AppPreferences.getLibraryPreferences(AppConfig.getInstance().getAppContext()).edit();
        editor.putString(item.getCode() + "last_read", DEFAULT_DATE);
        editor.apply();

        return super.deleteItem(item, deleteFiles);
    }

    /**
     * Receives the format that selectFormat settles on.
     */
    public interface FormatSelectListener {
        void onFormatSelected(FileFormat format);
    }

    //================== Package compatible protocol ==========//
    public static boolean checkPackageLimit(Context context, int totalMagazineIssues, boolean isOwned) {
        int packageLimit = UserManager.getInstance().getSession().getUser().getPackage().getRemainingQuota();
        boolean unlimited = UserManager.getInstance().getSession().getUser().getPackage().isUnlimited();

        boolean isAccessable = getInstance2().canAccessLibrary(context);
        if (isAccessable) {
            if (isOwned && unlimited) {
                return true;
            } else if (totalMagazineIssues == 0 && !isOwned) {
                return true;
            } else if (totalMagazineIssues <= packageLimit && !isOwned) {
                return true;
            } else {
                MainMenu.showTrialDialog(context,
                        context.getResources().getString(R.string.Package_is_not_available),
                        context.getResources().getString(R.string.package_expired),
                        new MainMenu.TrialDialogListener() {
                            @Override
                            public void onTrialClick() {
                                DrawerManager.getInstance().getDrawerListener().openDrawer(3);
                            }

                            @Override
                            public void onUpgradeClick() {
                                DrawerManager.getInstance().getDrawerListener().invokeCloseCallback();
                            }

                            @Override
                            public void onSignInClick() {
                                DrawerManager.getInstance().getDrawerListener().getCurrentDrawer();
                            }

                            @Override
                            public void onLaterClick() {
                            }
                        });
            }
        }
        return false;
    }
}

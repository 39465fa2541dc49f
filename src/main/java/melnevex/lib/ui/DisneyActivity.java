/*
 * Shows one EPUB chapter at a time in a WebView, rewriting each chapter file's HTML before loading
 * it: the body is wrapped in a div, theme and font CSS plus small jQuery and highlight scripts go
 * into the head, and the viewport meta tag gets an initial-scale fitted to the screen. The book,
 * its spine and its media-overlay data come from the current downloader held by AppContext, which
 * also serves as the ReaderHost. onCreate builds the views, onStart loads the chapter in
 * currentChapter and jumps to savedPage, and page events from the WebView come back through
 * pageListener to update labels, bookmarks and positions and to send page analytics. Edge taps and
 * horizontal flings turn pages, other taps toggle the control panel, and chapter changes go
 * through reloadChapter. With a media overlay, a timed loop colours each text fragment while the
 * audio plays, and a borrowed book read online is kept alive by a repeating extend request and
 * returned on back.
 */
package melnevex.lib.ui;

import readonline.api.BorrowExtendResponse;
import readonline.api.ReadOnlineService;
import melnevex.lib.ookbeeme.callbacks.ResultCallback;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import k.library.LibraryPostResponse;
import AppLog.Logger;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.AppUtils2;
import melnevex.lib.ui.reader.ReaderViewer;
import melnevex.lib.analytic.ObAppCompatActivity;
import melnevex.lib.data.BookMarkEpubInfo;
import melnevex.lib.data.EpubBookmarkStore;
import melnevex.lib.data.EpubConfiguation;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.AppContext;
import melnevex.lib.media.MediaSegment;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.runtime.permission.WriteSettingsHelper;
import melnevex.lib.util.DateUtils;
import melnevex.lib.ui.chooser.ChapterChooserDialog;
import melnevex.lib.ui.chooser.ChapterDialogBase;
import melnevex.lib.ui.chooser.DialogHelper2;
import melnevex.lib.ui.chooser.PopupMenuHelper;
import melnevex.lib.ui.custom.ObEpubDisneyWebView;
import melnevex.lib.ui.touch.FontChangeListener;
import melnevex.lib.IssueDownloader;
import melnevex.lib.ui.touch.MenuDismissListener;
import melnevex.lib.ui.touch.ReaderHost;
import melnevex.lib.ui.touch.ThemeChangeListener;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings.ReadingKey;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings.ReadingTheme;
import melnevex.lib.v3.storage.AppSettings;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.ui.custom.AutoResizeTextView;

import org.json.JSONArray;

/**
 * Most state is held in instance fields that lifecycle callbacks, touch handlers and WebView
 * callbacks change in turn. A few position fields are static, so they outlive a single instance of
 * the activity within the process.
 */
public class DisneyActivity extends ObAppCompatActivity {

    /**
     * Dialog ids. Only DIALOG_TOC is handled: onCreateDialog passes any other id to the
     * superclass, and createThemeDialog returns null for it.
     */
    private static final int DIALOG_SETTINGS = 30;
    private static final int DIALOG_OPTIONS = 60;
    private static final int DIALOG_TOC = 24;
    /**
     * Name of the private SharedPreferences file that initViews opens; it stores the single-page
     * lock under KEY_LOCK_SINGLE_PAGE and is read by checkViewingIssue under
     * KEY_VIEWING_ISSUE_CODE.
     */
    private static final String PREF_EPUB_SETTING = "epubSetting";
    private static final String KEY_LOCK_SINGLE_PAGE = "isLockSinglePage";
    private static final String KEY_VIEWING_ISSUE_CODE = "viewingmagazineIssueCode";
    private static final int NO_PAGE = -1;
    private static final String FONT_SANS_SERIF = "sans-serif";
    private static final String FONT_SERIF = "serif";
    private static final String FONT_MONOSPACE = "monospace";
    /**
     * Font names the font menu can pick. The font listeners compare them with equalsIgnoreCase,
     * while isFontBuffet compares exactly, and buildFontFaceCss uses the name as the file name of
     * a .ttf under the app's fonts asset folder.
     */
    public static final String FONT_ANGSIMA = "Angsima";
    public static final String FONT_BROMLILA = "Bromlila";
    public static final String FONT_CORADA = "Corada";
    /**
     * Intent extra read in onCreate. When it is true, restoreSavePoint reads the save point file
     * and the extra is then removed from the intent object.
     */
    public static final String EXTRA_JUST_START = "isJuststart";
    /**
     * Both files live in bookDir. The bookmark file holds a JSON array of bookmark entries, and
     * the save point file holds comma-separated numbers written by writeSavePoint.
     */
    public static final String BOOKMARK_FILE = "bookmark.ob";
    public static final String SAVE_POINT_FILE = "savePoint.ob";
    /**
     * Keys for the instance-state bundle. STATE_CURRENT_PAGE holds the chapter index, not a page
     * number, and STATE_PAGE_PROPORTION holds the value AppUtils.ratio gives for the page count
     * and the current page.
     */
    private static final String STATE_CURRENT_PAGE = "currentEpubPage";
    private static final String STATE_FONT_SIZE = "font_size";
    private static final String STATE_PAGE_PROPORTION = "currentPageProportion";
    private static final String STATE_FONT_FAMILY = "font_family";
    private static final String STATE_BRIGHTNESS = "current_brightness";
    private static final String STATE_TOC = "current_toc";
    private static final String STATE_TAB_TOC = "current_tab_toc";
    /**
     * Static fields keep their values across instances of this activity in one process. savedPage
     * is the page that resumeReading and topPanel's onSizeChanged jump to whenever pendingRestore
     * is set, and readStartTime marks the start of the current foreground stretch for reading-time
     * analytics.
     */
    private static boolean foldersReady = false;
    private static boolean restored = false;
    private static boolean pendingRestore = false;
    private static int savedPage;
    private static int savedChapter;
    private static int savedPageCount;
    private static long readStartTime;
    /**
     * Counts onPageFinished calls across all instances and is never reset by this class.
     */
    static int pageLoadCount = 0;
    String[] labels;
    private ImageView singlePageButton;
    private ImageView bookmarkButton;
    private ImageView bookmarkIcon;
    private IssueDownloader downloader;
    private RelativeLayout controlPanel;
    private RelativeLayout topPanel;
    private RelativeLayout bottomPanel;
    private TextView titleText;
    private TextView infoText;
    private TextView panelPageLabel;
    private TextView panelBookTitle;
    private RelativeLayout bottomBar;
    private RelativeLayout topBar;
    private LinearLayout menuLayout;
    private SeekBar pageSeekBar;
    private ImageView themeButton;
    private ImageView bookmarkRibbon;

    /**
     * Starts true so that the hideControls call at the end of initViews runs once and hides the
     * panel when the reader opens.
     */
    private boolean controlsVisible = true;
    private int headerHeight = 0;
    private int footerHeight = 0;
    private boolean autoBrightness; // true when brightness mode is automatic
    /**
     * Boxed so it can stay unset. saveState fills it from the system brightness setting, and
     * restorePagePosition writes it back to the system and the window after a recreate.
     */
    private Integer savedBrightness;
    private int readingTheme;
    private int defaultBrightness = 0; // default brightness value
    private String fontFamily;
    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener;
    private LinearLayout webContainer;
    private ObEpubDisneyWebView webView;
    private ImageView settingsHighlight;
    private ImageView bookmarkHighlight;
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;
    private TranslateAnimation bookmarkShowAnimation;
    private TranslateAnimation bookmarkHideAnimation;
    private TranslateAnimation ribbonHideAnimation;
    private TranslateAnimation ribbonShowAnimation;
    private int chapterCount;
    private boolean showingToc;
    private boolean bookmarkTabSelected; // whether the bookmark tab or the index tab is shown
    private String logTag = "EPUBActivity";
    private int currentChapter = 0;
    private String chapterTitle = "";
    /**
     * Restored from the saved state and turned back into a page number by restorePagePosition once
     * the reloaded chapter reports that it is ready.
     */
    private float pageProportion = 0.0F;
    private float fontChangeProportion = 0.0F; // page proportion kept while the font changes
    private boolean loaded = false;
    private boolean pageStarted = false;
    private boolean bookmarkShown;
    private TextView chapterTitleLabel;
    private TextView panelChapterTitle;
    private SharedPreferences preferences;
    private File bookDir;
    private File targetDir;
    private File sourceDir;
    private File extraDir;
    private float scale;
    private boolean readOnline;
    private int fontSize;
    private Book book;
    private List<TOCReference> tocReferences;
    private EpubBookmarkStore bookmarkStore = new EpubBookmarkStore();
    private CallbackSpiceManager spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
    private TextView pageLabel;
    private TextView bookTitleLabel;
    private ImageView brightnessButton;
    private ImageView mediaButton;
    private IssueInfo issueInfo;
    /**
     * restoringState and fontChanged are one-shot flags consumed by restorePagePosition on the
     * next page-ready event. restoringState is checked first, so a pending font-change jump waits
     * while a state restore is in progress.
     */
    private boolean restoringState = false;
    private boolean fontChanged = false;
    /**
     * Whole seconds from earlier foreground stretches, added up in onPause. The track methods add
     * the current stretch on top of it.
     */
    private int readSeconds;
    private ReaderHost readerHost;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private ImageView mediaIcon;
    private ImageView audioButton;
    private boolean mediaPaused;
    private boolean wasPlaying;
    private boolean paused;
    /**
     * The highlight loop normally runs through mediaHandler and mediaSyncRunnable, both created on
     * the thread that runs onCreate.
     */
    private MediaSyncThread mediaSyncThread;
    private Handler mediaHandler;
    private PhoneStateListener phoneStateListener;
    private WindowManager.LayoutParams windowParams;
    private float screenBrightness;
    private List<SpineReference> spineReferences;
    private ChapterChooserDialog tocDialog;
    private String chapterHtml;
    private File chapterFile;
    private double lastX;
    private double lastY;
    private int scrollState = 0;
    /**
     * Set by previousChapter and cleared after the next load in resumeReading or onSizeChanged,
     * where it makes the WebView re-enter its current page with the chapter-changed flag.
     */
    private boolean previousChapterPending = false;
    private boolean nextChapterPending = false;

    /**
     * Receives page events from the WebView; initViews registers it through setListener. The touch
     * handler and restorePagePosition also call onPageChangedSavePosition directly.
     */
    private EPUBActivity.EpubPageListener pageListener = new EPUBActivity.EpubPageListener() {

        @Override
        public void onTapIdle() {
        }

        @Override
        public void onNextChapterRequested() {
            DisneyActivity.this.nextChapter();
        }

        @Override
        public void onPreviousChapterRequested() {
            DisneyActivity.this.previousChapter(false);
        }

        // Order matters: the label is refreshed first, then restorePagePosition may jump to a
        // saved page, and finally the label colours are matched to the stored theme.
        @Override
        public void onPageReady() {
            DisneyActivity.this.updatePageLabel();
            DisneyActivity.this.restorePagePosition();
            DisneyActivity.this.applyThemeColors();
        }

        @Override
        public void onHeaderDetected(int readyPage) {
            if (!DisneyActivity.this.pageStarted) {
                DisneyActivity.this.pageStarted = true;
            }
        }

        @Override
        public void onBookmarkCheckRequested() {
            // Shows the bookmark ribbon only while the control panel is visible and the bookmark
            // store has an entry for the current chapter.
            if (DisneyActivity.this.controlsVisible
                    && DisneyActivity.this.bookmarkStore.getCurrentBookmarkPage(DisneyActivity.this.currentChapter) != null) {
                DisneyActivity.this.showTopToolbar();
                DisneyActivity.this.bookmarkShown = true;
            }
        }

        @Override
        public void onLastPageReached() {
            refreshPageLabel();
        }

        @Override
        public void onPageChangedSavePosition() {
            // The guard keeps the spine lookup in range; the page is still sent to analytics when
            // it fails. The value tracked is the chapter number counted from 1, e.g. chapter index
            // 4 is tracked as 5.
            if (DisneyActivity.this.currentChapter < DisneyActivity.this.spineReferences.size()) {
                DisneyActivity.this.bookmarkStore.updateDisplayBookmark(DisneyActivity.this.currentChapter, webView.getCurrentPage(), DisneyActivity.this.spineReferences.get(DisneyActivity.this.currentChapter).getResource().getTitle(), DisneyActivity.this.fontSize);
            }
            DisneyActivity.this.trackPage(DisneyActivity.this.currentChapter + 1);
        }

        @Override
        public void onPageLoadedEmpty(String clickedElementId) {
            // Finds the overlay segment whose fragment id matches the element that was tapped
            // while audio played, and restarts the highlight loop from it. Segments without a
            // fragment still count toward the index. Example: fragments [null, "a", "b"] with "b"
            // tapped give count 0, then 1, then a match at 2, so segmentIndex becomes 2 and the
            // player seeks to the start of "b".
            if (DisneyActivity.this.mediaSegments != null) {
                int count = 0;
                for (MediaSegment segment : DisneyActivity.this.mediaSegments) {
                    if (segment.getFragment() == null) {
                        count++;
                        continue;
                    }
                    if (segment.getFragment().equals(clickedElementId)) {
                        // resetHighlights sets segmentIndex to 0 and restores the theme colour on
                        // every segment, so the index has to be assigned after this call.
                        DisneyActivity.this.resetHighlights();
                        DisneyActivity.this.segmentIndex = count;
                        DisneyActivity.this.mediaPlayer.seekTo((int) segment.getStartMs());
                        return;
                    } else {
                        count++;
                    }
                }
            }
        }
    };

    /**
     * Index of the next overlay segment to highlight. mediaSyncRunnable, MediaSyncThread,
     * onPageLoadedEmpty and resetHighlights all read or write it.
     */
    private int segmentIndex = 0;
    /**
     * Starts empty but is replaced by a map lookup in setupMediaOverlay, which can give null;
     * every reader checks for null first.
     */
    private List<MediaSegment> mediaSegments = new ArrayList<MediaSegment>();
    // Highlights the media overlay segments one after another while the audio plays.
    private Runnable mediaSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // With no segment list the loop pauses playback, and pauseMedia removes any pending
            // run, which ends the loop.
            if (mediaSegments == null) {
                pauseMedia();
            } else {
                if (segmentIndex < mediaSegments.size()) {
                    MediaSegment segment = mediaSegments.get(segmentIndex);
                    // Before the current segment is highlighted, the previous one is repainted in
                    // the WebView's theme colour with caching off. The first segment has no
                    // previous one, so the player is sought to its start to line up the audio with
                    // the highlight.
                    if (segmentIndex > 0) {
                        MediaSegment lastSegment = mediaSegments.get(segmentIndex - 1);
                        webView.loadUrl("javascript:setColorById(" + toJsString(lastSegment.getFragment()) + " , " + toJsString(webView.getThemeColor()) + " , false); ");
                    } else {
                        mediaPlayer.seekTo((int) segment.getStartMs());
                    }

                    // Colours the current fragment red with shouldCache true, so the page script
                    // hands the element's old colour to the JavaScript bridge before changing it.
                    webView.loadUrl("javascript:setColorById(" + toJsString(segment.getFragment()) + " , 'red' , true); ");

                    segmentIndex++;
                    // The next step runs after this segment's length. For example, a segment from
                    // 1200 ms to 3400 ms schedules the next run 2200 ms later.
                    mediaHandler.postDelayed(this, segment.getEndMs() - segment.getStartMs());
                } else {
                    // Past the last segment the loop moves to the next chapter. Its onPageFinished
                    // starts the loop again from index 0 while playback is not paused.
                    nextChapter();
                }
            }
        }
    };

    /**
     * Both touch listeners only drive the highlight animation and return false, so the views'
     * click listeners still receive the event.
     */
    private View.OnTouchListener settingsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            animateHighlight(settingsHighlight, view, event);
            return false;
        }
    };

    private View.OnTouchListener bookmarkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            animateHighlight(bookmarkHighlight, view, event);
            return false;
        }
    };

    /**
     * Created while the activity is being constructed, so its runnable runs on that thread's
     * looper.
     */
    Handler readOnlineHandler = new Handler();

    final Runnable readOnlineRunnable = new Runnable() {

        @Override
        public void run() {
            // The id sent to the extend request is the value of getThumbnailUrl on
            // UserLibraryInfo. Other issue types give no id, and no request is sent for them.
            String bookId = null;
            ReaderViewer current = AppContext.getInstance().getCurrentDownloader();
            if (current != null) {
                if (current.getIssueInfo() instanceof UserLibraryInfo) {
                    bookId = ((UserLibraryInfo) current.getIssueInfo()).getThumbnailUrl();
                }

                if (bookId != null && readOnline) {
                    sendReadOnlinePing(bookId);
                }

                // Reschedules itself every 240000 ms, which is 4 minutes, but only while
                // AppContext still has a current downloader. Once the downloader is null the loop
                // stops. onDetachedFromWindow also removes it.
                readOnlineHandler.postDelayed(DisneyActivity.this.readOnlineRunnable, 240000L);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Registering the same listener with LISTEN_NONE stops call-state updates, so the listener
        // no longer reaches a destroyed activity or its released player.
        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private void loadBookmarks() {
        // The file is read from bookDir. When readFile gives null, the bookmark store is left as
        // it is.
        byte bookmarkfile[] = AppUtils2.readFile(new File(bookDir, BOOKMARK_FILE), true);
        if (bookmarkfile != null) {
            String bookMarkJson = new String(bookmarkfile);
            bookmarkStore.initBookmark(bookMarkJson);
        }
    }

    private void initDisplayBookmark() {
        // Seeds the store's display bookmark with the current page, the chapter title and the
        // WebView's default font size. It reads spineReferences, so it must run after loadChapter
        // or reloadChapter has set them.
        bookmarkStore.initDisplayBookmark(currentChapter, webView.getCurrentPage(), spineReferences.get(currentChapter).getResource().getTitle(), webView.getSettings().getDefaultFontSize());
    }

    private void setupEpubFolders(String folderPath) {
        // bookDir depends on the book format, the issue code and the signed-in user's key; the
        // source directory holding the chapter files is under the folder passed in the intent.
        bookDir = BookFileUtils.getFormatDir(FileFormat.Epub, issueInfo.getIssueCode(), AppContext.getInstance().getSession().getUserKey());
        targetDir = new File(folderPath);
        sourceDir = new File(targetDir, "source");
        if (!foldersReady) {
            foldersReady = true;
        }
    }

    private void handleLoadError() {
        // This runs from onCreate before setupEpubFolders when the book is incomplete. There
        // sourceDir is still null, the exception is caught, and the second toast appears instead
        // of the first.
        try {
            Toast.makeText(getApplicationContext(), "Error Data, Please try again. ", Toast.LENGTH_LONG).show();
            sourceDir.getParentFile().getParentFile().delete();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Disney Unknown data, Please try again. ", Toast.LENGTH_LONG).show();
        }
        // Deletes epInfo.ob in the book's format directory before closing the activity.
        File file = new File(BookFileUtils.getFormatDir(FileFormat.Epub, issueInfo.getIssueCode(), AppContext.getInstance().getSession().getUserKey()), "epInfo.ob");
        file.delete();
        finish();
    }

    /**
     * Field 0 becomes currentChapter and savedChapter, and field 1 becomes savedPage.
     * pendingRestore then asks the next load to jump there. With the text that writeSavePoint
     * writes, "3,3,12" gives chapter 3 and page 3. A missing or unparsable file falls through to
     * chapter 0, and pendingRestore is left unchanged.
     */
    private void restoreSavePoint() {
        File file = new File(bookDir, SAVE_POINT_FILE);
        if (file.exists()) {
            byte[] bytes = AppUtils2.readFile(file, true);
            try {
                String s = new String(bytes);
                String[] splitc = s.split(",");
                currentChapter = Integer.parseInt(splitc[0]);
                savedPage = Integer.parseInt(splitc[1]);
                savedChapter = Integer.parseInt(splitc[0]);
                pendingRestore = true;
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentChapter = 0;
    }

    private void writeSavePoint() {
        File file = new File(bookDir, SAVE_POINT_FILE);
        StringBuilder builder = new StringBuilder();
        // Writes three comma-separated numbers: the current chapter index twice, then the spine
        // size. For example, chapter 3 of a 12-item spine gives "3,3,12".
        builder.append(currentChapter).append(",").append(currentChapter).append(",").append(spineReferences.size());
        byte[] bytes = builder.toString().getBytes();
        AppUtils2.writeFileAtomic(file, bytes, true);
    }

    @Override
    protected void onStop() {
        // The network manager is stopped here and started again in onStart, so requests are only
        // sent while the activity is visible.
        spiceManager.shouldStop();
        // The save point and bookmarks are written on every stop, so a later start with
        // EXTRA_JUST_START resumes from the chapter that was open.
        writeSavePoint();
        saveBookmarks();
        // The brightness value and mode captured in onCreate are written back to the system only
        // when WRITE_SETTINGS is already granted. Passing false keeps the permission screen from
        // opening while the activity stops.
        if (checkPermission(false)) {
            android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, defaultBrightness);
            if (autoBrightness)
                android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            else
                android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        super.onStop();
    }

    /**
     * Returns whether the app may write system settings. With check true and no grant, it also
     * opens the system screen where the user can grant it, but it still returns false, so the
     * caller does nothing on that tap.
     */
    private boolean checkPermission(boolean check) {
        WriteSettingsHelper wsh = new WriteSettingsHelper(this);
        boolean canWrite = wsh.hasWriteSettings();
        if (!canWrite && check)
            wsh.openWriteSettings();
        return canWrite;
    }

    private void saveBookmarks() {
        // Rewrites the whole bookmark list as one JSON array through an atomic write, so a crash
        // mid-write leaves the earlier file in place.
        File file = new File(bookDir, BOOKMARK_FILE);
        JSONArray json = new JSONArray();
        for (BookMarkEpubInfo info : bookmarkStore.getListALL()) {
            json.put(info.parseToJson());
        }

        byte[] bytes = json.toString().getBytes();
        AppUtils2.writeFileAtomic(file, bytes, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. It is set only
        // when the user's profile is not flagged.
        if (UserManager.getInstance().getSession().getUser().getProfile().isFlagged() == false)
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        // The handler runs mediaSyncRunnable on the thread that created the activity.
        mediaHandler = new Handler();
        windowParams = getWindow().getAttributes();
        // The phone listener is registered before any media exists; its callbacks check
        // mediaPlayer for null.
        listenPhoneState();
        try {
            // The system brightness and its mode are captured here so that onStop can restore
            // them. If either setting is missing, autoBrightness stays false.
            defaultBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
            if (android.provider.Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                autoBrightness = true;
            } else {
                autoBrightness = false;
            }
        } catch (Settings.SettingNotFoundException e1) {
            e1.printStackTrace();
        }
        downloader = AppContext.getInstance().getCurrentDownloader();
        // Without a current downloader there is no book to read, so the activity closes at once.
        if (downloader == null) {
            Toast.makeText(getApplicationContext(), "Error, Please try again. ", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            issueInfo = downloader.getIssueInfo();
            // The downloader must also implement ReaderHost; the cast supplies the book, the EPUB
            // package and the media-overlay data used later.
            readerHost = ((ReaderHost) downloader);
            this.book = ((ReaderHost) downloader).getBook();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        // All of these parts are read later without null checks, so a book missing any of them is
        // rejected here.
        if ((intent == null) || (book == null) ||
                (book.getTableOfContents() == null) ||
                (book.getContents() == null) ||
                (book.getSpine() == null) ||
                (book.getSpine().getSpineReferences() == null)) {
            handleLoadError();
            return;
        }
        String folderPath = intent.getStringExtra("targetFolder");

        // The "tk" extra turns on read-online mode: the extend loop in onAttachedToWindow and the
        // borrow return in onBackPressed.
        readOnline = intent.getBooleanExtra("tk", false);

        if (folderPath == null) {
            handleLoadError();
            return;
        }

        // Order matters. The folders must be set before the first chapter load, and setupLayout
        // creates preferences in initViews before checkViewingIssue reads them. The theme config
        // is set before any chapter HTML is built.
        setupEpubFolders(folderPath);
        setupLayout();
        checkViewingIssue();
        applyThemeConfig();
        gestureListener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            // Any fling hides the control panel first. A page turns only when the fling is mainly
            // horizontal, and then the fling is consumed.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float vx, float vy) {

                boolean ret = false;
                Logger.info(logTag, "onFling");
                if (controlsVisible) {
                    hideControls();
                }
                float velocityX = Math.abs(vx);
                float velocityY = Math.abs(vy);
                Logger.debug("testVXY", "real velocity : x,y" + velocityX + " , " + velocityY);
                // only a mainly horizontal fling turns the page
                if (!(velocityY > velocityX - 1000)) {
                    webView.setTouching(false);
                    // A negative x velocity means the finger moved to the left, which opens the
                    // next page; a positive one opens the previous page.
                    if (vx < 0) {
                        Logger.info(logTag, "flingnext");
                        webView.setShouldFling(true);
                        webView.flingToNextPage();
                        Logger.debug(logTag, "Fling with velocity " + vx);
                    } else {
                        Logger.info(logTag, "flingprevious");
                        webView.setShouldFling(false);
                        webView.flingToPreviousPage();
                        Logger.debug(logTag, "Fling with velocity " + vx);
                    }
                    ret = true;
                }

                return ret;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                Logger.info(logTag, "onDown");
                return false;
            }
        };

        gestureDetector = new GestureDetector(this, gestureListener);

        gestureDetector.setOnDoubleTapListener((new GestureDetector.OnDoubleTapListener() {

            // Runs only once the detector has ruled out a double tap, so single taps here never
            // fire on the first half of a double tap.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {

                // While audio plays, the tap point and view size are passed to elementIdFromPoint
                // in the page script, which reports the tapped element's id back through the
                // JavaScript bridge.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    float viewX = event.getX();
                    float viewY = event.getY();
                    String url = "javascript:elementIdFromPoint(" + viewX + " ," + viewY + " ," + webView.getWidth() + " , " + webView.getHeight() + "); ";
                    webView.loadUrl(url);
                }
                final ImageView ivr = (ImageView) findViewById(AppResources.Id.rightPageIndicator);
                final ImageView ivl = (ImageView) findViewById(AppResources.Id.leftPageIndicator);
                Logger.info(DisneyActivity.this.logTag, "SingleTap");

                // Taps outside the WebView's left and right edges turn the page and flash the
                // matching side indicator. Taps between the edges toggle the control panel and
                // refresh the bookmark ribbon.
                if (isEdgeTap(event.getX())) {

                    if (controlsVisible) {
                        hideControls();
                    }

                    webView.setTouching(false);
                    webView.setTapPaging(true);

                    if ((event.getX() < webView.getLeftEdge())) {
                        ivl.startAnimation(AnimationUtils.loadAnimation(DisneyActivity.this, AppResources.Anim.tapFade));
                        webView.previousPage();
                    } else if ((event.getX() > webView.getRightEdge())) {
                        ivr.startAnimation(AnimationUtils.loadAnimation(DisneyActivity.this, AppResources.Anim.tapFade));
                        webView.nextPage();
                    }

                } else {

                    if (!controlsVisible) {
                        updatePageLabel();
                        showControls();
                        refreshBookmarkState();
                    } else {
                        hideControls();
                        refreshBookmarkState();
                    }

                }

                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                webView.handleDoubleTap();
                return false;
            }
        }));

        // The bookmark file is loaded on every create, but the save point only when the launching
        // intent asks for it.
        boolean restore = intent.getBooleanExtra(EXTRA_JUST_START, false);
        loadBookmarks();
        if (restore) {
            restoreSavePoint();
            intent.removeExtra(EXTRA_JUST_START);
        }
        // Library items are stamped with the current ISO time as their last read time in the
        // user's local library database.
        if (issueInfo instanceof UserLibraryInfo) {
            OrmUserLibraryDatabaseManager.getInstance(getApplicationContext(), AppContext.getInstance().getSession()
                    .getUserKey())
                    .updateReadedUserLibraryInfo(String.valueOf(((UserLibraryInfo) issueInfo).getIssueCode()),
                            DateUtils.getCurrentIsoTime());
        }
        trackReadStart();
    }

    private void listenPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // On state 1, TelephonyManager.CALL_STATE_RINGING, playback pauses and whether it was
        // playing is recorded. On state 0, CALL_STATE_IDLE, it resumes only if it was playing and
        // the activity is not paused.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                if (state == 1) {
                    if (mediaPlayer != null) {
                        wasPlaying = mediaPlayer.isPlaying();
                    }
                    pauseMedia();
                }
                if (state == 0) {
                    if (!paused) {
                        if (wasPlaying) {
                            playMedia();
                        }
                    }
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void applyThemeConfig() {
        // Sets the shared EpubConfiguation mode that buildPageStyle later reads for CSS colours.
        // An unknown stored theme leaves the mode as it was.
        int theme = AppPrefs.ReadingSettings.getReadingInt(DisneyActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
        if (theme == ReadingTheme.THEME_NORMAL.getValue()) {
            EpubConfiguation.getInstant().setToDefaultMode();
        } else if (theme == ReadingTheme.THEME_NIGHT.getValue()) {
            EpubConfiguation.getInstant().setToNightMode();
        } else if (theme == ReadingTheme.THEME_SEPIA.getValue()) {
            EpubConfiguation.getInstant().setToSepiaMode();
        }
    }

    private void hideControls() {
        // The bookmark ribbon is only animated away when it is currently shown, so bookmarkShown
        // stays in step with the ribbon.
        if (bookmarkShown) {
            hideBookmarkIcon();
            hideTopToolbar();
        }
        controlPanel.startAnimation(AnimationUtils.loadAnimation(DisneyActivity.this, AppResources.Anim.panelHide));
        controlPanel.setVisibility(View.INVISIBLE);
        // Besides hiding the panel, the menu and bars are made unclickable, and controlsVisible is
        // cleared for the tap and fling handlers.
        menuLayout.setClickable(false);
        topBar.setClickable(false);
        bottomBar.setClickable(false);
        controlsVisible = false;
    }

    public void refreshBookmarkState() {
        // Shows the icon and ribbon when the current chapter has a bookmark. Otherwise they are
        // hidden, but only when they were shown.
        if (bookmarkStore.getCurrentBookmarkPage(currentChapter) != null) {
            showBookmarkIcon();
            showTopToolbar();
        } else if (bookmarkShown) {
            hideBookmarkIcon();
            hideTopToolbar();
        }
    }

    private void showControls() {
        // The panel label shows the chapter number counted from 1 and the spine size; chapter
        // index 2 of a 10-item spine reads "page 3 of 10".
        panelPageLabel.setText(("page " + (currentChapter + 1) + " of " + spineReferences.size()));
        controlPanel.setVisibility(View.VISIBLE);
        menuLayout.setClickable(true);
        topBar.setClickable(true);
        bottomBar.setClickable(true);
        controlPanel.startAnimation(AnimationUtils.loadAnimation(DisneyActivity.this, AppResources.Anim.panelShow));
        controlsVisible = true;
    }

    private void checkViewingIssue() {
        if (preferences.getString(KEY_VIEWING_ISSUE_CODE, "").equals("")) {
        }
    }

    private boolean isEdgeTap(float edgeX) {
        // The edges come from the WebView, so any x left of its left edge or right of its right
        // edge counts as a page-turn tap.
        return (edgeX < webView.getLeftEdge()) || (edgeX > webView.getRightEdge());
    }

    public void createLabel(String s) {
        TextView v = new TextView(DisneyActivity.this);
        v.setText(s);
    }

    private void loadChapter() {

        book.getTableOfContents();
        this.tocReferences = book.getTableOfContents().getTocReferences();
        spineReferences = book.getSpine().getSpineReferences();
        String href = "";
        // When currentChapter is outside the spine, href stays empty and the replaced name is
        // resolved against sourceDir.
        if (spineReferences != null && spineReferences.size() > currentChapter) {
            href = spineReferences.get(currentChapter).getResource().getHref();
        }

        // Chapter files are stored under sourceDir with their extension changed to "ob", e.g. a
        // spine href "text/ch1.xhtml" is read from what replaceExtension gives for that path.
        String transformedHref = AppUtils.replaceExtension(href, "ob");

        // Bar heights are read in dp for the page scripts. Before the first layout pass getHeight
        // returns 0, which is why topPanel's onSizeChanged loads the chapter again once it has a
        // height.
        headerHeight = AppUtils.pixelsToDp(topBar.getHeight(), this);
        footerHeight = AppUtils.pixelsToDp(bottomBar.getHeight(), this);

        File file = new File(sourceDir, transformedHref);

        byte[] bytes = AppUtils2.readFile(file, false);
        if (bytes == null) {

            // A missing or unreadable chapter file closes the reader through handleLoadError.
            handleLoadError();
            finish();

        } else {
            String s = new String(bytes);
            chapterCount = spineReferences.size();

            // insertIntoHead places each piece right after the last head tag, so later calls come
            // first. Here the head ends up with the script tail first, then the colour script,
            // then the page style.
            String scriptHead = buildColorScript();
            String withBodyDiv = insertIntoHead(injectHead(s, ""), buildPageStyle(fontSize, true));
            String withColorScript = insertIntoHead(withBodyDiv, scriptHead);
            String html = insertIntoHead(withColorScript, buildScriptTail());

            String withImgTags = s.replace("<image", "<img ")
                    .replace("<img", "<img  style=\"max-width : 100% ; max-height:100%; \" ")
                    .replace("</image>", "</img>")
                    .replace("xlink:href=", "src=");

            final DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            // Sizes come from the chapter's viewport meta tag in CSS pixels and are scaled by the
            // display density; for example width 600 at density 2 gives 1200.
            int contentWidth = (int) (parseContentWidth(html) * density);
            int containtHeight = (int) (parseContentHeight(html) * density);

            // A width of 0 means no "content=" was found, so a meta tag sized to the device is
            // added and the sizes are read again from it.
            if (contentWidth == 0) {
                html = injectDeviceViewport(html);
                contentWidth = (int) (parseContentWidth(html) * density);
                containtHeight = (int) (parseContentHeight(html) * density);
            }

            float ratio;
            int diff;
            // In landscape the ratio is the stored portrait width over the content width and the
            // vertical offset is 0. Otherwise the smaller of the width and height ratios is used
            // so the page fits both ways.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ratio = (float) StorageManager.portraitWidth / contentWidth;
                float r = (float) StorageManager.portraitHeight / containtHeight;
                diff = 0;
            } else {
                ratio = (float) StorageManager.landscapeWidth / contentWidth;
                float r = (float) StorageManager.landscapeHeight / containtHeight;
                if (!(ratio < r)) {
                    ratio = r;
                }

                // diff is half the leftover height times the ratio. For example, landscapeHeight
                // 1800 and content 1200x1600 give ratio 0.9 (1080/1200, smaller than 1800/1600), a
                // scaled height of 1440, and (360/2)*0.9 = 162.
                int scaleHeight = (int) (containtHeight * ratio);
                diff = (int) ((StorageManager.landscapeHeight > scaleHeight ? StorageManager.landscapeHeight - scaleHeight
                        : scaleHeight - StorageManager.landscapeHeight) / 2 * ratio);
            }

            html = injectViewport(injectStyle(html, diff), ratio);
            // Cover pages get their images stretched to the full width.
            if ((html.contains("coverpage")) || html.contains("cover-image")) {
                html = html.replace("<img", "<img width=\"100%\"");
            }

            this.chapterHtml = html;
            chapterFile = file;
            this.setupMediaOverlay(href);
            // The base URL is the chapter file's folder, so relative images, styles and scripts in
            // the chapter resolve against it.
            webView.loadDataWithBaseURL("file://" + chapterFile.getParent() + "/", html, "text/html", "utf-8", null);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            initDisplayBookmark();
        }

    }

    /**
     * Reads the number after the first "width=" that follows "content=". It stops at the next
     * comma, or at the next double quote when the text before that comma is longer than 5
     * characters. For example, content="width=600, height=800" gives 600. With no "content=" the
     * result is 0.
     */
    private int parseContentWidth(String header) {
        int v = 0;

        int wicon = header.indexOf("content=");
        if (wicon == -1) {
            v = 0;
        } else {
            wicon = header.indexOf("width=", wicon);
            final String stringV = header.substring(wicon + "width=".length(), header.indexOf(",", wicon + "width=".length()));
            if (stringV.length() > 5) {
                v = Integer.parseInt(header.substring(wicon + "width=".length(), header.indexOf("\"", wicon + "width=".length())));
            } else {
                v = Integer.parseInt(stringV);
            }
        }
        return v;
    }

    /**
     * Reads the number after "height=" that follows "content=", up to the next double quote, or up
     * to the next comma when no quote follows. For example, content="width=600, height=800" gives
     * 800.
     */
    private int parseContentHeight(String header) {
        int v = 0;

        int hicon = header.indexOf("content=");
        if (hicon == -1) {
            v = 0;
        } else {
            hicon = header.indexOf("height=", hicon);
            final int irichar = header.indexOf("\"", hicon + "height=".length());
            if (irichar != -1) {
                v = Integer.parseInt(header.substring(hicon + "height=".length(), irichar));
            } else {
                v = Integer.parseInt(header.substring(hicon + "height=".length(), header.indexOf(",", hicon + "height=".length())));
            }
        }
        return v;
    }

    private void setupFonts() {
    }

    private String injectViewport(String s, float ratio) {

        // The scale is kept in a field before the meta tag is edited.
        this.scale = ratio;
        // Works on the first meta tag, up to its "/>", and inserts the scale just after the
        // opening quote of its content value. For example, content="width=600, height=800" with
        // ratio 0.9 becomes content=" initial-scale=0.9,width=600, height=800".
        int vstart = s.indexOf("<meta");
        int vend = s.indexOf("/>", vstart);

        String viewport = s.substring(vstart, vend + "/>".length());
        int valueIcon = viewport.indexOf("content=");
        int insertPosition = valueIcon + "content=".length() + 1;
        viewport = viewport.substring(0, insertPosition) + " initial-scale=" + ratio + "," + viewport.substring(insertPosition);

        // Every copy of the original tag text in the page is replaced with the edited tag.
        s = s.replace(s.substring(vstart, vend + "/>".length()), viewport);
        return s;
    }

    private String injectDeviceViewport(String s) {
        int endtag = s.indexOf("</head>");

        // The added tag uses the stored landscape size, for example content="width=1080,
        // height=1800". It goes before every closing head tag.
        String viewport = "<meta name=\"viewport\" content=\"width=" + StorageManager.landscapeWidth + ", height=" + StorageManager.landscapeHeight + "\" />";

        viewport += "</head>";
        s = s.replace("</head>", viewport);
        return s;
    }

    private String injectHead(String header, String content) {
        // Any extra attributes go into the opening body tag. Then the whole body content is
        // wrapped in div#divbodycontent, which the tail script measures to centre the page
        // vertically.
        header = header.replace("<body", "<body " + content);
        String tag = extractBodyTag(header);
        String result = new String(header);

        result = result.replace(tag, tag + "<div id =\"divbodycontent\">");
        String endDiv = "</div>";
        String t2 = "</body>";
        result = result.replace("</body>", endDiv + t2);
        return result;
    }

    private String extractBodyTag(String header) {
        // Returns the opening body tag with its attributes, up to and including the next ">"; for
        // example, <body class="c1"> is returned whole.
        int start = header.indexOf("<body");
        int end = header.indexOf(">", start);

        return header.substring(start, end + 1);
    }

    private String extractBodyEndTag(String header) {
        // Returns the closing body tag up to and including its ">".
        int start = header.indexOf("</body");
        int end = header.indexOf(">", start);

        return header.substring(start, end + 1);
    }

    private void initViews() {

        // preferences is first created here, so everything that reads it must run after
        // setupLayout.
        preferences = DisneyActivity.this.getSharedPreferences(PREF_EPUB_SETTING, Context.MODE_PRIVATE);
        infoText = new TextView(DisneyActivity.this);
        infoText.setTextColor(Color.WHITE);

        mediaButton = (ImageView) findViewById(AppResources.Id.mediaButton);
        mediaIcon = (ImageView) findViewById(AppResources.Id.mediaIcon);
        audioButton = (ImageView) findViewById(AppResources.Id.audioButton);

        // The media controls start visible only for books with a media overlay. setupMediaOverlay
        // hides them again for chapters that have no segments.
        if (readerHost.getEpubPackage().getEpubInfo().isMediaOverLay()) {
            setMediaControlsVisibility(View.VISIBLE);
        }

        // One toggle is shared by the three media views. It does nothing until setupMediaOverlay
        // has created a player.
        View.OnClickListener music = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pauseMedia();
                    } else {
                        playMedia();
                    }
                }
            }
        };
        mediaIcon.setOnClickListener(music);
        mediaButton.setOnClickListener(music);
        audioButton.setOnClickListener(music);

        webContainer = (LinearLayout) findViewById(AppResources.Id.webContainer);
        webContainer.setOrientation(LinearLayout.VERTICAL);
        webContainer.setBackgroundColor(0xFFF0E6D0);

        webView = (ObEpubDisneyWebView) webContainer.findViewById(AppResources.Id.epubWebView);
        // The single-page lock is read from the preferences file written by toggleSinglePageLock.
        webView.setSinglePage(preferences.getBoolean(KEY_LOCK_SINGLE_PAGE, false));
        webView.setListener(pageListener);

        webView.setLongClickable(true);

        WebChromeClient chromeClient = new WebChromeClient();
        webView.setWebChromeClient(chromeClient);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // links to other chapters of the book open them in this reader
                if (url.contains(chapterFile.getParent())) {
                    final File file = new File(url);
                    String href = file.getName();
                    int index = findChapterIndex(href);
                    if (index > -1) {
                        openChapter(index);
                    }
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageLoadCount++;

                // The WebView is told the page is ready first. refreshPageLayout is posted so it
                // runs after the current message, once the WebView has handled the new content.
                webView.notifyPageReady();
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.refreshPageLayout();
                    }
                });

                // The highlight loop restarts on each finished load of a media-overlay book unless
                // playback was paused, which carries narration across chapters.
                if (readerHost.getEpubPackage().getEpubInfo().isMediaOverLay() && !mediaPaused) {
                    startMediaSync();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links that AppUtils.LinkOpener can open are handled outside the WebView, and
                // true stops the WebView from loading them.
                if (AppUtils.LinkOpener.openLink(DisneyActivity.this, url)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

        });

        // The custom touch listener, which feeds the gesture detector, is installed only after the
        // WebView settings and the detector's callers are set up.
        setTouchEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.pageDown(false);
        webView.pageUp(false);
        // The wide viewport and overview mode make the WebView follow the viewport meta tag and
        // the initial-scale that injectViewport writes.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // JavaScript is required for the injected jQuery, colour and tap scripts, and file access
        // is required for loading chapter files and assets.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowContentAccess(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // The starting font size is the WebView's default. onRestoreInstanceState can later
        // replace it with the saved size.
        fontSize = webView.getSettings().getDefaultFontSize();

        // The panel and bars must be found before the hideControls call below, which touches all
        // of them.
        controlPanel = (RelativeLayout) findViewById(AppResources.Id.controlPanel);
        bottomBar = (RelativeLayout) findViewById(AppResources.Id.bottomBar);
        topBar = (RelativeLayout) findViewById(AppResources.Id.topBar);
        menuLayout = (LinearLayout) findViewById(AppResources.Id.menuLayout);

        if (controlsVisible == true) {
            hideControls();
        }

    }

    private void startMediaSync() {
        // Removes any pending run first, so only one highlight chain is active, then runs the
        // first step at once from segment 0.
        segmentIndex = 0;
        mediaHandler.removeCallbacks(mediaSyncRunnable);
        this.mediaSyncRunnable.run();
    }

    private void stopMediaSync() {
        // Cancels the next scheduled highlight and repaints every segment in the theme colour.
        mediaHandler.removeCallbacks(mediaSyncRunnable);
        resetHighlights();
    }

    private void resetHighlights() {
        segmentIndex = 0;
        if (mediaSegments != null) {
            for (MediaSegment s : mediaSegments) {
                // Each fragment is repainted without caching, so the colours cached in the page by
                // earlier highlights are left unchanged.
                webView.loadUrl("javascript:setColorById(" + toJsString(s.getFragment()) + " , " + toJsString(webView.getThemeColor()) + " , false); ");
            }
        }
    }

    /**
     * Builds a single-quoted JavaScript string literal from any value, with null giving 'null'.
     */
    private static String toJsString(Object value) {
        String s = String.valueOf(value);
        StringBuilder b = new StringBuilder(s.length() + 2);
        b.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == ' ') {
                b.append(c);
            } else {
                b.append(String.format("\\u%04x", (int) c));
            }
        }
        b.append('\'');
        return b.toString();
    }

    public void setTouchEnabled(boolean isPressEnble) {
        if (isPressEnble) {
            // The listener returns false in the unlocked case, so the WebView still gets the event
            // after the gesture detector and this bookkeeping have seen it.
            webView.setOnTouchListener(new View.OnTouchListener() {
                float downX = 0.0f;

                float upX = 0.0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = true;
                    // While the WebView reports touchLocked, touches are consumed without reaching
                    // the gesture detector.
                    if (!webView.touchLocked) {
                        boolean detect = gestureDetector.onTouchEvent(event);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {

                            case MotionEvent.ACTION_DOWN:
                                // Each touch-down records the current page as the display bookmark
                                // and sends a page view, before any page turn starts.
                                pageListener.onPageChangedSavePosition();
                                webView.setTouching(true);
                                downX = event.getX();
                                Logger.debug(DisneyActivity.this.logTag + "onAction Down", "" + downX);
                                break;
                            case MotionEvent.ACTION_UP:
                                upX = event.getX();
                                Logger.debug(DisneyActivity.this.logTag + "onAction Up", "" + upX);
                                webView.setTouching(false);
                                // falls through to the cancel handling
                            case MotionEvent.ACTION_CANCEL:
                                upX = event.getX();
                                // A lift or cancel that the detector did not consume hides an open
                                // control panel.
                                if (!detect && controlsVisible) {
                                    hideControls();
                                }
                                break;
                            default:
                                break;
                        }
                        result = false;
                    }
                    return result;
                }
            });
        } else {

            // The disabled mode consumes every touch, so neither paging nor taps reach the
            // WebView.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    public boolean isMovedLeft(float downX, float upX) {
        // Only compares the x values; the distance moved is not checked.
        return upX < downX;
    }

    public boolean isMovedRight(float downX, float upX) {
        return upX > downX;
    }

    private void toggleSinglePageLock() {

        boolean isSinglePageLock = webView.isSinglePage();
        // Loading is stopped before the mode flips. The chapter is reloaded only outside portrait,
        // where the single and double layouts differ.
        webView.stopPageLoading();
        if (isSinglePageLock) {
            webView.setSinglePage(!isSinglePageLock);
            singlePageButton.setImageResource(AppResources.DrawableIds.singlePageOff);

            if (!AppUtils.isPortrait(DisneyActivity.this)) {
                webView.stopPageLoading();
                reloadChapter(currentChapter, currentChapter);
            }

        } else {
            webView.setSinglePage(!isSinglePageLock);
            singlePageButton.setImageResource(AppResources.DrawableIds.singlePageOn);

            if (!AppUtils.isPortrait(DisneyActivity.this)) {
                webView.stopPageLoading();
                reloadChapter(currentChapter, currentChapter);
            }

        }
        // The new lock state is stored with commit, which writes synchronously, so initViews reads
        // it on the next create.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_LOCK_SINGLE_PAGE, !isSinglePageLock);
        editor.commit();
    }

    private void setupLayout() {
        // The layout must be set before initViews looks up its views, and initViews must run
        // before setupToolbars, which uses controlPanel, the WebView and the labels.
        setContentView(AppResources.Layout2.disneyReader);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initViews();
        pageLabel = (TextView) findViewById(AppResources.Id.pageLabel);
        bookTitleLabel = (TextView) findViewById(AppResources.Id.bookTitleLabel);
        chapterTitleLabel = (TextView) findViewById(AppResources.Id.chapterTitleLabel);
        setupToolbars();
    }

    /**
     * Builds the chapter and bookmark dialog with the style for the stored theme, and as a side
     * effect sets the shared EpubConfiguation mode. Returns null for any other id, or when the
     * WebView, spine list, current chapter or book is missing.
     */
    private Dialog createThemeDialog(int id) {
        Dialog dialog = null;
        // The style follows the stored reading theme and defaults to 0 when the theme is unknown.
        if (id == DIALOG_TOC) {
            int style = 0;
            int theme = AppPrefs.ReadingSettings.getReadingInt(DisneyActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
            if (theme == ReadingTheme.THEME_NORMAL.getValue()) {
                style = AppResources.Styles.reader_dialog_normal;
                EpubConfiguation.getInstant().setToDefaultMode();
            } else if (theme == ReadingTheme.THEME_NIGHT.getValue()) {
                style = AppResources.Styles.reader_dialog_night;
                EpubConfiguation.getInstant().setToNightMode();
            } else if (theme == ReadingTheme.THEME_SEPIA.getValue()) {
                style = AppResources.Styles.reader_dialog_sepia;
                EpubConfiguation.getInstant().setToSepiaMode();
            }

            if (this != null && webView != null && spineReferences != null && spineReferences.get(currentChapter) != null && spineReferences.get(currentChapter).getResource() != null && book != null) {

                tocDialog = new ChapterChooserDialog(this, webView.getCurrentPage(),
                        webView.getSettings().getDefaultFontSize(), spineReferences.get(currentChapter).getResource().getTitle(), book, bookmarkStore.getListALL(), style,
                        new ChapterDialogBase.ChapterSelectListener() {

                            // A page picked in another chapter reloads that chapter first.
                            // goToPage then gets true, so the WebView treats the jump as coming
                            // after a chapter change.
                            @Override
                            public void onPageSelected(int chapter, int page) {
                                boolean isChapterChanged = false;
                                if (currentChapter != chapter) {
                                    isChapterChanged = true;
                                    // Holds the chapter index being left; it is passed to
                                    // reloadChapter as the previous chapter.
                                    int tempPage = currentChapter;
                                    currentChapter = chapter;
                                    updateChapterTitle();
                                    reloadChapter(tempPage, currentChapter);
                                }
                                webView.goToPage(page, isChapterChanged);
                            }

                            @Override
                            public void onBookmarkSelected(BookMarkEpubInfo info) {

                                boolean isChapterChanged = false;

                                int chapter = info.getChapter();

                                if (currentChapter != chapter) {
                                    isChapterChanged = true;
                                    int tempPage = currentChapter;
                                    currentChapter = chapter;
                                    reloadChapter(tempPage, currentChapter);
                                }
                                // Same flow as picking a page, but the WebView positions itself
                                // from the bookmark entry.
                                webView.goToBookmark(info, isChapterChanged);
                            }

                            @Override
                            public void onBookmarkRemoved(BookMarkEpubInfo info) {
                                // Removing a bookmark writes the whole list to disk at once.
                                bookmarkStore.removeBookmark(info);
                                saveBookmarks();
                            }

                            @Override
                            public void onTabSelected(int seletedTab) {
                                // The chosen tab is remembered so the dialog reopens on it and the
                                // choice survives a recreate through STATE_TAB_TOC.
                                if (seletedTab == AppResources.Id.bookmarkTab) {
                                    bookmarkTabSelected = true;
                                } else {
                                    bookmarkTabSelected = false;
                                }
                            }

                        }, bookmarkTabSelected);

                tocDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing showingToc and the tab choice on dismiss stops saveState from
                        // asking for the dialog to be reopened after a recreate.
                        DialogHelper2.dismiss(DisneyActivity.this, tocDialog);
                        tocDialog = null;
                        showingToc = false;
                        bookmarkTabSelected = false;
                    }
                });

                dialog = tocDialog;
            }
        }
        return dialog;
    }

    private void openChapter(int chapter) {
        // Keeps the chapter being left, switches to the linked chapter, updates the title labels
        // and reloads.
        int tempPage = currentChapter;
        currentChapter = chapter;
        updateChapterTitle();
        reloadChapter(tempPage, currentChapter);
    }

    private int findChapterIndex(String chapter) {
        // Returns the spine index whose href equals the given name exactly, or -1 when none
        // matches.
        int result = -1;
        for (int i = 0; i < spineReferences.size(); i++) {
            String name = spineReferences.get(i).getResource().getHref();

            if (name.equals(chapter)) {
                return i;
            }
        }
        return result;
    }

    private void updateChapterTitle() {
        // An out-of-range index keeps the previous title, and the top label and panel label are
        // both updated.
        if (currentChapter < spineReferences.size()) {
            chapterTitle = spineReferences.get(currentChapter).getResource().getTitle();
        }

        chapterTitleLabel.setText(chapterTitle);
        panelChapterTitle.setText(chapterTitle);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // The same chapter and bookmark dialog as createThemeDialog, reached through the
        // activity's showDialog mechanism. Any other id is passed to the superclass.
        if (id == DIALOG_TOC) {

            int style = 0;
            int theme = AppPrefs.ReadingSettings.getReadingInt(DisneyActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
            if (theme == ReadingTheme.THEME_NORMAL.getValue()) {
                style = AppResources.Styles.reader_dialog_normal;
                EpubConfiguation.getInstant().setToDefaultMode();
            } else if (theme == ReadingTheme.THEME_NIGHT.getValue()) {
                style = AppResources.Styles.reader_dialog_night;
                EpubConfiguation.getInstant().setToNightMode();
            } else if (theme == ReadingTheme.THEME_SEPIA.getValue()) {
                style = AppResources.Styles.reader_dialog_sepia;
                EpubConfiguation.getInstant().setToSepiaMode();
            }

            tocDialog = new ChapterChooserDialog(this, webView.getCurrentPage(), webView.getSettings().getDefaultFontSize(), spineReferences.get(currentChapter).getResource()
                    .getTitle(), book, bookmarkStore.getListALL(), style, new ChapterDialogBase.ChapterSelectListener() {

                @Override
                public void onPageSelected(int chapter, int page) {
                    boolean isChapterChanged = false;
                    if (currentChapter != chapter) {
                        isChapterChanged = true;
                        int tempPage = currentChapter;
                        currentChapter = chapter;
                        // The title is stored here, and reloadChapter updates both labels from the
                        // spine when it runs.
                        chapterTitle = spineReferences.get(chapter).getResource().getTitle();
                        reloadChapter(tempPage, currentChapter);
                    }
                    webView.goToPage(page, isChapterChanged);
                }

                @Override
                public void onBookmarkSelected(BookMarkEpubInfo info) {

                    boolean isChapterChanged = false;

                    int chapter = info.getChapter();

                    if (currentChapter != chapter) {
                        isChapterChanged = true;
                        int tempPage = currentChapter;
                        currentChapter = chapter;
                        reloadChapter(tempPage, currentChapter);
                    }
                    webView.goToBookmark(info, isChapterChanged);
                }

                @Override
                public void onBookmarkRemoved(BookMarkEpubInfo info) {
                    bookmarkStore.removeBookmark(info);
                    saveBookmarks();
                }

                @Override
                public void onTabSelected(int seletedTab) {
                    if (seletedTab == AppResources.Id.bookmarkTab) {
                        bookmarkTabSelected = true;
                    } else {
                        bookmarkTabSelected = false;
                    }
                }

            }, bookmarkTabSelected);

            tocDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // On dismiss a dialog is built through createThemeDialog and dismissed through
                    // DialogHelper2, then the reference is cleared.
                    DialogHelper2.dismiss(DisneyActivity.this, createThemeDialog(DIALOG_TOC));
                    tocDialog = null;
                }
            });

            dialog = tocDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Records whether the dialog was open so that onRestoreInstanceState can open it again
        // after the activity is recreated.
        if (tocDialog != null) {
            if (tocDialog.isShowing()) {
                showingToc = true;
            }
        }

        Dialog toc = tocDialog;
        if (toc != null) {
            // The dialog is dismissed before the state is saved so its window does not stay tied
            // to the activity being torn down.
            DialogHelper2.dismiss(DisneyActivity.this, toc);
        }
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    private Bundle saveState(Bundle outState) {

        try {
            // The current system brightness is saved so that restorePagePosition can apply it
            // after the recreate. When the setting is missing, the earlier value of
            // savedBrightness is used.
            savedBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        outState.putInt(STATE_CURRENT_PAGE, currentChapter);
        outState.putInt(STATE_FONT_SIZE, webView.getSettings().getDefaultFontSize());
        // The position is saved as the value AppUtils.ratio gives, not as a page number, because
        // the page count can change after a rotation or font change.
        outState.putFloat(STATE_PAGE_PROPORTION, AppUtils.ratio(webView.getPageCount(), webView.getCurrentPage()));
        outState.putString(STATE_FONT_FAMILY, fontFamily);
        outState.putInt(STATE_BRIGHTNESS, savedBrightness);
        outState.putBoolean(STATE_TOC, showingToc);
        outState.putBoolean(STATE_TAB_TOC, bookmarkTabSelected);

        return outState;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a new reading-time stretch, and narration restarts when onPause found
        // it playing.
        paused = false;
        readStartTime = System.currentTimeMillis();
        if (wasPlaying) {
            playMedia();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The platform calls this after onStart, so the chapter has already begun loading.
        // restoringState makes restorePagePosition apply the saved position and brightness on the
        // next page-ready event.
        super.onRestoreInstanceState(savedInstanceState);
        currentChapter = savedInstanceState.getInt(STATE_CURRENT_PAGE);
        fontSize = savedInstanceState.getInt(STATE_FONT_SIZE);
        pageProportion = savedInstanceState.getFloat(STATE_PAGE_PROPORTION);
        fontFamily = savedInstanceState.getString(STATE_FONT_FAMILY);
        restoringState = true;
        savedBrightness = savedInstanceState.getInt(STATE_BRIGHTNESS);
        showingToc = savedInstanceState.getBoolean(STATE_TOC);
        bookmarkTabSelected = savedInstanceState.getBoolean(STATE_TAB_TOC);
        // The saved font size is applied to the WebView straight away, so the page being loaded
        // uses it.
        webView.getSettings().setDefaultFontSize(fontSize);
        if (showingToc) {
            // The references are refreshed before the dialog is rebuilt, since the dialog reads
            // the current chapter's title from the spine.
            if (book != null) {
                tocReferences = book.getTableOfContents().getTocReferences();
                spineReferences = book.getSpine().getSpineReferences();
            }
            DialogHelper2.show(DisneyActivity.this, createThemeDialog(DIALOG_TOC));
        }
    }

    private void setupToolbars() {
        setupThemeButton();
        setupTopButtons();
        panelPageLabel = (TextView) findViewById(AppResources.Id.panelPageLabel);
        panelBookTitle = (AutoResizeTextView) findViewById(AppResources.Id.panelBookTitle);
        panelChapterTitle = (AutoResizeTextView) findViewById(AppResources.Id.panelChapterTitle);
        // Several of the buttons and labels below are created in code. topPanel and bottomPanel
        // are added to controlPanel, and the highlight images go into those panels.
        singlePageButton = new ImageButton(this);
        singlePageButton.setBackgroundColor(Color.TRANSPARENT);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        final ImageButton setting = new ImageButton(this);

        setting.setImageResource(AppResources.DrawableIds.settingsIcon);
        setting.setBackgroundColor(Color.TRANSPARENT);
        bookmarkButton = new ImageButton(this);
        bookmarkButton.setImageResource(AppResources.DrawableIds.bookmarkIcon);
        bookmarkButton.setBackgroundColor(Color.TRANSPARENT);
        bookmarkIcon = new ImageButton(this);

        bookmarkIcon.setImageResource(AppResources.DrawableIds.bookmarkRibbonIcon);

        bookmarkIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bookmarkIcon.setPadding(bookmarkIcon.getPaddingLeft(), 0, bookmarkIcon.getPaddingRight(), 0);
        bookmarkIcon.setBackgroundColor(Color.TRANSPARENT);
        titleText = new TextView(this);
        titleText.setText("Steve Job");
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(Gravity.CENTER);
        topPanel = new RelativeLayout(this) {

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // topPanel has a height only after the first layout pass; from then on the bar
                // heights that loadChapter reads are real.
                super.onSizeChanged(w, h, oldw, oldh);
                // the chapter is loaded once the panel has been laid out
                if (h > 0) {

                    loadChapter();
                    // The pending save-point jump is used once and then cleared, so later size
                    // changes load the chapter without jumping.
                    final boolean init = pendingRestore;

                    if (init) {
                        webView.goToPage(savedPage, true);
                        pendingRestore = false;
                    }

                    // After moving back a chapter, the WebView re-enters its current page with the
                    // chapter-changed flag, once.
                    if (previousChapterPending) {
                        webView.goToPage(webView.getCurrentPage(), true);
                        previousChapterPending = false;
                    }

                    panelBookTitle.setText(book.getTitle());
                    bookTitleLabel.setText(book.getTitle());
                    updateChapterTitle();
                }
            }

        };

        RelativeLayout.LayoutParams MLParma = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        MLParma.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        setting.setLayoutParams(MLParma);

        RelativeLayout.LayoutParams BMParma = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        BMParma.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        BMParma.addRule(RelativeLayout.CENTER_VERTICAL);
        bookmarkButton.setLayoutParams(BMParma);

        RelativeLayout.LayoutParams MDParma = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        MDParma.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText.setLayoutParams(MDParma);

        RelativeLayout.LayoutParams MDParmafiller = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        topPanel.setLayoutParams(MDParmafiller);

        // controlPanel must already have been found by initViews, which setupLayout calls first.
        controlPanel.addView(topPanel);

        bottomPanel = new RelativeLayout(this);

        RelativeLayout.LayoutParams placeRight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        placeRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams tabLModeParma = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        singlePageButton.setLayoutParams(tabLModeParma);

        RelativeLayout.LayoutParams tabLModeParma2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tabLModeParma2.addRule(RelativeLayout.CENTER_IN_PARENT);
        infoText.setLayoutParams(tabLModeParma2);

        RelativeLayout.LayoutParams fillParmaV3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fillParmaV3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        controlPanel.addView(bottomPanel);

        singlePageButton.setOnTouchListener(settingsTouchListener);
        setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                DialogHelper2.show(DisneyActivity.this, createThemeDialog(DIALOG_TOC));
            }
        });

        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });

        singlePageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSinglePageLock();
            }
        });

        // The single-page button is created but hidden; the page mode button in the layout calls
        // the same toggle.
        singlePageButton.setVisibility(View.INVISIBLE);

        // Both highlight images take the intrinsic size of the single-page-off drawable, and
        // animateHighlight later moves them over the touched button.
        Drawable drawable = getResources().getDrawable(AppResources.DrawableIds.singlePageOff);

        if (settingsHighlight == null) {
            settingsHighlight = new ImageView(getApplicationContext());
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            settingsHighlight.setLayoutParams(param);
            settingsHighlight.setImageDrawable(getResources().getDrawable(
                    AppResources.DrawableIds.buttonHighlight));
            settingsHighlight.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The highlights start fully transparent and are only shown while a button is pressed.
            settingsHighlight.setAlpha(0);
            bottomPanel.addView(settingsHighlight);
        }

        if (bookmarkHighlight == null) {
            bookmarkHighlight = new ImageView(getApplicationContext());
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            bookmarkHighlight.setLayoutParams(param);
            bookmarkHighlight.setImageDrawable(getResources().getDrawable(
                    AppResources.DrawableIds.buttonHighlight));
            bookmarkHighlight.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bookmarkHighlight.setAlpha(0);
            topPanel.addView(bookmarkHighlight);
        }

        bookmarkButton.setOnTouchListener(bookmarkTouchListener);
        setting.setOnTouchListener(bookmarkTouchListener);

        RelativeLayout.LayoutParams fillParmaV4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        fillParmaV4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        fillParmaV4.topMargin = -getResources().getDrawable(AppResources.DrawableIds.bookmarkRibbonIcon).getIntrinsicHeight();
    }

    private void applyThemeColors() {

        // Reads the stored theme again each time. Night gives white labels and the other two
        // themes give black; an unknown value changes nothing.
        readingTheme = AppPrefs.ReadingSettings.getReadingInt(DisneyActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
        if (readingTheme == ReadingTheme.THEME_NORMAL.getValue()) {
            themeButton.setImageResource(AppResources.DrawableIds.themeNormalIcon);
            pageLabel.setTextColor(Color.BLACK);
            bookTitleLabel.setTextColor(Color.BLACK);
            chapterTitleLabel.setTextColor(Color.BLACK);
        } else if (readingTheme == ReadingTheme.THEME_NIGHT.getValue()) {
            themeButton.setImageResource(AppResources.DrawableIds.themeNightIcon);
            pageLabel.setTextColor(Color.WHITE);
            bookTitleLabel.setTextColor(Color.WHITE);
            chapterTitleLabel.setTextColor(Color.WHITE);
        } else if (readingTheme == ReadingTheme.THEME_SEPIA.getValue()) {
            themeButton.setImageResource(AppResources.DrawableIds.themeSepiaIcon);
            pageLabel.setTextColor(Color.BLACK);
            bookTitleLabel.setTextColor(Color.BLACK);
            chapterTitleLabel.setTextColor(Color.BLACK);
        }
    }

    private void setupTopButtons() {
        final ImageView more = (ImageView) findViewById(AppResources.Id.tocButton);
        final ImageView select = (ImageView) findViewById(AppResources.Id.bookmarkButton);
        bookmarkRibbon = (ImageView) findViewById(AppResources.Id.bookmarkRibbon);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves both buttons and tells them apart by view id: the bookmark
                // button toggles the bookmark and the other opens the chapter dialog.
                if (v.getId() == select.getId()) {
                    toggleBookmark();
                } else if (v.getId() == more.getId()) {
                    DialogHelper2.show(DisneyActivity.this, createThemeDialog(DIALOG_TOC));
                }
            }
        };

        more.setOnClickListener(listener);
        select.setOnClickListener(listener);
        select.setOnTouchListener(bookmarkTouchListener);
    }

    private void showTopToolbar() {
        // The animation is built once, on the first call, from the ribbon's height at that moment,
        // and reused after. fillAfter keeps the ribbon at its end position.
        if (ribbonShowAnimation == null) {
            ribbonShowAnimation = new TranslateAnimation(0, 0, -bookmarkRibbon.getHeight(), 0);
            ribbonShowAnimation.setDuration(250);
            ribbonShowAnimation.setFillAfter(true);
        }
        bookmarkRibbon.setVisibility(View.VISIBLE);
        bookmarkRibbon.startAnimation(ribbonShowAnimation);
        bookmarkShown = true;
    }

    private void hideTopToolbar() {
        // The same lazy build as the show animation, moving the ribbon up by its height;
        // bookmarkShown is cleared so hideControls skips it next time.
        if (ribbonHideAnimation == null) {
            ribbonHideAnimation = new TranslateAnimation(0, 0, 0, -bookmarkRibbon.getHeight());
            ribbonHideAnimation.setDuration(250);
            ribbonHideAnimation.setFillAfter(true);
        }
        bookmarkRibbon.setVisibility(View.INVISIBLE);
        bookmarkRibbon.startAnimation(ribbonHideAnimation);
        bookmarkShown = false;
    }

    private void setupThemeButton() {
        // Clears the panel background that each menu darkens when it opens, so the panel looks
        // normal again once a menu closes.
        final MenuDismissListener dismissListener = new MenuDismissListener() {
            @Override
            public void onMenuDismissed() {
                controlPanel.setBackgroundColor(Color.TRANSPARENT);
            }
        };
        themeButton = (ImageView) findViewById(AppResources.Id.themeButton);
        // The icon shows the stored theme, and any value other than sepia or night shows the
        // normal icon.
        int theme = AppPrefs.ReadingSettings.getReadingInt(DisneyActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
        if (theme == ReadingTheme.THEME_SEPIA.getValue()) {
            themeButton.setImageResource(AppResources.DrawableIds.themeSepiaIcon);
        } else if (theme == ReadingTheme.THEME_NIGHT.getValue()) {
            themeButton.setImageResource(AppResources.DrawableIds.themeNightIcon);
        } else {
            themeButton.setImageResource(AppResources.DrawableIds.themeNormalIcon);
        }
        final PopupMenuHelper themeMenu = new PopupMenuHelper(this);
        final ThemeChangeListener themeListener = new ThemeChangeListener() {
            @Override
            public void onNormalSelected() {
                // Each theme choice acts only when it differs from the stored one. It saves the
                // new theme, stops loading, writes a save point with pendingRestore set, switches
                // the shared colour mode, closes the chapter dialog and reloads the chapter.
                if (AppPrefs.ReadingSettings.getReadingInt(DisneyActivity.this, ReadingTheme.THEME_NORMAL,
                        ReadingKey.KEY_THEME) != ReadingTheme.THEME_NORMAL.getValue()) {
                    pageLabel.setTextColor(Color.BLACK);
                    bookTitleLabel.setTextColor(Color.BLACK);
                    chapterTitleLabel.setTextColor(Color.BLACK);
                    AppPrefs.ReadingSettings.setReadingInt(DisneyActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
                    webView.stopPageLoading();
                    writeSavePoint();
                    pendingRestore = true;
                    // The shared mode must change before reloadChapter, because buildPageStyle
                    // reads its CSS colours while building the new page.
                    EpubConfiguation.getInstant().setToDefaultMode();
                    DialogHelper2.dismiss(DisneyActivity.this, createThemeDialog(DIALOG_TOC));
                    tocDialog = null;
                    themeButton.setImageResource(AppResources.DrawableIds.themeNormalIcon);
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onSepiaSelected() {
                if (AppPrefs.ReadingSettings.getReadingInt(DisneyActivity.this, ReadingTheme.THEME_NORMAL,
                        ReadingKey.KEY_THEME) != ReadingTheme.THEME_SEPIA.getValue()) {
                    pageLabel.setTextColor(Color.BLACK);
                    bookTitleLabel.setTextColor(Color.BLACK);
                    chapterTitleLabel.setTextColor(Color.BLACK);
                    AppPrefs.ReadingSettings.setReadingInt(DisneyActivity.this, ReadingTheme.THEME_SEPIA, ReadingKey.KEY_THEME);
                    webView.stopPageLoading();
                    writeSavePoint();
                    pendingRestore = true;
                    EpubConfiguation.getInstant().setToSepiaMode();
                    DialogHelper2.dismiss(DisneyActivity.this, createThemeDialog(DIALOG_TOC));
                    tocDialog = null;
                    themeButton.setImageResource(AppResources.DrawableIds.themeSepiaIcon);
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onNightSelected() {
                if (AppPrefs.ReadingSettings.getReadingInt(DisneyActivity.this, ReadingTheme.THEME_NORMAL,
                        ReadingKey.KEY_THEME) != ReadingTheme.THEME_NIGHT.getValue()) {
                    pageLabel.setTextColor(Color.WHITE);
                    bookTitleLabel.setTextColor(Color.WHITE);
                    chapterTitleLabel.setTextColor(Color.WHITE);
                    AppPrefs.ReadingSettings.setReadingInt(DisneyActivity.this, ReadingTheme.THEME_NIGHT, ReadingKey.KEY_THEME);
                    webView.stopPageLoading();
                    writeSavePoint();
                    pendingRestore = true;
                    EpubConfiguation.getInstant().setToNightMode();
                    DialogHelper2.dismiss(DisneyActivity.this, createThemeDialog(DIALOG_TOC));
                    tocDialog = null;
                    themeButton.setImageResource(AppResources.DrawableIds.themeNightIcon);
                    reloadChapter(currentChapter, currentChapter);
                }
            }
        };
        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                themeMenu.setMenuDismissListener(dismissListener);
                // The panel background is darkened while the theme menu is open; dismissListener
                // clears it again.
                controlPanel.setBackgroundColor(Color.parseColor("#33000000"));
                themeMenu.showThemeMenu(themeButton, themeListener,
                        AppPrefs.ReadingSettings.getReadingInt(DisneyActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME));
            }
        });
        brightnessButton = (ImageView) findViewById(AppResources.Id.brightnessButton);
        final PopupMenuHelper brightnessMenu = new PopupMenuHelper(this);
        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The brightness menu opens only with WRITE_SETTINGS granted. Without it the first
                // tap opens the system permission screen instead.
                if (checkPermission(true)) {
                    brightnessMenu.setMenuDismissListener(dismissListener);
                    controlPanel.setBackgroundColor(Color.parseColor("#33000000"));
                    brightnessMenu.showBrightnessMenu(v);
                }
            }
        });
        final ImageView pageModeButton = (ImageView) findViewById(AppResources.Id.pageModeButton);
        // Outside portrait the page mode button is hidden, but toggleSinglePageLock can still be
        // reached through the hidden single-page button's listener.
        if (!AppUtils.isPortrait(this)) {
            pageModeButton.setVisibility(View.GONE);
        }
        if (webView.isSinglePage()) {
            pageModeButton.setImageResource(AppResources.DrawableIds.singlePageModeIcon);
        } else {
            pageModeButton.setImageResource(AppResources.DrawableIds.doublePageModeIcon);
        }
        pageModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSinglePageLock();
                if (webView.isSinglePage()) {
                    pageModeButton.setImageResource(AppResources.DrawableIds.singlePageModeIcon);
                } else {
                    pageModeButton.setImageResource(AppResources.DrawableIds.doublePageModeIcon);
                }
            }
        });
        final ImageView orientationButton = (ImageView) findViewById(AppResources.Id.orientationLockButton);
        // Reading the stored lock also applies it at start: unlocked follows the full sensor,
        // locked fixes the orientation AppUtils.getLockedOrientation returns.
        if (!AppPrefs.ReadingSettings.getReadingBoolean(this, ReadingKey.KEY_LOCK_SCREEN)) {
            orientationButton.setImageResource(AppResources.DrawableIds.orientationUnlockedIcon);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            orientationButton.setImageResource(AppResources.DrawableIds.orientationLockedIcon);
            setRequestedOrientation(AppUtils.getLockedOrientation(this));
        }
        orientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppPrefs.ReadingSettings.getReadingBoolean(DisneyActivity.this, ReadingKey.KEY_LOCK_SCREEN)) {
                    AppPrefs.ReadingSettings.setReadingBoolean(DisneyActivity.this, true, ReadingKey.KEY_LOCK_SCREEN);
                    int orientation = AppUtils.getLockedOrientation(DisneyActivity.this);
                    setRequestedOrientation(orientation);
                    orientationButton.setImageResource(AppResources.DrawableIds.orientationLockedIcon);
                } else {
                    AppPrefs.ReadingSettings.setReadingBoolean(DisneyActivity.this, false, ReadingKey.KEY_LOCK_SCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    orientationButton.setImageResource(AppResources.DrawableIds.orientationUnlockedIcon);
                }
            }
        });
        final ImageView fontButton = (ImageView) findViewById(AppResources.Id.fontButton);
        final PopupMenuHelper fontMenu = new PopupMenuHelper(this);
        // With no font restored from saved state, the reader starts with sans-serif.
        if (fontFamily == null) {
            fontFamily = FONT_SANS_SERIF;
        }
        final FontChangeListener fontListener = new FontChangeListener() {
            @Override
            public void onSansSerifSelected() {
                if (!fontFamily.equalsIgnoreCase(FONT_SANS_SERIF)) {
                    // Each font choice keeps the reading position as a ratio before reloading;
                    // fontChanged then makes restorePagePosition convert it back to a page once
                    // the page is ready.
                    fontChangeProportion = AppUtils.ratio(webView.getPageCount(), webView.getCurrentPage());
                    fontFamily = FONT_SANS_SERIF;
                    fontChanged = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onMonospaceSelected() {
                if (!fontFamily.equalsIgnoreCase(FONT_MONOSPACE)) {
                    fontChangeProportion = AppUtils.ratio(webView.getPageCount(), webView.getCurrentPage());
                    fontFamily = FONT_MONOSPACE;
                    fontChanged = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onSerifSelected() {
                if (!fontFamily.equalsIgnoreCase(FONT_SERIF)) {
                    fontChangeProportion = AppUtils.ratio(webView.getPageCount(), webView.getCurrentPage());
                    fontFamily = FONT_SERIF;
                    fontChanged = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onAngsimaSelected() {
                if (!fontFamily.equalsIgnoreCase(FONT_ANGSIMA)) {
                    fontChangeProportion = AppUtils.ratio(webView.getPageCount(), webView.getCurrentPage());
                    fontFamily = FONT_ANGSIMA;
                    fontChanged = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onBromlilaSelected() {
                if (!fontFamily.equalsIgnoreCase(FONT_BROMLILA)) {
                    fontChangeProportion = AppUtils.ratio(webView.getPageCount(), webView.getCurrentPage());
                    fontFamily = FONT_BROMLILA;
                    fontChanged = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onCoradaSelected() {
                if (!fontFamily.equalsIgnoreCase(FONT_CORADA)) {
                    fontChangeProportion = AppUtils.ratio(webView.getPageCount(), webView.getCurrentPage());
                    fontFamily = FONT_CORADA;
                    fontChanged = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }
        };
        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontMenu.setMenuDismissListener(dismissListener);
                controlPanel.setBackgroundColor(Color.parseColor("#33000000"));
                fontMenu.showFontMenu(v, fontListener, fontSize, fontFamily);
            }
        });
        pageSeekBar = (SeekBar) findViewById(AppResources.Id.pageSeekBar);
        final ImageView nextButton = (ImageView) findViewById(AppResources.Id.nextChapterButton);
        final ImageView previousButton = (ImageView) findViewById(AppResources.Id.previousChapterButton);
        View.OnClickListener chapterListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chapter buttons tell next from previous by view id. Previous opens the chapter
                // from its start, and both refresh the bookmark ribbon for the new chapter.
                if (v.getId() == nextButton.getId()) {
                    nextChapter();
                    refreshBookmarkState();
                } else if (v.getId() == previousButton.getId()) {
                    previousChapter(true);
                    refreshBookmarkState();
                }
            }
        };
        nextButton.setOnClickListener(chapterListener);
        previousButton.setOnClickListener(chapterListener);
    }

    public void clearPanelBackground() {
        controlPanel.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setFontSize(int size) {
        // Maps the font size to a text zoom percentage: 14 gives 90, 18 gives 110, 20 gives 120,
        // 22 gives 130, 24 gives 140, and any other size gives 100. A size equal to the current
        // one does nothing.
        int zoom = 100;
        if (fontSize != size) {
            fontSize = size;
            webView.stopPageLoading();
            switch (size) {
                case 14:
                    zoom = 90;
                    break;
                case 18:
                    zoom = 110;
                    break;
                case 20:
                    zoom = 120;
                    break;
                case 22:
                    zoom = 130;
                    break;
                case 24:
                    zoom = 140;
                    break;
                default:
                    break;
            }
            webView.getSettings().setTextZoom(zoom);
            reloadChapter(currentChapter, currentChapter);
        }
    }

    public void restorePagePosition() {
        // Runs on each page-ready event. After a recreate it converts the saved proportion back to
        // a page with AppUtils.pageFromRatio, restores brightness and jumps there. After a font
        // change it does the same with fontChangeProportion. Both paths then record the new
        // position.
        if (restoringState) {
            savedPage = AppUtils.pageFromRatio(pageProportion, webView.getCurrentPage());
            if (checkPermission(false)) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
            }
            // Window brightness runs from 0 to 1 while the system value runs from 0 to 255, so 128
            // becomes about 0.502.
            windowParams.screenBrightness = savedBrightness.intValue() / 255.0F;
            getWindow().setAttributes(windowParams);
            webView.goToPage(savedPage, false);
            restoringState = false;
            pageListener.onPageChangedSavePosition();
        } else if (fontChanged) {
            savedPage = AppUtils.pageFromRatio(fontChangeProportion, webView.getCurrentPage());
            webView.goToPage(savedPage, false);
            fontChanged = false;
            pageListener.onPageChangedSavePosition();
        }
    }

    private void toggleBookmark() {
        // The entry is built from the current chapter, font size, page and title. When
        // removeBookmark finds a matching entry the bookmark is turned off; otherwise it is added.
        // Either way the list is written out.
        int chapter = currentChapter;
        BookMarkEpubInfo info = new BookMarkEpubInfo(currentChapter, chapter, webView.getSettings().getDefaultFontSize(),
                webView.getCurrentPage(), spineReferences.get(currentChapter).getResource().getTitle());
        if (bookmarkStore.removeBookmark(info)) {
            hideBookmarkIcon();
            hideTopToolbar();
        } else {
            showBookmarkIcon();
            showTopToolbar();
            bookmarkStore.addBookmark(info);
        }
        saveBookmarks();
    }

    private void reloadChapter(int previousChapter, int chapter) {
        // Same HTML pipeline as loadChapter, but it reads the spine entry without a range check,
        // so callers keep currentChapter inside the spine before calling.
        updateChapterTitle();
        headerHeight = AppUtils.pixelsToDp(topBar.getHeight(), this);
        footerHeight = AppUtils.pixelsToDp(bottomBar.getHeight(), this);
        // The page label is kept as tall as the bottom bar, which was just measured.
        syncPageLabelHeight();
        String href = spineReferences.get(currentChapter).getResource().getHref();
        String transformedHref = AppUtils.replaceExtension(href, "ob");
        File file = new File(sourceDir, transformedHref);
        byte[] bytes = AppUtils2.readFile(file, false);
        if (bytes == null) {
            handleLoadError();
            return;
        }
        chapterCount = spineReferences.size();
        String s = new String(bytes);
        String scriptHead = buildColorScript();
        String html = insertIntoHead(insertIntoHead(insertIntoHead(injectHead(s, ""), buildPageStyle(fontSize, true)), scriptHead), buildScriptTail());

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        int contentWidth = (int) (parseContentWidth(html) * density);
        int containtHeight = (int) (parseContentHeight(html) * density);
        if (contentWidth == 0) {
            html = injectDeviceViewport(html);
            contentWidth = (int) (parseContentWidth(html) * density);
            containtHeight = (int) (parseContentHeight(html) * density);
        }

        float ratio;
        int diff;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ratio = (float) StorageManager.portraitWidth / contentWidth;
            float r = (float) StorageManager.portraitHeight / containtHeight;
            diff = 0;
        } else {
            ratio = (float) StorageManager.landscapeWidth / contentWidth;
            float r = (float) StorageManager.landscapeHeight / containtHeight;
            if (!(ratio < r)) {
                ratio = r;
            }
            int scaleHeight = (int) (containtHeight * ratio);
            diff = (int) ((StorageManager.landscapeHeight > scaleHeight ? StorageManager.landscapeHeight - scaleHeight
                    : scaleHeight - StorageManager.landscapeHeight) / 2 * ratio);
        }

        String result = injectViewport(injectStyle(html, diff), ratio);
        // Only the "coverpage" marker widens images here, while loadChapter also accepts
        // "cover-image".
        chapterHtml = result.contains("coverpage") ? result.replace("<img", "<img width=\"100%\"") : result;
        chapterFile = file;
        setupMediaOverlay(href);
        webView.loadDataWithBaseURL("file://" + chapterFile.getParent() + "/", chapterHtml, "text/html", "utf-8", null);
        initDisplayBookmark();
        // The panel's page text is refreshed only while the panel is showing; showControls sets it
        // when the panel opens.
        if (controlPanel.getVisibility() == View.VISIBLE) {
            panelPageLabel.setText("page " + (currentChapter + 1) + " of " + spineReferences.size());
        }
    }

    private void nextChapter() {
        // On the last chapter nothing loads and the WebView is only notified. Otherwise the next
        // chapter opens scrolled to its top.
        if (currentChapter + 1 >= spineReferences.size()) {
            webView.notifyPageReady();
        } else {
            webView.setJumpToTop(true);
            int tempPage = currentChapter;
            currentChapter++;
            reloadChapter(tempPage, currentChapter);
        }
    }

    private void previousChapter(boolean openFromStart) {
        // On the first chapter only the WebView is notified. Otherwise openFromStart decides
        // whether the previous chapter opens at its top, and previousChapterPending asks for one
        // extra goToPage after the load.
        if (currentChapter <= 0) {
            webView.notifyPageReady();
        } else {
            webView.setJumpToTop(openFromStart);
            int tempPage = currentChapter;
            currentChapter--;
            previousChapterPending = true;
            reloadChapter(tempPage, currentChapter);
        }
    }

    private String buildFontFaceCss() {
        String head = "";
        String value = fontFamily;

        // Declares the chosen family from a .ttf file named after it in the app's fonts asset
        // folder. For example, "Corada" points to fonts/Corada.ttf.
        head += "@font-face {\nfont-family: '" + fontFamily
                + "'; \n";
        head += "src: url('file:///android_asset/fonts/" + fontFamily + ".ttf');\n}";

        return head;
    }

    private String injectStyle(String header, int diff) {
        Math.abs(diff);
        StringBuilder builder = new StringBuilder();
        builder.append("<style type=\"text/css\">");

        // Pins the html element to no top padding and centred margins, and switches off WebKit's
        // automatic text size adjustment so zoom comes only from the WebView's text zoom.
        builder.append("html ")
                .append("{ padding-top: ").append(0).append("px;   margin: auto;  position: relative !important;\n").append("-webkit-text-size-adjust: none !important;    } \n");
        builder.append("</style>");

        header = insertIntoHead(header, builder.toString());
        return header;
    }

    private String buildPageStyle(int fontsize, boolean useFont) {
        // Uses the shared EpubConfiguation for background and text colour and forces the chosen
        // font on html, div, p and span with !important over the book's own styles.
        EpubConfiguation c = EpubConfiguation.getInstant();
        StringBuilder builder = new StringBuilder();
        final String css = "<style type=\"text/css\">";

        builder.append(css);
        builder.append(buildFontFaceCss());
        builder.append("html,div,p,span").append("{ \n");
        builder.append(c.getCssBackgroundColor()).append("\n");
        builder.append(c.getCssColor()).append("\n");
        builder.append("font-family : ").append(fontFamily).append(" !important;\n");
        builder.append("} \n");
        builder.append("</style>");
        return builder.toString();
    }

    private String buildScriptTail() {

        StringBuilder b = new StringBuilder();
        // The jQuery copy is loaded from the app assets, and the mobile add-on through a path
        // relative to the chapter's base URL.
        final String jq171 = "<script  type=\"text/javascript\"  src=\"file:///android_asset/jq/jquery-1.7.2.min.js\"></script>";
        final String mo110 = "<script  type=\"text/javascript\"  src=\"../jq/jquery.mobile-1.1.0/jquery.mobile-1.1.0.min.js\"></script>";

        b.append(jq171).append(mo110).append(" <script type=\"text/javascript\">");

        b.append(" $(document).ready(function(){ ");

        b.append(" var windowfreepadding = $(window).height(); ");
        b.append(" var bodydivcontent =  $('#divbodycontent').height();");
        b.append(" if(bodydivcontent==0){ bodydivcontent =$('.page').height();}");
        // Centres the content vertically: padding-top is half the free height, e.g. a window 800
        // high and content 600 high give 100. When the wrapper div measures 0, the height of a
        // .page element is used.
        b.append(" var paddingtop = (windowfreepadding - bodydivcontent)/2 ; ");
        b.append(" $('body').css('padding-top', paddingtop); ");

        b.append(" var contentWidth = document.body.scrollWidth ;");
        b.append(" var contentHeight = document.body.scrollHeight;");
        b.append("});");
        b.append("</script>");
        return b.toString();
    }

    /**
     * Builds a script that measures the page, reports the content width, header height and page
     * count through the JavaScript bridge and makes images clickable. For odd page counts in
     * landscape with one of the app's own fonts, it adds one padding page.
     */
    private String buildHeadScript() {
        book.getTitle();
        StringBuilder b = new StringBuilder();
        final String jq171 = "<script  type=\"text/javascript\"  src=\"file:///android_asset/jq/jquery-1.7.2.min.js\"></script>";
        final String mo110 = "<script  type=\"text/javascript\"  src=\"../jq/jquery.mobile-1.1.0/jquery.mobile-1.1.0.min.js\"></script>";

        b.append(jq171).append(mo110).append(" <script type=\"text/javascript\">");

        b.append(" $(document).ready(function(){ ");

        b.append(" window.ookbeeinterface.getContentWidth(document.body.scrollWidth,$('body').width()); ");

        b.append(" var widowfreepadding = $(window).height(); ");

        b.append(" var contentWidth = document.body.scrollWidth ;");

        b.append(" var screenWidth = $(\"div.textcontent\").width();");

        b.append(" var pageCount = parseInt(contentWidth/screenWidth);");

        b.append("var maxPageModTwo = pageCount % 2 ;");

        // With an odd count in landscape and one of the app's fonts, the last div is padded to a
        // full text column and pageCount goes up by one, e.g. 7 becomes 8.
        if (!AppUtils.isPortrait(DisneyActivity.this) && isFontBuffet()) {
            b.append("\n").
                    append(" if(maxPageModTwo != 0) \n").append("{")
                    .append(" $(\"#divlast\").height($(\".textcontent\").height()); pageCount++; ")
                    .append(" } \n");
        }

        b.append("  $('img').click(function() {         window.ookbeeinterface.onClicImage($(this).attr('src'))     });    ");
        b.append("  $('audio').click(function() {         window.ookbeeinterface.onClicImage($(this).attr('src'))     });    ");

        b.append(" window.ookbeeinterface.getHeaderBarHeight(" + headerHeight + ");");
        b.append(" window.ookbeeinterface.pageCount(pageCount);");
        b.append(" window.ookbeeinterface.readyDocument(); ");
        b.append(" document.body.innerHTML = header+ document.body.innerHTML+pagenumber; ");

        b.append("});");

        b.append(" function setColorById(id, sColor) {\n                               var elem;\n                               if (document.getElementById) {\n                                   if (elem = document.getElementById(id)) {\n                                       if (elem.style) {\n\t\t\t\t\t\t\t\t\t\t\t\t\t\tookbeeinterface.cacheTextColor(elem.style.color);\t\n                                              elem.style.color = sColor;\n                                               return 1;  // success\n                                                       }\n                                               }\n                                           }\n                                       return 0;  // failure\n                             }    \n                             function AlertbyName(oObject) {            \n                               var id = oObject.id;\n                               alert('your id ' + id);\n                               return id;\n                            };");

        b.append("</script>");
        return b.toString();
    }

    private String buildColorScript() {

        StringBuilder b = new StringBuilder();

        b.append(" <script type=\"text/javascript\">");
        // setColorById sets an element's text colour and, when asked, first passes its old colour
        // to the bridge. elementIdFromPoint scales view coordinates to the page's window size and
        // reports the element id there; for example, x 540 in a 1080-wide view with innerWidth 360
        // becomes 180.
        b.append(" function setColorById(id, sColor , shouldCache) {\n                               var elem;\n                               if (document.getElementById) {\n                                   if (elem = document.getElementById(id)) {\n                                       if (elem.style) {\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tif(shouldCache){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tookbeeinterface.cacheTextColor(elem.style.color);}\t\n                                              elem.style.color = sColor;\n                                               return 1;  // success\n                                                       }\n                                               }\n                                           }\n                                       return 0;  // failure\n                             }    \n                             function AlertbyName(oObject) {            \n                               var id = oObject.id;\n                               alert('your id ' + id);\n                               return id;\n                            }; \n                           function elementIdFromPoint(x, y , width , height) {\n\t\t\t\t\t\t\t\t\t  x *= (window.innerWidth /width);\n   \t\t\t\t\t\t\t\t y *= (window.innerHeight / height);\n   \t\t\t\t\t\t\t\tvar element = document.elementFromPoint(x, y);\n  \t\t\t\t\t\t\t\t\t ookbeeinterface.onClickElementId( element.id);\n\t\t\t\t\t\t\t\t\t};");

        b.append("</script>");
        return b.toString();
    }

    private String insertIntoHead(String header, String content) {
        StringBuffer result = new StringBuffer(header);

        String tag = "<head>";
        // Inserts the content right after the last head tag, so each call puts its content ahead
        // of anything inserted earlier.
        int tagPosition = header.lastIndexOf(tag);

        result.insert(tagPosition + tag.length(), content);
        return result.toString();
    }

    private void animateHighlight(final ImageView view, View v, MotionEvent event) {
        int action = event.getAction();
        // The highlight is laid out over the touched view's bounds in its parent, which works
        // because the highlight shares that parent.
        int page_x = v.getLeft();
        int page_y = v.getTop();
        int page_w = v.getRight();
        int page_h = v.getBottom();
        if (action == MotionEvent.ACTION_DOWN) {
            if (fadeIn == null) {
                fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(250);
            }

            // On press the highlight becomes fully opaque at 255 and fades in over 250 ms. On
            // release or cancel it fades out, and fillAfter keeps it invisible afterwards.
            view.setAlpha(255);
            view.layout(page_x, page_y, page_w, page_h);
            view.setAnimation(fadeIn);
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {

            if (fadeOut == null) {
                // The fade-out is built once and reused for both highlight images.
                fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                });
            }

            view.startAnimation(fadeOut);
        }
    }

    private void showBookmarkIcon() {

        // Lazily built like the ribbon animations: it moves the icon down by its own height and
        // stays there until hideBookmarkIcon moves it back.
        if (bookmarkShowAnimation == null) {
            bookmarkShowAnimation = new TranslateAnimation(0, 0, 0, bookmarkIcon.getHeight());
            bookmarkShowAnimation.setDuration(250);
            bookmarkShowAnimation.setFillAfter(true);
        }
        bookmarkIcon.startAnimation(bookmarkShowAnimation);

        bookmarkShown = true;
    }

    private void hideBookmarkIcon() {
        if (bookmarkHideAnimation == null) {
            bookmarkHideAnimation = new TranslateAnimation(0, 0, bookmarkIcon.getHeight(), 0);
            bookmarkHideAnimation.setDuration(250);
            bookmarkHideAnimation.setFillAfter(true);
        }
        bookmarkIcon.startAnimation(bookmarkHideAnimation);
        bookmarkShown = false;
    }

    public void updatePageLabel() {
        // This can be called from onPageReady before the spine or panel is set up, so it returns
        // quietly until both exist.
        if (spineReferences == null) {
            return;
        }
        if (panelPageLabel == null) {
            return;
        }

        pageLabel.setText(("page " + (currentChapter + 1) + " of " + spineReferences.size()));
    }

    private void updatePageText() {
        // Writes the same chapter text as updatePageLabel but into the panel's label.
        panelPageLabel.setText(("page " + (currentChapter + 1) + " of " + spineReferences.size()));
    }

    public void refreshPageLabel() {
        pageLabel.setText(("page " + (currentChapter + 1) + " of " + spineReferences.size()));
    }

    private void syncPageLabelHeight() {
        // Uses the bottom bar's measured height, which is 0 before the first layout pass.
        pageLabel.setHeight(bottomBar.getHeight());
    }

    public boolean isControlEnabled() {
        return true;
    }

    /** Whether the chosen font is one the app ships (Angsima, Bromlila, Corada) rather than a system one. */
    private boolean isFontBuffet() {
        return FONT_ANGSIMA.equals(fontFamily) || FONT_BROMLILA.equals(fontFamily) || FONT_CORADA.equals(fontFamily);
    }

    private void sendReadOnlinePing(String bookId) {

        // The extend request carries the user's token and the book id. Both results are ignored,
        // so a failed extend does not interrupt reading.
        melnevex.lib.ookbeeme.service.userapi.AuthSession merchantId = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest reg = ReadOnlineService.getInstance().extendBorrow(merchantId, bookId);

        spiceManager.execute(reg, new ResponseCallback<BorrowExtendResponse>() {

            @Override
            public void onFailure(ServiceError error) {
            }

            @Override
            public void onSuccess(BorrowExtendResponse str) {
            }

        });
    }

    /**
     * The listener gets true on success and false on failure, which is also logged.
     */
    private void returnReadOnlineBook(String bookId, final ResultCallback<Boolean> listener) {
        melnevex.lib.ookbeeme.service.userapi.AuthSession merchantId = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest reg = ReadOnlineService.getInstance().returnBorrow(merchantId, bookId);
        spiceManager.execute(reg, new ResponseCallback<LibraryPostResponse>() {

            @Override
            public void onFailure(ServiceError errorType) {
                Logger.info("readonline", "" + errorType.getCode());
                if (listener != null) {
                    listener.onResult(false);
                }
            }

            @Override
            public void onSuccess(LibraryPostResponse result) {
                Logger.info("readonline", "return success");
                if (listener != null) {
                    listener.onResult(true);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        if (readOnline) {

            // In online mode, back returns the borrowed book first. The ResultCallback calls the
            // platform back handler whatever the result.
            final ReaderViewer current = AppContext.getInstance().getCurrentDownloader();
            if (current != null) {
                String bookId = null;

                if (current.getIssueInfo() instanceof UserLibraryInfo) {
                    bookId = ((UserLibraryInfo) current.getIssueInfo()).getThumbnailUrl();
                }

                // Back completes only after the return request answers, whether it succeeds or
                // fails. With no current downloader, back does nothing.
                returnReadOnlineBook(bookId, new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean isSuccess) {
                        DisneyActivity.super.onBackPressed();
                    }
                });
            }

        } else {

            // Offline, playback is stopped and the player released before reading time is tracked.
            // The downloader is released before leaving.
            pauseMedia();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            trackReadEnd();

            downloader.release();
            super.onBackPressed();
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Online reading sends the first extend request straight away by posting the runnable,
        // which then repeats every 4 minutes.
        if (readOnline) {
            Logger.info("readonline", "onAttachedToWindow");
            readOnlineHandler.post(readOnlineRunnable);
        } else {
            Logger.info("readonline_fromLib", "onAttachedToWindow");
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (readOnline) {
            Logger.info("readonline", "onDetachedFromWindow");
            // Removing the runnable stops the extend loop once the window is gone.
            readOnlineHandler.removeCallbacks(readOnlineRunnable);
        } else {
            Logger.info("readonline_fromLib", "onDetachedFromWindow");
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void restoreCore() {
    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return null;
    }

    private String trackALaCarteLabel() {
        String result;
        // The label is "Buffet" when the configured id equals StorageManager.folderName or
        // AppSettings.getCurrentApp(null, 2) returns 0, and "A-La-Carte" otherwise.
        boolean bMeAsPrimary = AppConfig.getInstance().getMeId().equals(StorageManager.folderName);
        boolean bObeeMeOnly = AppSettings.getCurrentApp(null, 2) == 0;
        result = "A-La-Carte";
        if (bMeAsPrimary) {
            result = "Buffet";
        } else {
            if (bObeeMeOnly) {
                result = "Buffet";
            } else
                result = "A-La-Carte";
        }
        return result;
    }

    private boolean isBuffetMode() {
        // The same two tests as trackALaCarteLabel, as a boolean; trackReadEnd and trackPage use
        // it to pick a tracker call.
        boolean bMeAsPrimary, bObeeMeOnly;
        bMeAsPrimary = AppConfig.getInstance().getMeId().equals(StorageManager.folderName);
        bObeeMeOnly = AppSettings.getCurrentApp(null, 2) == 0;

        if (bMeAsPrimary) {
            return true;
        } else {
            if (bObeeMeOnly) {
                return true;
            } else
                return false;
        }
    }

    private void trackReadStart() {
        // The open event is sent only for issues whose kind is BOOK. It carries the code, "title |
        // author", the author and the plan label.
        if (issueInfo != null && issueInfo.getKind() == ContentType.BOOK.getIntValue())
            getTracker().trackBookOpened(
                    issueInfo.getIssueCode(),
                    issueInfo.getTitle() + " | " + issueInfo.getAuthor(),
                    issueInfo.getAuthor(),
                    trackALaCarteLabel());
    }

    private void trackReadEnd() {
        // The reading time is sent once on back, in the format of the current plan.
        if (issueInfo != null) {
            if (isBuffetMode()) {
                trackBuffet();
            } else {
                trackALaCarte();
            }
        }
    }

    private void trackALaCarte() {
        if (issueInfo != null) {
            // Seconds are the current stretch plus earlier stretches. For example, 90 s from
            // before a pause and 45000 ms since resume give 135 s and minute 2. The millisecond
            // difference is cast to int before dividing, so a stretch must stay under about 24.8
            // days.
            int seconds = ((int) (System.currentTimeMillis() - readStartTime) / 1000) + readSeconds;
            int minute = seconds / 60;
            String name = issueInfo.getTitle() + " | " + issueInfo.getAuthor();
            getTracker().trackReadingTime(issueInfo.getIssueCode(),
                    name,
                    issueInfo.getMagazineName(),
                    "A-La-Carte",
                    seconds, minute);
        }
    }

    private void trackBuffet() {
        if (issueInfo != null) {
            // Same seconds sum as trackALaCarte; the tracker's plan type is passed alongside it.
            int seconds = ((int) (System.currentTimeMillis() - readStartTime) / 1000) + readSeconds;
            String name = issueInfo.getTitle() + " | " + issueInfo.getAuthor();
            getTracker().trackReadingTime(issueInfo.getIssueCode(),
                    name,
                    issueInfo.getMagazineCode(),
                    "Buffet",
                    getTracker().getPlanType(),
                    seconds);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The network manager is started here and stopped in onStop, so read-online requests only
        // run between the two.
        spiceManager.start(this);
        getTracker().trackScreen("Reader");
        // Every start begins a new reading-time stretch; onResume sets the same mark again.
        readStartTime = System.currentTimeMillis();
        resumeReading();
    }

    private void resumeReading() {
        // pendingRestore is always set here, so each start reloads the chapter and jumps to
        // savedPage.
        if (!pendingRestore) {
            pendingRestore = true;
        }
        // When this runs before the first layout, the bar heights it reads are 0, and topPanel's
        // onSizeChanged later runs the same steps.
        loadChapter();
        final boolean init = pendingRestore;

        if (init) {
            webView.goToPage(savedPage, true);
            pendingRestore = false;
        }

        if (previousChapterPending) {
            webView.goToPage(webView.getCurrentPage(), true);
            previousChapterPending = false;
        }

        panelBookTitle.setText(book.getTitle());
        bookTitleLabel.setText(book.getTitle());
        updateChapterTitle();
    }

    private void setMediaControlsVisibility(int visible) {
        // The three views show or hide together, whichever one started playback.
        mediaButton.setVisibility(visible);
        audioButton.setVisibility(visible);
        mediaIcon.setVisibility(visible);
    }

    private void setupMediaOverlay(String href) {

        // Books without a media overlay keep the controls hidden and create no player.
        if (!readerHost.getEpubPackage().getEpubInfo().isMediaOverLay()) {
            setMediaControlsVisibility(View.INVISIBLE);

        } else {

            // Finds the SMIL file for this chapter href and takes its segment list from the host's
            // map, which can be null. The controls are shown only when that list has entries.
            String smilFilePath = readerHost.getSmilIndex().findSmilPath(href);
            this.mediaSegments = readerHost.getMediaSegments().get(smilFilePath);
            updateMediaControls(this.mediaSegments);
            // An existing player is kept across chapters, and a new one is only made when none
            // exists yet.
            if (mediaPlayer != null) {
                if (!mediaPlayer.isPlaying() && mediaPaused) {
                }
            } else if (mediaSegments != null && !mediaSegments.isEmpty()) {

                // The audio path comes from the first segment's label with ".." removed and is
                // resolved under sourceDir. For example, "../audio/ch1.mp3" becomes
                // sourceDir/audio/ch1.mp3.
                String path = mediaSegments.get(0).getLabel().replace("..", "");
                File audioFile = new File(sourceDir, path);
                if (audioFile.exists() && mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(DisneyActivity.this, Uri.fromFile(audioFile));
                    // When the audio ends, pauseMedia shows the play icons and stops the highlight
                    // loop.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            pauseMedia();
                        }
                    });

                    mediaController = new MediaController(this) {
                        @Override
                        public void hide() {
                            // keeps the controller visible instead of hiding it
                            super.show();
                        }
                    };

                    // Passes the controller straight through to the player. getCurrentPosition
                    // gives 0 once the player is gone.
                    mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {

                        @Override
                        public void start() {
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        }

                        @Override
                        public void pause() {
                            mediaPlayer.pause();
                        }

                        @Override
                        public int getDuration() {
                            return mediaPlayer.getDuration();
                        }

                        @Override
                        public int getCurrentPosition() {
                            if (mediaPlayer != null) {
                                return mediaPlayer.getCurrentPosition();
                            }
                            return 0;
                        }

                        @Override
                        public void seekTo(int pos) {
                            mediaPlayer.seekTo(pos);
                        }

                        @Override
                        public boolean isPlaying() {
                            return mediaPlayer.isPlaying();
                        }

                        @Override
                        public int getBufferPercentage() {
                            return 0;
                        }

                        @Override
                        public boolean canPause() {
                            return true;
                        }

                        @Override
                        public boolean canSeekBackward() {
                            return true;
                        }

                        @Override
                        public boolean canSeekForward() {
                            return true;
                        }

                        @Override
                        public int getAudioSessionId() {
                            return 0;
                        }
                    });

                    View anchorView = findViewById(AppResources.Id.mediaControllerAnchor);
                    mediaController.setAnchorView(anchorView);
                    mediaController.setEnabled(true);
                    // The player starts paused, so onPageFinished does not start the highlight
                    // loop until the user presses play.
                    mediaPaused = true;
                }
            }
        }
    }

    private void updateMediaControls(List<MediaSegment> segments) {
        // A null or empty list hides the controls, and any other list shows them.
        if (segments == null || segments.isEmpty()) {
            setMediaControlsVisibility(View.INVISIBLE);
        } else {
            setMediaControlsVisibility(View.VISIBLE);
        }
    }

    private void pauseMedia() {
        // The play icons appear even when no player exists, and the highlight loop is stopped and
        // the fragments repainted.
        mediaButton.setImageResource(AppResources.DrawableIds.playIcon);
        mediaIcon.setImageResource(AppResources.DrawableIds.playSmallIcon);
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        mediaPaused = true;
        stopMediaSync();
    }

    private void playMedia() {
        // The pause icons are set first, but playback, mediaPaused and the highlight loop change
        // only when a player exists.
        mediaButton.setImageResource(AppResources.DrawableIds.pauseIcon);
        mediaIcon.setImageResource(AppResources.DrawableIds.pauseSmallIcon);

        if (mediaPlayer != null) {
            mediaPlayer.start();
            mediaPaused = false;
            startMediaSync();
        }
    }

    @Override
    protected void onPause() {
        // Adds the foreground stretch since readStartTime to the total; onResume starts the next
        // stretch. wasPlaying is taken before pausing so onResume can restart playback.
        readSeconds += (int) (System.currentTimeMillis() - readStartTime) / 1000;
        // paused is set so that a call ending during the pause does not restart narration.
        // onResume restarts it from wasPlaying instead.
        paused = true;
        if (mediaPlayer != null) {
            wasPlaying = mediaPlayer.isPlaying();
            pauseMedia();
        }
        super.onPause();
    }

    private void trackPage(int whichPage) {
        // Page views go to one of two trackers by plan. Both send the same hit.
        if (isBuffetMode()) {
            this.trackBuffetPage(whichPage);
        } else {
            this.trackALaCartePage(whichPage);
        }
    }

    private void trackBuffetPage(int page) {
        // A hit is sent only when the issue has both a code and a display title. It carries fixed
        // dimension slots for the issue code, title and page number.
        if (!TextUtils.isEmpty(issueInfo.getIssueCode()) && (!TextUtils.isEmpty(issueInfo.getDisplayTitleReader()))) {
            com.google.android.gms.analytics.Tracker tracker = ((AnalyticsApplication) getApplication())
                    .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
            tracker.setScreenName(getGoogleAnalyticsScreenName());
            com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
            builder.setCustomDimension(6, "disney");
            builder.setCustomDimension(8, issueInfo.getIssueCode());
            builder.setCustomDimension(12, issueInfo.getDisplayTitleReader());
            builder.setCustomDimension(9, String.valueOf(page));
            builder.setCustomDimension(17, "page " + page);
            tracker.send((builder.build()));
        }
    }

    private void trackALaCartePage(int page) {
        if (!TextUtils.isEmpty(issueInfo.getIssueCode()) && (!TextUtils.isEmpty(issueInfo.getDisplayTitleReader()))) {
            com.google.android.gms.analytics.Tracker tracker = ((AnalyticsApplication) getApplication())
                    .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
            tracker.setScreenName(getGoogleAnalyticsScreenName());
            com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
            builder.setCustomDimension(6, "disney");
            builder.setCustomDimension(8, issueInfo.getIssueCode());
            builder.setCustomDimension(12, issueInfo.getDisplayTitleReader());
            builder.setCustomDimension(9, String.valueOf(page));
            builder.setCustomDimension(17, "page " + page);
            tracker.send((builder.build()));
        }
    }

    /**
     * Runs the same highlight step as mediaSyncRunnable on its own Looper, rescheduling through
     * its own handler by each segment's length.
     */
    class MediaSyncThread extends Thread {
        public Handler handler;

        @Override
        public void run() {
            // The Looper must be prepared before the Handler is created on this thread, and
            // Looper.loop blocks until that looper quits.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mediaSegments == null) {
                        pauseMedia();
                    } else {
                        if (segmentIndex < mediaSegments.size()) {
                            MediaSegment segment = mediaSegments.get(segmentIndex);
                            if (segmentIndex > 0) {
                                MediaSegment lastSegment = mediaSegments.get(segmentIndex - 1);
                                webView.loadUrl("javascript:setColorById(" + toJsString(lastSegment.getFragment()) + " , " + toJsString(webView.getThemeColor()) + " , false); ");
                            } else {
                                mediaPlayer.seekTo((int) segment.getStartMs());
                            }

                            webView.loadUrl("javascript:setColorById(" + toJsString(segment.getFragment()) + " , 'red' , true); ");

                            segmentIndex++;
                            // The next step is sent as an empty message delayed by the segment's
                            // length, e.g. 2200 ms for a segment from 1200 ms to 3400 ms.
                            MediaSyncThread.this.handler.sendEmptyMessageDelayed(0, segment.getEndMs() - segment.getStartMs());
                        } else {
                            nextChapter();
                        }
                    }
                }
            };

            Looper.loop();
        }
    }
}

/*
 * Shows an EPUB book held by the current downloader as a paginated reader: each spine chapter is
 * read from a local .ob file, wrapped with injected CSS, wrapper divs, an end marker and a script
 * that reports its page count, then loaded into the custom web view. Touch, fling and tap gestures
 * turn pages or toggle a control overlay. The web view's page listener calls back to move between
 * chapters, refresh page labels and record the reading spot. Theme, font, size and page-mode
 * changes all rebuild the current chapter through reloadChapter and then return to the saved
 * position. Position and bookmarks are written to files in the book's folder, and borrowed library
 * books get a repeating borrow extension while open and a return when the user backs out.
 */
package melnevex.lib.ui;

import readonline.api.BorrowExtendResponse;
import readonline.api.ReadOnlineService;
import melnevex.lib.ookbeeme.callbacks.ResultCallback;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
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
import android.webkit.WebSettings;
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
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.AppUtils2;
import melnevex.lib.IssueDownloader;
import melnevex.lib.analytic.ObAppCompatActivity;
import melnevex.lib.AppContext;
import melnevex.lib.data.BookMarkEpubInfo;
import melnevex.lib.data.EpubBookmarkStore;
import melnevex.lib.data.EpubConfiguation;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.media.MediaSegment;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.runtime.permission.WriteSettingsHelper;
import melnevex.lib.ui.chooser.ChapterChooserDialog;
import melnevex.lib.ui.chooser.ChapterDialogBase;
import melnevex.lib.ui.chooser.DialogHelper2;
import melnevex.lib.ui.chooser.PopupMenuHelper;
import melnevex.lib.ui.custom.ObEpubWebView;
import melnevex.lib.ui.touch.DismissListener;
import melnevex.lib.ui.touch.FontChangeListener;
import melnevex.lib.ui.touch.ReaderHost;
import melnevex.lib.ui.reader.ReaderViewer;
import melnevex.lib.ui.touch.ThemeChangeListener;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings.ReadingKey;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings.ReadingTheme;
import melnevex.lib.v3.storage.AppSettings;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.ui.custom.AutoResizeTextView;

import org.json.JSONArray;

/**
 * Extends ObAppCompatActivity, which supplies getTracker and the restoreCore and
 * getGoogleAnalyticsScreenName hooks overridden near the end of the class.
 */
public class EPUBUseListSpanActivity extends ObAppCompatActivity {
    /**
     * Bundle key under which putViewState stores the current chapter index, not a page number;
     * onRestoreInstanceState reads it back into currentChapter.
     */
    private static final String KEY_CURRENT_PAGE = "currentEpubPage";
    private static final String KEY_FONT_SIZE = "font_size";
    /**
     * Bundle key for the reading position as a ratio of page index to page total, which
     * applyPendingPosition rescales once the restored chapter reports its new page total.
     */
    private static final String KEY_PAGE_PROPORTION = "currentPageProportion";
    private static final String KEY_FONT_FAMILY = "font_family";
    private static final String KEY_CURRENT_BRIGHTNESS = "current_brightness";
    private static final String KEY_CURRENT_TOC = "current_toc";
    private static final String KEY_CURRENT_TAB_TOC = "current_tab_toc";
    private static final String FONT_SANS_SERIF = "sans-serif";
    private static final String FONT_MONOSPACE = "monospace";
    private static final String FONT_SERIF = "serif";
    /**
     * Names of the font files under android_asset/fonts; buildFontFaceCss builds the url from
     * fontFamily as it stands, so each name must match a .ttf file name there.
     */
    public static final String FONT_ANGSIMA = "Angsima";
    public static final String FONT_BROMLILA = "Bromlila";
    public static final String FONT_CORADA = "Corada";
    /**
     * SharedPreferences file that keeps the single-page lock flag (KEY_LOCK_SINGLE_PAGE) between
     * sessions; initViews reads it and toggleSinglePage writes it.
     */
    private static final String PREFS_NAME = "epubSetting";
    /**
     * Dialog ids shared by createThemeDialog and onCreateDialog; onCreateDialog hands any other id
     * to the framework.
     */
    private static final int DIALOG_LOADING = 23;
    private static final int DIALOG_TOC = 24;
    private static final String KEY_LOCK_SINGLE_PAGE = "isLockSinglePage";
    private static final String KEY_VIEWING_ISSUE_CODE = "viewingmagazineIssueCode";
    private static final int PAGE_SIDE_PADDING = 30;
    private static final int SECONDS_PER_MINUTE = 60;

    /**
     * Intent extra set when the reader is opened; when true onCreate loads the save point once and
     * then removes the extra, so a recreated activity does not read it again.
     */
    public static final String EXTRA_JUST_START = "isJuststart";
    /**
     * File names inside bookDir: the bookmark file holds the JSON bookmark array, the save point
     * file holds "chapter,pageIndex,pageTotal".
     */
    public static final String BOOKMARK_FILE = "bookmark.ob";
    public static final String SAVE_POINT_FILE = "savePoint.ob";

    private String logTag = "EPUBActivity";

    /**
     * Static, so once any instance has set up its folders it stays set for the whole process.
     */
    private static boolean directoriesReady;
    private static boolean unusedStaticFlag = false;

    private LinearLayout webContainer;

    private ObEpubWebView webView;
    private TextView titleText;
    private TextView pageInfoText;
    private TextView pageInfoTopText;
    private TextView pageInfoBottomText;
    private TextView topTitleText;
    private TextView bottomTitleText;
    private ProgressDialog loadingDialog;
    private TextView hiddenText;
    private TextView placeholderText;
    /**
     * Current downloader from AppContext; onCreate casts it to ReaderHost to reach the Book, so
     * the downloader must implement both.
     */
    private ReaderViewer readerSession;
    private ReaderHost viewerModel;
    private Book book;

    /**
     * Filled from the book by loadChapter; both stay null until the first chapter load, which is
     * why the dialog and restore paths check or reload them.
     */
    private List<TOCReference> tocReferences;
    private List<SpineReference> spineReferences;

    private SharedPreferences prefs;
    private File bookDir;
    private File unusedDir;

    /**
     * Index into spineReferences of the chapter on screen; reloadChapter reads this field rather
     * than its parameter, so every caller sets it before calling.
     */
    private int currentChapter = 0;
    /**
     * Spine size, set on every chapter load; 0 until the first load, so goNextPage's last-chapter
     * test (index >= -1) stops it before then.
     */
    private int chapterCount;
    private String currentChapterTitle = "";
    /**
     * Seconds read before the last pause; onPause adds to it and the exit tracking adds it to the
     * time since sessionStartTime.
     */
    private int elapsedSeconds;

    /**
     * Static start of the current foreground stretch, reset in onStart and onResume and shared by
     * every instance of this screen.
     */
    private static long sessionStartTime;
    /**
     * Set by onRestoreInstanceState; applyPendingPosition consumes and clears it on the next
     * page-ready callback.
     */
    private boolean restoredFromState = false;
    /**
     * Set by the font listeners so applyPendingPosition moves back to fontChangeProportion after
     * the rebuild.
     */
    private boolean fontChangePending = false;
    private File currentChapterFile;
    private String currentHtml;

    private AlphaAnimation fadeInAnim;
    private AlphaAnimation fadeOutAnim;

    private ChapterDialogBase tocDialog;

    private String fontFamily;
    private int fontSize;
    private int themeMode;

    private MediaController mediaController;
    private MediaPlayer mediaPlayer;

    private WindowManager.LayoutParams windowParams;

    private ImageView lockPageButton;
    private ImageView themeButton;
    private ImageView bookmarkButton;
    private ImageView bottomButton;
    private ImageView bookmarkIndicator;
    private ImageView brightnessButton;
    private ImageView leftPageHint;
    private SeekBar pageSeekBar;

    private TranslateAnimation topBarShowAnim;
    private TranslateAnimation topBarHideAnim;
    private TranslateAnimation bottomButtonShowAnim;
    private TranslateAnimation bottomButtonHideAnim;

    /**
     * Page-index-over-total ratios: the first comes from the saved instance state, the second is
     * captured just before a font change.
     */
    private float savedProportion = 0.0F;
    private float fontChangeProportion = 0.0F;
    private boolean tocShowing;
    private boolean tabTocShowing;

    /**
     * Boxed brightness read in putViewState and restored in onRestoreInstanceState;
     * applyPendingPosition writes it back to the system and window.
     */
    private Integer savedBrightness;
    /**
     * System brightness and mode read in onCreate and written back in onStop when write-settings
     * access is granted.
     */
    private int originalBrightness = 0;
    private boolean autoBrightnessMode;
    private static final int NO_VALUE = -1;

    /**
     * Starts true so the hideOverlay call at the end of initViews runs and the controls begin
     * hidden.
     */
    private boolean overlayVisible = true;
    /**
     * Tracks whether the bookmark indicator is shown; showTopBar, hideTopBar and the two
     * bottom-button animations all write it.
     */
    private boolean topBarVisible;
    private RelativeLayout topOverlay;
    private RelativeLayout bottomOverlay;

    private int headerHeight = 0;
    private int footerHeight = 0;
    private boolean unusedFlag = false;
    private boolean unusedToggle = false;
    private boolean unusedSwitch = false;
    private float unusedScale;
    private double unusedRatio;
    private double unusedFactor;
    String[] unusedValues;

    private int unusedCount = 0;
    private int unusedOffset = 0;

    /**
     * Listener the web view calls as a chapter lays out and pages turn; requests to cross a
     * chapter boundary go through goNextPage and goPreviousPage, which reload the neighbouring
     * chapter.
     */
    private EPUBActivity.EpubPageListener pageListener = new EPUBActivity.EpubPageListener() {
        @Override
        public void onTapIdle() {
        }

        @Override
        public void onNextChapterRequested() {
            goNextPage();
        }

        @Override
        public void onPreviousChapterRequested() {
            goPreviousPage(false);
        }

        @Override
        public void onPageReady() {
            // Runs once the chapter reports it is ready: the seek bar max becomes the page total
            // so its range matches this chapter, then any pending restore or font-change jump and
            // the theme colors are applied.
            updatePageText();
            pageSeekBar.setMax(webView.getCurrentPage());
            applyPendingPosition();
            applyThemeColors();
        }

        @Override
        public void onHeaderDetected(int headerHeight) {
            // Only records that a header has been seen; the height argument is not stored here.
            if (!pageChanged) {
                pageChanged = true;
            }
        }

        @Override
        public void onBookmarkCheckRequested() {
            // Shows the bookmark indicator when the overlay is up and the current page index has a
            // bookmark in the store.
            if (overlayVisible
                    && bookmarkStore.getCurrentBookmarkPage(webView.getCurrentPageIndex()) != null) {
                showTopBar();
                topBarVisible = true;
            }
        }

        @Override
        public void onLastPageReached() {
            updateLastPageText();
        }

        @Override
        public void onPageChangedSavePosition() {
            // The guard keeps get() in range; the display bookmark records the chapter, the value
            // of getCurrentPage(), the chapter href and the font size.
            if (currentChapter < spineReferences.size()) {
                bookmarkStore.updateDisplayBookmark(currentChapter,
                        webView.getCurrentPage(), spineReferences.get(currentChapter)
                                .getResource().getHref(), fontSize
                );
            }
            // Reports the chapter as a 1-based number to analytics, e.g. chapter index 0 is sent
            // as page 1.
            trackPageView(currentChapter + 1);
        }

        @Override
        public void onPageLoadedEmpty(String page) {
        }
    };
    /**
     * Raised when an in-book link starts a chapter reload, so the next onPageStarted skips the
     * WebViewClient default exactly once.
     */
    private boolean skipNextPageStart;
    /**
     * Tap zones: an x below leftEdgeX or above rightEdgeX counts as an edge tap; both are set a
     * quarter of the web view width in from each side.
     */
    private float leftEdgeX;
    private float rightEdgeX;
    private boolean pageChanged = false;
    private ImageView rightPageHint;
    /**
     * Set by goPreviousPage; the overlay's onSizeChanged and resumeViewing read it and then jump
     * to the page total before clearing it.
     */
    private boolean restoreToLastPage = false;
    /**
     * Static restore request and target page index from the save point; consumed and cleared when
     * the chapter is laid out, and shared by every instance.
     */
    private static boolean needsRestorePosition = false;
    private static int savedPagePosition;

    /**
     * Passed to buildPageCss as its isLandscape argument.
     */
    private boolean doublePageMode = false;
    private List<MediaSegment> pendingItems = new ArrayList<>();
    private IssueInfo currentIssue;
    private File sourceDir;
    private GestureDetector gestureDetector;
    private boolean fromLibrary;
    /**
     * In-memory bookmarks plus the display bookmark for the current spot; saveBookmarks persists
     * the list.
     */
    private EpubBookmarkStore bookmarkStore = new EpubBookmarkStore();
    private File targetDir;
    /**
     * Static chapter index from the last save point read.
     */
    private static int savedChapterIndex;

    /**
     * Both hint listeners flash a hint over the touched view and return false, so the view's own
     * click handling still runs.
     */
    private View.OnTouchListener leftHintTouchListenerImpl = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            handleHintTouch(leftPageHint, v, event);
            return false;
        }
    };
    private View.OnTouchListener rightHintTouchListenerImpl = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            handleHintTouch(rightPageHint, v, event);
            return false;
        }
    };

    private GestureDetector.OnGestureListener gestureListener;
    private RelativeLayout overlayLayout;
    private RelativeLayout footerLayout;
    private RelativeLayout headerLayout;
    private LinearLayout seekContainer;
    private static int unusedCounter;

    /**
     * RoboSpice request manager for the borrow calls; started in onStart and stopped in onStop, so
     * requests are only sent while the screen is visible.
     */
    private CallbackSpiceManager spiceManager = new CallbackSpiceManager(
            JacksonSpringAndroidSpiceService.class
    );

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the bookmark file; when readFile returns null, for example before any bookmark was
     * saved, the store keeps what it already has.
     */
    private void loadBookmarks() {
        File bookmarkFile = new File(bookDir, BOOKMARK_FILE);
        byte[] bookmarkData = AppUtils2.readFile(bookmarkFile, true);
        if (bookmarkData != null) {
            String bookmarkJson = new String(bookmarkData);
            bookmarkStore.initBookmark(bookmarkJson);
        }
    }

    /**
     * Needs spineReferences loaded and currentChapter in range; it runs after each chapter load so
     * the display bookmark follows the new chapter.
     */
    private void initDisplayBookmarkState() {
        bookmarkStore.initDisplayBookmark(
                currentChapter, webView.getCurrentPage(),
                spineReferences.get(currentChapter).getResource().getHref(), webView.getSettings()
                        .getDefaultFontSize()
        );
    }

    /**
     * bookDir is keyed by format, issue code and user id and holds the save point and bookmarks;
     * chapter files are read from the source folder inside the target folder passed by the intent.
     */
    private void setupDirectories(String targetFolder) {
        bookDir = BookFileUtils.getFormatDir(FileFormat.Epub, currentIssue.getIssueCode(), AppContext
                .getSession().getUser().getUserId()
        );
        targetDir = new File(targetFolder);
        sourceDir = new File(targetDir, "source");
        if (!directoriesReady) {
            directoriesReady = true;
        }
    }

    /**
     * Used when book data or a chapter file is missing: tells the user, deletes the epInfo.ob file
     * from the book folder and closes the screen.
     */
    private void showLoadError() {
        Toast.makeText(getApplicationContext(), "Unknown data, Please try again.", Toast.LENGTH_LONG
        ).show();
        File bookFile = new File(BookFileUtils.getFormatDir(FileFormat.Epub, currentIssue.getIssueCode(),
                AppContext.getSession().getUser().getUserId()
        ), "epInfo.ob");

        bookFile.delete();
        // The source folder is only known once the target folder has been set up
        if (sourceDir != null) {
            // sourceDir is the target folder's source child, so this delete is aimed at the folder
            // that holds the target folder.
            sourceDir.getParentFile().getParentFile().delete();
        }
        finish();
    }

    /**
     * Parses "chapter,pageIndex,pageTotal"; e.g. "3,12,40" sets currentChapter and
     * savedChapterIndex to 3, savedPagePosition to 12 and raises needsRestorePosition, while the
     * third value is not read. A missing file falls through to chapter 0; null data, too few
     * fields or non-numeric text end in the catch and also reset to chapter 0.
     */
    private void loadSavePoint() {
        File spFile = new File(bookDir, SAVE_POINT_FILE);
        if (spFile.exists()) {
            byte[] spData = AppUtils2.readFile(spFile, true);
            try {
                String sp = new String(spData);
                String[] spString = sp.split(",");
                currentChapter = Integer.parseInt(spString[0]);
                savedPagePosition = Integer.parseInt(spString[1]);
                savedChapterIndex = Integer.parseInt(spString[0]);
                needsRestorePosition = true;
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentChapter = 0;
    }

    /**
     * Writes the three values atomically in the same order loadSavePoint parses them.
     */
    private void saveSavePoint() {
        File spFile = new File(bookDir, SAVE_POINT_FILE);
        String sp = currentChapter + "," + webView.getCurrentPageIndex() + "," + webView
                .getCurrentPage();
        AppUtils2.writeFileAtomic(spFile, sp.getBytes(), true);
    }

    /**
     * Position and bookmarks are saved before super.onStop; the brightness writes put back the
     * values read in onCreate and only run with write-settings access.
     */
    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        saveSavePoint();
        saveBookmarks();
        if (checkStoragePermission(false)) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, originalBrightness);
            if (autoBrightnessMode) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        }
        super.onStop();
    }

    /**
     * Checks write-settings access; when asked and not granted it opens the settings screen but
     * still returns false for this call, so callers act only on a later call.
     */
    private boolean checkStoragePermission(boolean requestPermission) {
        boolean isGrant = false;
        WriteSettingsHelper writeSettingsHelper = new WriteSettingsHelper(this);
        isGrant = writeSettingsHelper.hasWriteSettings();
        if (!isGrant && requestPermission) {
            writeSettingsHelper.openWriteSettings();
        }
        return isGrant;
    }

    /**
     * Rewrites the whole file from the store each time, one JSON object per bookmark in store
     * order.
     */
    private void saveBookmarks() {
        File bookmarkFile = new File(bookDir, BOOKMARK_FILE);
        JSONArray array = new JSONArray();
        for (BookMarkEpubInfo info : bookmarkStore.getListALL()) {
            array.put(info.parseToJson());
        }
        AppUtils2.writeFileAtomic(bookmarkFile, array.toString().getBytes(), true);
    }

    /**
     * Order matters here: directories are set before setupLayout because the overlay's first size
     * change loads a chapter from sourceDir, and bookmarks are loaded after the gesture detector
     * is in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and screen recording for users whose profile is not
        // flagged.
        if (!UserManager.getInstance().getSession().getUser().getProfile().isFlagged()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        windowParams = getWindow().getAttributes();
        try {
            // Remembers the user's brightness and mode so onStop can put them back; a missing
            // setting leaves the field defaults.
            originalBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                autoBrightnessMode = true;

            } else {
                autoBrightnessMode = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        readerSession = AppContext.getInstance().getCurrentDownloader();
        // The reader needs the current downloader; without one the screen closes at once and
        // nothing else in onCreate runs.
        if (readerSession == null) {
            Toast.makeText(getApplicationContext(), "Error, Please try again. ", Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        } else {
            currentIssue = readerSession.getIssueInfo();
            // The cast throws if the downloader does not implement ReaderHost.
            viewerModel = (ReaderHost) readerSession;
            book = viewerModel.getBook();
        }
        getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
        Intent intent = getIntent();
        // Any missing part of the book structure, or a missing intent, is treated as unreadable
        // data and ends in showLoadError.
        if (intent == null || book == null || book.getTableOfContents() == null
                || book.getContents() == null || book.getSpine() == null
                || book.getSpine().getSpineReferences() == null) {
            showLoadError();
            return;
        }

        String targetDir = intent.getStringExtra("targetFolder");
        // Extra "tk" marks a borrowed library book; it turns on the borrow-extension loop and the
        // return on back.
        fromLibrary = intent.getBooleanExtra("tk", false);

        if (targetDir == null) {
            showLoadError();
            return;
        } else {
            setupDirectories(targetDir);
        }
        setupLayout();

        checkIssueCode();
        applyThemeConfig();

        // Gesture handlers fed by the web view touch listener; each one unlocks scrolling before
        // it turns or snaps a page.
        gestureListener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                final ImageView forwardHint = (ImageView) findViewById(AppResources.Id.page_forward_hint);
                final ImageView backHint = (ImageView) findViewById(AppResources.Id.page_back_hint);
                Logger.debug(logTag, "SingleTap");
                // Edge taps turn pages and hide the overlay; a tap in the middle band toggles the
                // overlay, refreshing the page label and bookmark indicator first.
                if (isEdgeTap(e.getX())) {
                    if (overlayVisible) {
                        hideOverlay();
                    }
                    webView.setScrollLocked(false);
                    webView.setLocked(true);
                    // Left edge plays the back hint and calls snapToPageEnd; right edge plays the
                    // forward hint and calls snapToPageStart.
                    if (e.getX() < leftEdgeX) {
                        backHint.startAnimation(AnimationUtils.loadAnimation(
                                EPUBUseListSpanActivity.this, AppResources.Anim.hint_fade
                        ));
                        webView.snapToPageEnd();
                    } else if (e.getX() > rightEdgeX) {
                        forwardHint.startAnimation(AnimationUtils.loadAnimation(
                                EPUBUseListSpanActivity.this, AppResources.Anim.hint_fade
                        ));
                        webView.snapToPageStart();
                    }
                } else {
                    if (!overlayVisible) {
                        updatePageText();
                        updateBookmarkIndicator();

                        showOverlay();
                    } else {
                        updateBookmarkIndicator();
                        hideOverlay();
                    }
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY) {
                Logger.debug(logTag, "onFling");
                if (overlayVisible) {
                    hideOverlay();
                }
                Logger.info(logTag, "real velocity : x,y" + velocityX + " , " + velocityY);
                webView.setScrollLocked(false);
                // Negative x velocity is a leftward fling and goes to the next page; zero or
                // positive goes back. notifyPageEnd is true only for forward turns.
                if (velocityX < 0) {
                    Logger.debug(logTag, "flingnext");
                    webView.setNotifyPageEnd(true);
                    webView.nextPage();
                    Logger.info(logTag, "Fling with velocity " + velocityX);

                } else {
                    Logger.debug(logTag, "flingprevious");
                    webView.setNotifyPageEnd(false);
                    webView.previousPage();
                    Logger.info(logTag, "Fling with velocity " + velocityX);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                Logger.debug(logTag, "onDown");
                return true;
            }
        };
        gestureDetector = new GestureDetector(this, gestureListener);

        // The save point is only read on a fresh start; removing the extra keeps a recreated
        // activity from reading it again.
        boolean isStart = intent.getBooleanExtra(EXTRA_JUST_START, false);

        loadBookmarks();
        if (isStart) {
            loadSavePoint();
            intent.removeExtra(EXTRA_JUST_START);
        }

        // Library items get their last-read time stamped in the local user library database.
        if (currentIssue instanceof UserLibraryInfo) {
            OrmUserLibraryDatabaseManager
                    .getInstance(
                            getApplicationContext(),
                            AppContext.getSession().getUser().getUserId()
                    )
                    .updateReadedUserLibraryInfo(
                            String.valueOf(((UserLibraryInfo) currentIssue).getIssueCode()),
                            DateUtils.getCurrentIsoTime()
                    );
        }
        trackBookView();
    }

    /**
     * Sets the shared EpubConfiguation CSS mode from the stored theme, defaulting to normal;
     * buildPageCss reads that mode on every chapter build.
     */
    private void applyThemeConfig() {
        int theme = ReadingSettings.getReadingInt(this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
        if (theme == ReadingTheme.THEME_NORMAL.getValue()) {
            EpubConfiguation.getInstant().setToDefaultMode();
        } else if (theme == ReadingTheme.THEME_NIGHT.getValue()) {
            EpubConfiguation.getInstant().setToNightMode();
        } else if (theme == ReadingTheme.THEME_SEPIA.getValue()) {
            EpubConfiguation.getInstant().setToSepiaMode();
        }
    }

    /**
     * INVISIBLE keeps the overlay's layout in place so sizes stay stable, and turning off
     * clickable lets touches reach the page underneath.
     */
    private void hideOverlay() {
        if (topBarVisible) {
            showBottomButton();
            hideTopBar();
        }
        overlayLayout.startAnimation(AnimationUtils.loadAnimation(this, AppResources.Anim.overlay_out)
        );

        overlayLayout.setVisibility(View.INVISIBLE);
        seekContainer.setClickable(false);
        headerLayout.setClickable(false);
        footerLayout.setClickable(false);
        overlayVisible = false;
    }

    /**
     * Shows the indicator when the current page index has a bookmark; otherwise hides it, but only
     * if it is showing.
     */
    private void updateBookmarkIndicator() {
        if (bookmarkStore.getCurrentBookmarkPage(webView.getCurrentPageIndex()) != null) {
            hideBottomButton();
            showTopBar();
        } else {
            if (topBarVisible) {
                showBottomButton();
                hideTopBar();
            }
        }
    }

    /**
     * Refreshes the label and seek position before showing, so the overlay never opens on stale
     * values.
     */
    private void showOverlay() {
        pageInfoText.setText("page " + webView.getCurrentPageIndex() + " of "
                + webView.getCurrentPage());
        pageSeekBar.setProgress(webView.getCurrentPageIndex());
        overlayLayout.setVisibility(View.VISIBLE);
        seekContainer.setClickable(true);
        headerLayout.setClickable(true);
        footerLayout.setClickable(true);
        overlayLayout.startAnimation(AnimationUtils.loadAnimation(this, AppResources.Anim.overlay_in)
        );
        overlayVisible = true;
    }

    private void checkIssueCode() {
        if (prefs.getString(KEY_VIEWING_ISSUE_CODE, "").equals(
                ""
        )) {
        }
    }

    /**
     * Example: with a 1080 px wide web view the edges are 270 and 810, so x = 100 or x = 900 is an
     * edge tap and x = 500 is not.
     */
    private boolean isEdgeTap(float x) {
        return x < leftEdgeX || x > rightEdgeX;
    }

    public void showMessage(String s) {
        TextView textView = new TextView(this);
        textView.setText(s);
    }

    /**
     * First load of the current chapter: reads the file named after the spine href with its
     * extension changed to ob, adds CSS, body wrappers, script and end marker, and loads it with
     * the chapter's folder as base URL so relative images and links resolve.
     */
    private void loadChapter() {

        book.getTableOfContents();
        tocReferences = book.getTableOfContents().getTocReferences();
        spineReferences = book.getSpine().getSpineReferences();
        String hRef = "";
        // An out-of-range chapter leaves hRef empty, so the file read fails and the load error
        // path runs.
        if (spineReferences != null && spineReferences.size() > currentChapter) {
            hRef = spineReferences.get(currentChapter).getResource().getHref();
        }
        String filename = AppUtils.replaceExtension(hRef, "ob");

        // Header and footer heights feed the CSS padding and the script, so they are measured
        // before the page is built.
        headerHeight = AppUtils.pixelsToDp(headerLayout.getHeight(), this);
        footerHeight = AppUtils.pixelsToDp(footerLayout.getHeight(), this);
        adjustSeekHeight();
        File filedir = new File(sourceDir, filename);
        currentChapterFile = filedir;
        byte[] currentUse = AppUtils2.readFile(filedir, false);
        // A missing chapter file aborts the load before any HTML is built.
        if (currentUse == null) {
            showLoadError();
            finish();
            return;
        }
        String htmlContent = new String(currentUse);

        chapterCount = spineReferences.size();
        // The CSS and later the script are both inserted right after <head>, so the script ends up
        // ahead of the styles in the final document.
        String pagePadding = buildPageCss(webView.getPageWidthForLayout(), doublePageMode);

        htmlContent = insertHeadContent(htmlContent, pagePadding);
        String scriptBlock = buildScript();
        // These body attributes remove padding and margin and give full height so the column
        // layout fills the view.
        htmlContent = insertBodyContent(htmlContent, "style=\"height : 100%; \npadding : 0px 0px; \nmargin : 0px; \"");
        htmlContent = insertHeadContent(htmlContent, scriptBlock);
        // Must run after insertBodyContent so the marker lands inside the text wrapper.
        htmlContent = insertLastDivMarker(htmlContent);
        // SVG-style image tags and xlink:href attributes are rewritten so the WebView shows them
        // as plain HTML images; replace changes every occurrence in the chapter.
        htmlContent = htmlContent.replace("<image", "<img ");
        htmlContent = htmlContent.replace("</image>", "</img>");
        htmlContent = htmlContent.replace("xlink:href=", "src=");

        webView.loadDataWithBaseURL(
                "file://" + filedir.getParent() + "/", htmlContent, "text/html", "utf-8", null
        );
        initDisplayBookmarkState();
    }

    /**
     * Adds the attribute string to the <body tag, then opens two wrapper divs (textcontent and
     * padlr) after the full opening tag and closes both before </body>. The tag is read after the
     * attribute insert so the replace matches the changed text.
     */
    private String insertBodyContent(String htmlContent,
                                     String pagePadding) {
        htmlContent = htmlContent.replace("<body", "<body " + pagePadding);
        String bodyTag = getBodyTag(htmlContent);

        htmlContent = new String(htmlContent).replace(
                bodyTag, bodyTag + "<div class = \"textcontent\"> <div class=\"padlr\">"
        );
        return htmlContent.replace("</body>", "</div> </div>" + "</body>");
    }

    /**
     * After insertBodyContent the last </div> closes textcontent, so divlast sits inside it after
     * padlr, where the script can grow it to a full page. A </div> must exist: lastIndexOf gives
     * -1 otherwise and insert throws.
     */
    private String insertLastDivMarker(String htmlContent) {

        StringBuffer htmlBuilder = new StringBuffer(htmlContent);
        int index = htmlContent.lastIndexOf("</div>");
        htmlBuilder.insert(index, "<div id=\"divlast\"></div>");

        return htmlBuilder.toString();
    }

    /**
     * Returns the whole opening tag with its attributes, e.g. <body class="x">. A <body tag must
     * exist; with none, substring gets -1 and throws.
     */
    private String getBodyTag(String htmlContent) {
        int index = htmlContent.indexOf("<body");
        int index2 = htmlContent.indexOf(">", index);
        return htmlContent.substring(index, index2 + 1);
    }

    /**
     * Prefs are opened first because setFixedLayout reads the saved single-page lock.
     */
    private void initViews() {

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        hiddenText = new TextView(this);
        hiddenText.setTextColor(Color.WHITE);

        webContainer = (LinearLayout) findViewById(
                AppResources.Id.web_container
        );
        webContainer.setOrientation(LinearLayout.VERTICAL);
        // Opaque ARGB background behind the page.
        webContainer.setBackgroundColor(0xfff0e6d0);
        webView = (ObEpubWebView) webContainer.findViewById(
                AppResources.Id.epub_web_view
        );

        webView.setFixedLayout(
                prefs.getBoolean(KEY_LOCK_SINGLE_PAGE, false)
        );
        webView.setListener(pageListener);
        webView.setLongClickable(true);
        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(

                new WebViewClient() {

                    @Override
                    public void onPageStarted(WebView view, String url,
                                              Bitmap favicon) {
                        // One-shot skip, raised by shouldOverrideUrlLoading when it swaps chapters
                        // in place.
                        if (skipNextPageStart) {
                            skipNextPageStart = false;
                        } else {

                            super.onPageStarted(view, url, favicon);
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        // Clearing the page-change request re-enables touch, which the page touch
                        // listener blocks while it is set; the pending scroll is posted so it runs
                        // after the new content's layout pass.
                        super.onPageFinished(view, url);
                        webView.resetPageChangeRequest();
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.applyPendingScroll();
                            }
                        });

                        // Closes the loading dialog that reloadChapter shows.
                        DialogHelper2.dismiss(EPUBUseListSpanActivity.this,
                                createThemeDialog(DIALOG_LOADING)
                        );
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            String url) {
                        boolean isHandle = false;
                        // Links to another chapter of this book are loaded in place
                        if (url.contains(currentChapterFile.getParent())) {
                            File newChapterFile = new File(url);
                            int chIndex = findChapterIndex(newChapterFile
                                    .getName());

                            // skipNextPageStart is raised before the reload so its onPageStarted
                            // is skipped; returning true keeps the WebView from loading the URL
                            // itself.
                            if (chIndex > -1) {

                                skipNextPageStart = true;
                                goToChapter(chIndex);
                                return true;
                            }
                        }
                        // Other links go to AppUtils.LinkOpener; if it does not handle them, the
                        // WebViewClient default decides.
                        isHandle = AppUtils.LinkOpener.openLink(EPUBUseListSpanActivity.this, url);

                        return isHandle ? isHandle : super
                                .shouldOverrideUrlLoading(view, url);
                    }

                }
        );
        setPageTouchEnabled(true);

        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.pageDown(false);
        webView.pageUp(false);
        WebSettings wSettings = webView.getSettings();
        wSettings.setDefaultTextEncodingName("utf-8");
        // JavaScript and DOM storage are needed by the script that buildScript injects into each
        // chapter.
        wSettings.setJavaScriptEnabled(true);
        wSettings.setLoadWithOverviewMode(true);
        wSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        wSettings.setDomStorageEnabled(true);
        // Initial size from the WebView default; setFontSize compares new sizes against this.
        fontSize = webView.getSettings().getDefaultFontSize();
        overlayLayout = (RelativeLayout) findViewById(AppResources.Id.reader_overlay);
        footerLayout = (RelativeLayout) findViewById(AppResources.Id.reader_footer);
        headerLayout = (RelativeLayout) findViewById(AppResources.Id.reader_header);
        seekContainer = (LinearLayout) findViewById(AppResources.Id.seek_container);
        if (overlayVisible) {
            hideOverlay();
        }
    }

    /**
     * Enabled: events pass through the gesture detector and then a manual swipe check. Disabled:
     * every touch is swallowed.
     */
    public void setPageTouchEnabled(boolean isEnabled) {
        if (isEnabled) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                float downX = 0, upX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // While a page change is in flight all touches are swallowed; onPageFinished
                    // and the chapter-boundary paths clear the request.
                    if (webView.pageChangeRequested) {
                        return true;
                    }
                    // onDown, onSingleTapUp and onFling all return true, so taps and flings come
                    // back as handled and the manual swipe branch below runs only for slower
                    // drags.
                    boolean flinged = gestureDetector.onTouchEvent(event);
                    boolean isConsumed = false;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // The position is recorded at the start of every touch.
                            pageListener.onPageChangedSavePosition();
                            webView.setScrollLocked(true);
                            downX = event.getX();
                            Logger.info(logTag + "onAction Down", "" + downX);
                            break;
                        case MotionEvent.ACTION_UP:
                            upX = event.getX();
                            Logger.info(logTag + "onAction Up", "" + upX);
                            webView.setScrollLocked(false);
                            // fall through: an up event is handled like a cancel
                        case MotionEvent.ACTION_CANCEL:

                            upX = event.getX();
                            // Manual swipe: e.g. down at 600 and up at 400 is forward, up at 700
                            // is back, and an unchanged x snaps back to the current target.
                            if (!flinged) {
                                if (overlayVisible) {
                                    hideOverlay();
                                }
                                if (isSwipeForward(downX, upX)) {
                                    Logger.info(logTag + ": !fling shouldnext", "downX :" + downX + " upX:" + upX);
                                    webView.nextPage();
                                    webView.setNotifyPageEnd(true);
                                } else if (isSwipeBack(downX, upX)) {
                                    Logger.info(logTag + ": !fling shouldprevious", "downX :" + downX + " upX:" + upX);
                                    webView.previousPage();
                                    webView.setNotifyPageEnd(false);
                                } else {
                                    Logger.info(logTag + ": !fling staystill", "downX :" + downX + " upX:" + upX);
                                    webView.scrollToTarget();
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Returning false leaves the events to the WebView's own handling as well.
                    return isConsumed;
                }

            });

        } else {
            webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }

            });
        }
    }

    /**
     * Strict comparisons, so equal x values count as neither direction.
     */
    public boolean isSwipeForward(float downX, float upX) {
        return upX < downX;
    }

    public boolean isSwipeBack(float downX, float upX) {
        return upX > downX;
    }

    /**
     * Flips the web view between fixed and free layout, swaps the lock icon and stores the new
     * value. Only landscape rebuilds the chapter, since that is where the page layout changes; the
     * current page is saved first so the rebuild can return to it.
     */
    private void toggleSinglePage() {
        boolean isFixedLayout = webView.isFixedLayout();

        webView.saveCurrentPage();
        if (isFixedLayout) {
            webView.setFixedLayout(!isFixedLayout);
            lockPageButton
                    .setImageResource(AppResources.DrawableIds.page_unlocked);
            if (!AppUtils.isPortrait(this)) {

                webView.saveCurrentPage();

                reloadChapter(currentChapter, currentChapter);
            }

        } else {
            webView.setFixedLayout(!isFixedLayout);
            lockPageButton
                    .setImageResource(AppResources.DrawableIds.page_locked);
            if (!AppUtils.isPortrait(this)) {
                webView.saveCurrentPage();
                reloadChapter(currentChapter, currentChapter);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_LOCK_SINGLE_PAGE, !isFixedLayout);
        editor.commit();
    }

    /**
     * The content view must be set before initViews looks up views, and setupToolbarButtons needs
     * the overlay layout that initViews finds.
     */
    private void setupLayout() {

        setContentView(AppResources.Layout.activity_epub_use_listspan);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initViews();
        pageInfoTopText = (TextView) findViewById(AppResources.Id.page_info_top);
        pageInfoBottomText = (TextView) findViewById(AppResources.Id.page_info_bottom);
        topTitleText = (TextView) findViewById(AppResources.Id.chapter_title);
        setupToolbarButtons();
    }

    /**
     * Loading id: one ProgressDialog is built once and reused. TOC id: a new chapter dialog is
     * built on each call with the style for the stored theme, which also resets the
     * EpubConfiguation mode. Returns null for other ids or when the guard fails.
     */
    private Dialog createThemeDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_LOADING) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage("Loading Please wait...");
            }
            dialog = loadingDialog;
        } else if (id == DIALOG_TOC) {
            int themeStyle = 0;
            int theme = ReadingSettings.getReadingInt(this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
            if (theme == ReadingTheme.THEME_NORMAL.getValue()) {
                themeStyle = AppResources.Styles.reader_dialog_normal;
                EpubConfiguation.getInstant().setToDefaultMode();
            } else if (theme == ReadingTheme.THEME_NIGHT.getValue()) {
                themeStyle = AppResources.Styles.reader_dialog_night;
                EpubConfiguation.getInstant().setToNightMode();
            } else if (theme == ReadingTheme.THEME_SEPIA.getValue()) {
                themeStyle = AppResources.Styles.reader_dialog_sepia;
                EpubConfiguation.getInstant().setToSepiaMode();
            }

            // spineReferences stays null until loadChapter has run, so the TOC cannot open before
            // the first chapter load.
            if (this != null && webView != null && spineReferences != null && spineReferences.get(currentChapter) != null
                    && spineReferences.get(currentChapter).getResource() != null && book != null) {
                String chapterTitle = spineReferences.get(currentChapter).getResource().getTitle();
                tocDialog = new ChapterChooserDialog(
                        this, webView.getCurrentPage(), webView.getSettings().getDefaultFontSize(),
                        chapterTitle != null ? chapterTitle : "", book, bookmarkStore.getListALL(), themeStyle, new ChapterDialogBase.ChapterSelectListener() {

                    @Override
                    public void onChapterSelected(int chapterIndex,
                                                  int chapterPage) {
                        // Only a different chapter is reloaded; goToPage is told whether a reload
                        // happened.
                        boolean currentChapterChanged = false;
                        if (currentChapter != chapterIndex) {
                            int oldChapterIndex = currentChapter;
                            currentChapter = chapterIndex;
                            updateChapterTitle();
                            reloadChapter(oldChapterIndex, chapterIndex);
                            currentChapterChanged = true;
                        }

                        webView.goToPage(chapterPage, currentChapterChanged);
                    }

                    @Override
                    public void onBookmarkSelected(BookMarkEpubInfo bookMarkEpubInfo) {
                        boolean currentChapterChanged = false;
                        int chapter = bookMarkEpubInfo.getChapter();
                        if (currentChapter != chapter) {
                            int oldChapter = currentChapter;
                            currentChapter = chapter;
                            reloadChapter(oldChapter, currentChapter);
                            currentChapterChanged = true;
                        }

                        webView.goToBookmark(bookMarkEpubInfo, currentChapterChanged);
                    }

                    @Override
                    public void onBookmarkDeleted(BookMarkEpubInfo bookMarkEpubInfo) {

                        bookmarkStore.removeBookmark(bookMarkEpubInfo);
                        saveBookmarks();
                    }

                    // Remembers whether the TOC tab is active so a recreated dialog opens on the
                    // same tab.
                    @Override
                    public void onTabChanged(int tabId) {
                        if (tabId == AppResources.Id.toc_tab) {
                            tabTocShowing = true;
                        } else {
                            tabTocShowing = false;
                        }
                    }

                }, tabTocShowing);

                // Clears every TOC flag on dismiss so onSaveInstanceState does not reopen it.
                tocDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DialogHelper2.dismiss(EPUBUseListSpanActivity.this, tocDialog);
                        tocDialog = null;
                        tocShowing = false;
                        tabTocShowing = false;
                    }

                });

                dialog = tocDialog;
            }

        }
        return dialog;
    }

    /**
     * Keeps the previous title when the index is out of range; a spine resource without a title
     * sets null.
     */
    private void updateChapterTitle() {

        if (currentChapter < spineReferences.size()) {
            currentChapterTitle = spineReferences.get(currentChapter).getResource().getTitle();
        }
        topTitleText.setText(currentChapterTitle);
        bottomTitleText.setText(currentChapterTitle);
    }

    /**
     * Framework path for showDialog ids; builds the same dialogs as createThemeDialog but takes
     * the title from tocReferences at currentChapter, so the table of contents needs an entry at
     * that index.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_LOADING) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage("Loading Please wait...");
            }
            dialog = loadingDialog;
        } else if (id == DIALOG_TOC) {
            int themeStyle = 0;
            int theme = ReadingSettings.getReadingInt(this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
            if (theme == ReadingTheme.THEME_NORMAL.getValue()) {
                themeStyle = AppResources.Styles.reader_dialog_normal;
                EpubConfiguation.getInstant().setToDefaultMode();
            } else if (theme == ReadingTheme.THEME_NIGHT.getValue()) {
                themeStyle = AppResources.Styles.reader_dialog_night;
                EpubConfiguation.getInstant().setToNightMode();
            } else if (theme == ReadingTheme.THEME_SEPIA.getValue()) {
                themeStyle = AppResources.Styles.reader_dialog_sepia;
                EpubConfiguation.getInstant().setToSepiaMode();
            }
            tocDialog = new ChapterChooserDialog(
                    this, webView.getCurrentPage(), webView.getSettings().getDefaultFontSize(),
                    tocReferences.get(currentChapter).getResource().getTitle(), book,
                    bookmarkStore.getListALL(), themeStyle, new ChapterDialogBase.ChapterSelectListener() {
                @Override
                public void onChapterSelected(int chapterIndex, int chapterPage) {
                    boolean currentChapterChanged = false;
                    if (currentChapter != chapterIndex) {
                        int oldChapter = currentChapter;
                        currentChapter = chapterIndex;
                        currentChapterTitle = tocReferences.get(chapterIndex).getTitle();
                        reloadChapter(oldChapter, chapterIndex);
                        currentChapterChanged = true;
                    }

                    webView.goToPage(chapterPage, currentChapterChanged);
                }

                @Override
                public void onBookmarkSelected(BookMarkEpubInfo bookMarkEpubInfo) {
                    boolean currentChapterChanged = false;
                    int chapter = bookMarkEpubInfo.getChapter();
                    if (currentChapter != chapter) {
                        int oldChapter = currentChapter;
                        currentChapter = chapter;
                        reloadChapter(oldChapter, currentChapter);
                        currentChapterChanged = true;
                    }

                    webView.goToBookmark(bookMarkEpubInfo, currentChapterChanged);
                }

                @Override
                public void onBookmarkDeleted(BookMarkEpubInfo bookMarkEpubInfo) {

                    bookmarkStore.removeBookmark(bookMarkEpubInfo);
                    saveBookmarks();
                }

                @Override
                public void onTabChanged(int tabId) {
                    if (tabId == AppResources.Id.toc_tab) {
                        tabTocShowing = true;
                    } else {
                        tabTocShowing = false;
                    }
                }

            }, tabTocShowing);
            tocDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DialogHelper2.dismiss(EPUBUseListSpanActivity.this, createThemeDialog(DIALOG_TOC));
                    tocDialog = null;
                }

            });

            dialog = tocDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Dialogs are dismissed before saving so they are not tied to the old window; the TOC flag
     * lets the restore reopen it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (tocDialog != null && tocDialog.isShowing()) {
            tocShowing = true;
        }

        if (createThemeDialog(DIALOG_LOADING) != null) {
            DialogHelper2.dismiss(this, createThemeDialog(DIALOG_LOADING));
        }
        if (tocDialog != null) {
            DialogHelper2.dismiss(this, tocDialog);
        }

        super.onSaveInstanceState(outState);
        putViewState(outState);
    }

    /**
     * savedBrightness takes the current system value; chapter, font size, position ratio, font
     * family and the dialog flags follow.
     */
    private Bundle putViewState(Bundle outState) {
        try {

            savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        outState.putInt(KEY_CURRENT_PAGE, currentChapter);
        outState.putInt(KEY_FONT_SIZE,
                webView.getSettings().getDefaultFontSize()
        );
        outState.putFloat(KEY_PAGE_PROPORTION, AppUtils.ratio(
                webView.getCurrentPageIndex(), webView.getCurrentPage()
        )
        );
        outState.putString(KEY_FONT_FAMILY, fontFamily);
        outState.putInt(KEY_CURRENT_BRIGHTNESS, savedBrightness);
        outState.putBoolean(KEY_CURRENT_TOC, tocShowing);
        outState.putBoolean(KEY_CURRENT_TAB_TOC, tabTocShowing);
        return outState;
    }

    /**
     * Restores the values putViewState wrote; position and brightness are applied later by
     * applyPendingPosition once the page reports ready.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        currentChapter = savedInstanceState.getInt(KEY_CURRENT_PAGE);
        fontSize = savedInstanceState.getInt(KEY_FONT_SIZE);
        savedProportion = savedInstanceState.getFloat(KEY_PAGE_PROPORTION);
        fontFamily = savedInstanceState.getString(KEY_FONT_FAMILY);
        restoredFromState = true;
        savedBrightness = savedInstanceState.getInt(KEY_CURRENT_BRIGHTNESS);
        tocShowing = savedInstanceState.getBoolean(KEY_CURRENT_TOC);
        tabTocShowing = savedInstanceState.getBoolean(KEY_CURRENT_TAB_TOC);
        // The font size is set before the chapter is rebuilt so the new layout uses it.
        webView.getSettings()
                .setDefaultFontSize(fontSize);

        // The references may still be null because the chapter has not been laid out, so they are
        // read from the book before the dialog is built.
        if (tocShowing) {
            if (book != null) {
                tocReferences = book.getTableOfContents().getTocReferences();
                spineReferences = book.getSpine().getSpineReferences();
            }
            DialogHelper2.show(this,
                    createThemeDialog(DIALOG_TOC)
            );
        }
    }

    /**
     * Wires the XML controls and builds the programmatic buttons, overlays and hints; the
     * topOverlay subclass is what triggers the first chapter load.
     */
    private void setupToolbarButtons() {

        setupThemeButton();

        setupNavButtons();
        pageInfoText = (TextView) findViewById(AppResources.Id.page_info);

        // The cast needs these layout views to be AutoResizeTextView.
        titleText = (AutoResizeTextView) findViewById(AppResources.Id.book_title);
        bottomTitleText = (AutoResizeTextView) findViewById(AppResources.Id.chapter_title_bottom);
        lockPageButton = new ImageButton(this);
        lockPageButton.setBackgroundColor(Color.TRANSPARENT);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;

        ImageButton tocButton = new ImageButton(this);
        tocButton.setImageResource(AppResources.DrawableIds.toc_icon);
        tocButton.setBackgroundColor(Color.TRANSPARENT);

        bookmarkButton = new ImageButton(this);
        bookmarkButton
                .setImageResource(AppResources.DrawableIds.bookmark_icon);
        bookmarkButton.setBackgroundColor(Color.TRANSPARENT);

        bottomButton = new ImageButton(this);
        bottomButton
                .setImageResource(AppResources.DrawableIds.bookmark_ribbon
                );
        bottomButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bottomButton
                .setPadding(
                        bottomButton.getPaddingLeft(), 0, bottomButton.getPaddingRight(), 0
                );
        bottomButton.setBackgroundColor(Color.TRANSPARENT);

        placeholderText = new TextView(this);
        placeholderText.setText("Steve Job");
        placeholderText.setTextColor(Color.WHITE);
        placeholderText.setGravity(Gravity.CENTER);

        topOverlay = new RelativeLayout(this) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {

                super.onSizeChanged(w, h, oldw, oldh);
                // The chapter can only be laid out once the overlay has a real size
                if (h > 0) {
                    // Example: a 1200 px wide web view gives edges at 300 and 900.
                    leftEdgeX = (float) (webView.getWidth() * 0.25);
                    rightEdgeX = webView.getWidth() - leftEdgeX;
                    loadChapter();
                    // Applies the save point page first, then, if set, jumps to the page total
                    // after a backward chapter move.
                    if (needsRestorePosition) {
                        webView.goToPage(savedPagePosition, true);
                        needsRestorePosition = false;
                    }
                    if (restoreToLastPage) {
                        webView
                                .goToPage(webView.getCurrentPage(), true);
                        restoreToLastPage = false;
                    }
                    titleText.setText(book.getTitle());
                    pageInfoBottomText.setText(book.getTitle());
                    updateChapterTitle();
                }
            }
        };
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        p3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tocButton.setLayoutParams(p3);

        RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        p4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p4.addRule(RelativeLayout.CENTER_VERTICAL);
        bookmarkButton.setLayoutParams(p4);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        placeholderText.setLayoutParams(params2);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        topOverlay.setLayoutParams(params3);
        overlayLayout.addView(topOverlay);

        bottomOverlay = new RelativeLayout(this);
        RelativeLayout.LayoutParams p5 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        p5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams p6 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        lockPageButton.setLayoutParams(p6);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        hiddenText.setLayoutParams(params);

        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        overlayLayout.addView(bottomOverlay);

        lockPageButton.setOnTouchListener(leftHintTouchListenerImpl);

        tocButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DialogHelper2.show(EPUBUseListSpanActivity.this,
                        createThemeDialog(DIALOG_TOC)
                );
            }

        });

        bookmarkButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        toggleBookmark();
                    }

                }
                );
        lockPageButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        toggleSinglePage();
                    }

                }
                );
        // Only its intrinsic size is used, to size both hint images.
        Drawable indicator = getResources()
                .getDrawable(
                        AppResources.DrawableIds.page_unlocked
                );

        if (leftPageHint == null) {
            leftPageHint = new ImageView(getApplicationContext());

            RelativeLayout.LayoutParams params2b = new RelativeLayout.LayoutParams(
                    indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight()
            );
            leftPageHint.setLayoutParams(params2b);
            leftPageHint
                    .setImageDrawable(getResources()
                            .getDrawable(AppResources.DrawableIds.page_hint
                            )
                    );
            leftPageHint.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Hints start fully transparent; handleHintTouch raises the alpha on press.
            leftPageHint.setAlpha(0);
            bottomOverlay.addView(leftPageHint);
        }
        if (rightPageHint == null) {
            rightPageHint = new ImageView(getApplicationContext());

            RelativeLayout.LayoutParams params2b = new RelativeLayout.LayoutParams(
                    indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight()
            );
            rightPageHint.setLayoutParams(params2b);
            rightPageHint
                    .setImageDrawable(getResources()
                            .getDrawable(AppResources.DrawableIds.page_hint
                            )
                    );
            rightPageHint.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rightPageHint.setAlpha(0);
            topOverlay.addView(rightPageHint);
        }
        bookmarkButton.setOnTouchListener(rightHintTouchListenerImpl);
        tocButton.setOnTouchListener(rightHintTouchListenerImpl);

        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params5.topMargin = -getResources()
                .getDrawable(
                        AppResources.DrawableIds.bookmark_ribbon
                )
                .getIntrinsicHeight();
    }

    /**
     * Runs on each page-ready: icon per theme, and text colors black for normal and sepia, white
     * for night.
     */
    private void applyThemeColors() {
        themeMode = ReadingSettings.getReadingInt(this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
        if (themeMode == ReadingTheme.THEME_NORMAL.getValue()) {
            themeButton
                    .setImageResource(AppResources.DrawableIds.theme_normal);
            pageInfoTopText.setTextColor(Color.BLACK);
            pageInfoBottomText.setTextColor(Color.BLACK);
            topTitleText.setTextColor(Color.BLACK);
        } else if (themeMode == ReadingTheme.THEME_NIGHT.getValue()) {
            themeButton
                    .setImageResource(AppResources.DrawableIds.theme_night);
            pageInfoTopText.setTextColor(Color.WHITE);
            pageInfoBottomText.setTextColor(Color.WHITE);
            topTitleText.setTextColor(Color.WHITE);
        } else if (themeMode == ReadingTheme.THEME_SEPIA.getValue()) {
            themeButton
                    .setImageResource(AppResources.DrawableIds.theme_sepia);
            pageInfoTopText.setTextColor(Color.BLACK);
            pageInfoBottomText.setTextColor(Color.BLACK);
            topTitleText.setTextColor(Color.BLACK);
        }
    }

    /**
     * The XML toolbar buttons share one click listener that tells them apart by id.
     */
    private void setupNavButtons() {
        final ImageView tocButton = (ImageView) findViewById(AppResources.Id.toc_button);
        final ImageView bookmarkButtonImageView = (ImageView) findViewById(AppResources.Id.bookmark_button);
        bookmarkIndicator = (ImageView) findViewById(AppResources.Id.bookmark_indicator);
        View.OnClickListener navClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == bookmarkButtonImageView.getId()) {
                    toggleBookmark();
                } else if (v.getId() == tocButton.getId()) {

                    DialogHelper2.show(EPUBUseListSpanActivity.this,
                            createThemeDialog(DIALOG_TOC)
                    );
                }
            }
        };

        tocButton.setOnClickListener(navClickListener);
        bookmarkButtonImageView.setOnClickListener(navClickListener);
        bookmarkButtonImageView.setOnTouchListener(rightHintTouchListenerImpl);
    }

    /**
     * Slides the indicator down from above by its own height over 250 ms; built on first use, so
     * the height at that moment is the one kept.
     */
    private void showTopBar() {
        if (topBarShowAnim == null) {
            topBarShowAnim = new TranslateAnimation(0, 0, -bookmarkIndicator.getHeight(), 0);
            topBarShowAnim.setDuration(250);
            topBarShowAnim.setFillAfter(true);
        }
        bookmarkIndicator.setVisibility(View.VISIBLE);
        bookmarkIndicator.startAnimation(topBarShowAnim);
        topBarVisible = true;
    }

    /**
     * Slides the indicator up out of view; fillAfter holds it at the end position.
     */
    private void hideTopBar() {
        if (topBarHideAnim == null) {
            topBarHideAnim = new TranslateAnimation(0, 0, 0, -bookmarkIndicator.getHeight());
            topBarHideAnim.setDuration(250);
            topBarHideAnim.setFillAfter(true);
        }
        bookmarkIndicator.setVisibility(View.INVISIBLE);
        bookmarkIndicator.startAnimation(topBarHideAnim);
        topBarVisible = false;
    }

    /**
     * Sets up the theme, brightness, page-mode, rotation-lock, font, seek bar and chapter buttons;
     * the shared dismiss listener clears the dim background each popup sets when it opens.
     */
    private void setupThemeButton() {
        final DismissListener dismissListener = new DismissListener() {
            @Override
            public void onDismiss() {
                overlayLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        };
        themeButton = (ImageView) findViewById(AppResources.Id.theme_button);
        int theme = ReadingSettings.getReadingInt(this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
        if (theme == ReadingTheme.THEME_SEPIA.getValue()) {
            themeButton
                    .setImageResource(AppResources.DrawableIds.theme_sepia);
        } else if (theme == ReadingTheme.THEME_NIGHT.getValue()) {
            themeButton
                    .setImageResource(AppResources.DrawableIds.theme_night);
        } else {
            themeButton
                    .setImageResource(AppResources.DrawableIds.theme_normal);
        }
        final PopupMenuHelper popupHelper = new PopupMenuHelper(this);
        ThemeChangeListener themeChangeListener = new ThemeChangeListener() {

            @Override
            public void onNormalTheme() {
                // Acts only on a real change. The page is saved and needsRestorePosition raised so
                // the rebuilt chapter returns to it, the TOC is dropped because its theme style is
                // fixed when built, and the new EpubConfiguation mode shapes the CSS of the
                // rebuild.
                if (ReadingSettings.getReadingInt(EPUBUseListSpanActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME) != ReadingTheme.THEME_NORMAL.getValue()) {
                    pageInfoTopText.setTextColor(Color.BLACK);
                    pageInfoBottomText.setTextColor(Color.BLACK);
                    topTitleText.setTextColor(Color.BLACK);

                    ReadingSettings.setReadingInt(EPUBUseListSpanActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
                    webView.saveCurrentPage();
                    saveSavePoint();
                    needsRestorePosition = true;
                    EpubConfiguation.getInstant().setToDefaultMode();
                    DialogHelper2.dismiss(EPUBUseListSpanActivity.this, createThemeDialog(DIALOG_TOC));
                    tocDialog = null;
                    themeButton.setImageResource(AppResources.DrawableIds.theme_normal);
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onSepiaTheme() {
                // Same steps as the normal theme, for sepia, with black header text.
                if (ReadingSettings.getReadingInt(EPUBUseListSpanActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME) != ReadingTheme.THEME_SEPIA.getValue()) {
                    pageInfoTopText.setTextColor(Color.BLACK);
                    pageInfoBottomText.setTextColor(Color.BLACK);
                    topTitleText.setTextColor(Color.BLACK);

                    ReadingSettings.setReadingInt(EPUBUseListSpanActivity.this, ReadingTheme.THEME_SEPIA, ReadingKey.KEY_THEME);
                    webView.saveCurrentPage();
                    saveSavePoint();
                    needsRestorePosition = true;
                    EpubConfiguation.getInstant().setToSepiaMode();
                    DialogHelper2.dismiss(EPUBUseListSpanActivity.this, createThemeDialog(DIALOG_TOC));
                    tocDialog = null;
                    themeButton.setImageResource(AppResources.DrawableIds.theme_sepia);
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onNightTheme() {
                // Same steps as the normal theme, for night, with white header text.
                if (ReadingSettings.getReadingInt(EPUBUseListSpanActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME) != ReadingTheme.THEME_NIGHT.getValue()) {
                    pageInfoTopText.setTextColor(Color.WHITE);
                    pageInfoBottomText.setTextColor(Color.WHITE);
                    topTitleText.setTextColor(Color.WHITE);
                    ReadingSettings.setReadingInt(EPUBUseListSpanActivity.this, ReadingTheme.THEME_NIGHT, ReadingKey.KEY_THEME);
                    webView.saveCurrentPage();
                    saveSavePoint();
                    needsRestorePosition = true;
                    EpubConfiguation.getInstant().setToNightMode();
                    DialogHelper2.dismiss(EPUBUseListSpanActivity.this, createThemeDialog(DIALOG_TOC));
                    tocDialog = null;
                    themeButton.setImageResource(AppResources.DrawableIds.theme_night);
                    reloadChapter(currentChapter, currentChapter);
                }
            }

        };

        themeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                popupHelper.setDismissListener(dismissListener);
                // Dims the overlay while the popup is open; the dismiss listener clears it.
                overlayLayout.setBackgroundColor(Color.parseColor("#33000000"));
                popupHelper
                        .show(themeButton, themeChangeListener,
                                ReadingSettings.getReadingInt(EPUBUseListSpanActivity.this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME));

            }
        });

        brightnessButton = (ImageView) findViewById(AppResources.Id.brightness_button);

        PopupMenuHelper popupHelper2 = new PopupMenuHelper(this);
        final PopupMenuHelper popupHelper6 = popupHelper2;
        brightnessButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Brightness needs write-settings access; without it the settings screen opens and
                // no popup shows.
                if (checkStoragePermission(true)) {
                    popupHelper6.setDismissListener(dismissListener);
                    overlayLayout.setBackgroundColor(Color.parseColor("#33000000"));
                    popupHelper6.show(v);
                }
            }
        });

        final ImageView view = (ImageView) findViewById(AppResources.Id.page_mode_button);
        // The page-mode toggle is only made visible in landscape.
        if (!AppUtils.isPortrait(this)) {
            view.setVisibility(View.VISIBLE);
        }
        if (webView.isFixedLayout()) {
            view.setImageResource(
                    AppResources.DrawableIds.single_page
            );
        } else {
            view.setImageResource(AppResources.DrawableIds.double_page);
        }
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSinglePage();
                if (webView.isFixedLayout()) {
                    view.setImageResource(
                            AppResources.DrawableIds.single_page
                    );
                } else {
                    view.setImageResource(AppResources.DrawableIds.double_page);
                }
            }
        });

        final ImageView lockScreenView = (ImageView) findViewById(AppResources.Id.lock_screen_button);
        // Unlocked follows the sensor in every direction; locked pins the orientation the device
        // has now.
        if (!ReadingSettings.getReadingBoolean(this, ReadingKey.KEY_LOCK_SCREEN)) {
            lockScreenView.setImageResource(AppResources.DrawableIds.rotation_unlocked
            );
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            lockScreenView.setImageResource(AppResources.DrawableIds.rotation_locked
            );
            int orientation2 = AppUtils.getScreenOrientation(this);
            setRequestedOrientation(orientation2);
        }

        lockScreenView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ReadingSettings.getReadingBoolean(EPUBUseListSpanActivity.this, ReadingKey.KEY_LOCK_SCREEN)) {
                    ReadingSettings.setReadingBoolean(EPUBUseListSpanActivity.this, true, ReadingKey.KEY_LOCK_SCREEN);
                    int orientation = AppUtils.getScreenOrientation(EPUBUseListSpanActivity.this);
                    setRequestedOrientation(orientation);
                    lockScreenView.setImageResource(AppResources.DrawableIds.rotation_locked);

                } else {
                    ReadingSettings.setReadingBoolean(EPUBUseListSpanActivity.this, false, ReadingKey.KEY_LOCK_SCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    lockScreenView.setImageResource(AppResources.DrawableIds.rotation_unlocked
                    );
                }
            }
        });

        final ImageView fontView = (ImageView) findViewById(AppResources.Id.font_button);
        final PopupMenuHelper popupMenuHelper = new PopupMenuHelper(this);
        // Defaults to sans-serif unless a restore already set a family.
        if (fontFamily == null) {
            fontFamily = FONT_SANS_SERIF;
        }
        FontChangeListener fontChangeListener = new FontChangeListener() {

            @Override
            public void onSansSerif() {
                // Each font option follows the same steps: record the page position ratio, switch
                // family, raise the flag and rebuild; applyPendingPosition then rescales the ratio
                // to the new page total.
                if (!fontFamily.equalsIgnoreCase(FONT_SANS_SERIF)) {
                    fontChangeProportion = AppUtils.ratio(
                            webView
                                    .getCurrentPageIndex(), webView
                                    .getCurrentPage()
                    );
                    fontFamily = FONT_SANS_SERIF;
                    fontChangePending = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onMonospace() {
                if (!fontFamily.equalsIgnoreCase(FONT_MONOSPACE)) {
                    fontChangeProportion = AppUtils.ratio(
                            webView
                                    .getCurrentPageIndex(), webView
                                    .getCurrentPage()
                    );
                    fontFamily = FONT_MONOSPACE;
                    fontChangePending = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onSerif() {
                if (!fontFamily.equalsIgnoreCase(FONT_SERIF)) {
                    fontChangeProportion = AppUtils.ratio(
                            webView
                                    .getCurrentPageIndex(), webView
                                    .getCurrentPage()
                    );
                    fontFamily = FONT_SERIF;
                    fontChangePending = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onAngsima() {
                if (!fontFamily.equalsIgnoreCase(FONT_ANGSIMA)) {
                    fontChangeProportion = AppUtils.ratio(
                            webView
                                    .getCurrentPageIndex(), webView
                                    .getCurrentPage()
                    );
                    fontFamily = FONT_ANGSIMA;
                    fontChangePending = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onBromlila() {
                if (!fontFamily.equalsIgnoreCase(FONT_BROMLILA)) {
                    fontChangeProportion = AppUtils.ratio(
                            webView
                                    .getCurrentPageIndex(), webView
                                    .getCurrentPage()
                    );
                    fontFamily = FONT_BROMLILA;
                    fontChangePending = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

            @Override
            public void onCorada() {
                if (!fontFamily.equalsIgnoreCase(FONT_CORADA)) {
                    fontChangeProportion = AppUtils.ratio(
                            webView
                                    .getCurrentPageIndex(), webView
                                    .getCurrentPage()
                    );
                    fontFamily = FONT_CORADA;
                    fontChangePending = true;
                    reloadChapter(currentChapter, currentChapter);
                }
            }

        };

        fontView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupMenuHelper.setDismissListener(dismissListener);
                overlayLayout.setBackgroundColor(Color.parseColor("#33000000"));
                popupMenuHelper
                        .show(v, fontChangeListener, fontSize, fontFamily);
            }
        }
        );

        pageSeekBar = (SeekBar) findViewById(AppResources.Id.page_seek_bar);
        pageSeekBar.getProgressDrawable().setColorFilter(
                Color.WHITE, PorterDuff.Mode.SRC_IN
        );
        pageSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Labels follow the thumb live; the page jump waits until the user lets go.
                    int progress;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        seekBar.setProgress(progress);
                        webView.goToPage(progress, false);
                        updatePageText();
                        updateProgressText();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        this.progress = progress;
                        pageInfoText.setText("page " + progress
                                + " of "
                                + webView.getCurrentPage()
                        );
                        pageInfoTopText
                                .setText("page " + progress
                                        + " of "
                                        + webView.getCurrentPage()
                                );

                    }
                }
                );
        ImageView mReverseImageView = (ImageView) findViewById(AppResources.Id.next_chapter_button);
        ImageView mForwardImageView = (ImageView) findViewById(AppResources.Id.previous_chapter_button);
        View.OnClickListener pageMoveBtnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The view held in mReverseImageView has the next-chapter id and moves forward;
                // mForwardImageView has the previous-chapter id and moves back, asking to scroll
                // to the end.
                if (v.getId() == mReverseImageView.getId()) {
                    goNextPage();
                    updateBookmarkIndicator();
                    pageSeekBar.setProgress(1);
                } else if (v.getId() == mForwardImageView.getId()) {
                    goPreviousPage(true);
                    updateBookmarkIndicator();
                    pageSeekBar.setProgress(1);
                }
            }
        };
        mReverseImageView.setOnClickListener(pageMoveBtnClickListener);
        mForwardImageView.setOnClickListener(pageMoveBtnClickListener);
    }

    public void clearOverlayBackground() {
        overlayLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Maps a size to a WebView text zoom: 14 to 90, 18 to 110, 20 to 120, 22 to 130, 24 to 140,
     * any other size to 100; e.g. 20 gives 120 percent. Nothing happens if the size is unchanged;
     * otherwise the page is saved and the chapter rebuilt.
     */
    public void setFontSize(int size) {
        if (fontSize != size) {
            fontSize = size;
            webView.saveCurrentPage();
            switch (size) {
                case 14:
                    webView.getSettings().setTextZoom(90);
                    break;
                case 18:
                    webView.getSettings().setTextZoom(110);
                    break;
                case 20:
                    webView.getSettings().setTextZoom(120);
                    break;
                case 22:
                    webView.getSettings().setTextZoom(130);
                    break;
                case 24:
                    webView.getSettings().setTextZoom(140);
                    break;
                default:
                    webView.getSettings().setTextZoom(100);
                    break;
            }

            reloadChapter(currentChapter, currentChapter);
        }
    }

    /**
     * Runs on page ready after a rebuild, and a restore takes priority over a font change. The
     * saved ratio is rescaled with roundScaled to the new page total; brightness goes to the
     * system when allowed and to the window, e.g. 128 gives 128/255, about 0.50. Each branch
     * clears its flag and records the position.
     */
    public void applyPendingPosition() {
        if (restoredFromState) {
            savedPagePosition = AppUtils.roundScaled(savedProportion, webView.getCurrentPage());
            if (checkStoragePermission(false)) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
            }
            windowParams.screenBrightness = savedBrightness / 255.0f;
            getWindow().setAttributes(windowParams);
            webView.goToPage(savedPagePosition, false);
            restoredFromState = false;
            pageListener.onPageChangedSavePosition();
        } else if (fontChangePending) {
            savedPagePosition = AppUtils.roundScaled(fontChangeProportion, webView.getCurrentPage());

            webView.goToPage(savedPagePosition, false);
            fontChangePending = false;
            pageListener.onPageChangedSavePosition();
        }
    }

    /**
     * Toggles a bookmark on the current page. The title falls back from the spine resource, to the
     * TOC entry with the same href, to a label with the chapter index, e.g. chapter 2 gives "< no
     * title > chapter 2".
     */
    private void toggleBookmark() {
        int currentPageIndex = webView.getCurrentPageIndex();
        Resource resource = spineReferences.get(currentChapter).getResource();

        String title = resource.getTitle();
        if (title == null || title.isEmpty()) {
            String resHref = resource.getHref();
            for (TOCReference tocRef : tocReferences) {
                if (tocRef.getResource().getHref().equals(resHref)) {
                    title = tocRef.getTitle();
                    break;
                }
            }
            if (title == null || title.isEmpty()) {
                title = "< no title > chapter " + currentChapter;
            }
        }

        BookMarkEpubInfo newBookmark = new BookMarkEpubInfo(
                currentChapter, currentPageIndex, webView.getSettings().getDefaultFontSize(),
                webView.getCurrentPage(), title
        );
        // A successful remove means the page was bookmarked, so this is the toggle-off; otherwise
        // the bookmark is added. Either way the file is rewritten.
        if (bookmarkStore.removeBookmark(newBookmark)) {
            showBottomButton();
            hideTopBar();
        } else {
            hideBottomButton();
            showTopBar();
            bookmarkStore.addBookmark(newBookmark);
        }
        saveBookmarks();
    }

    /**
     * Rebuilds a chapter the same way as loadChapter but shows the loading dialog first. The
     * second parameter shadows the field and the file comes from this.currentChapter, so callers
     * must update the field before calling.
     */
    private void reloadChapter(int oldChapter, int currentChapter) {
        updateChapterTitle();
        DialogHelper2.show(this, createThemeDialog(DIALOG_LOADING));
        headerHeight = AppUtils.pixelsToDp(headerLayout.getHeight(), this);
        footerHeight = AppUtils.pixelsToDp(footerLayout.getHeight(), this);
        adjustSeekHeight();
        String filename = AppUtils.replaceExtension(spineReferences.get(this.currentChapter)
                .getResource().getHref(), "ob"
        );
        File filedir = new File(sourceDir, filename);
        byte[] htmlBytes = AppUtils2.readFile(filedir, false);
        // On a missing file the dialog is closed before the error path ends the screen.
        if (htmlBytes == null) {
            DialogHelper2.dismiss(this, createThemeDialog(DIALOG_LOADING));
            showLoadError();
            return;
        }
        chapterCount = spineReferences.size();
        String htmlContent = insertHeadContent(new String(htmlBytes),
                buildPageCss(webView.getPageWidthForLayout(), doublePageMode));
        String scriptBlock = buildScript();
        htmlContent = insertBodyContent(htmlContent, "style=\"height : 100%; \npadding : 0px 0px; \nmargin : 0px; \"");
        htmlContent = insertHeadContent(htmlContent, scriptBlock);
        htmlContent = insertLastDivMarker(htmlContent);
        htmlContent = htmlContent.replace("<image", "<img");
        htmlContent = htmlContent.replace("</image>", "</img>");
        currentHtml = htmlContent.replace("xlink:href=", "src=");
        currentChapterFile = filedir;
        webView.loadDataWithBaseURL(
                "file://" + currentChapterFile.getParent() + "/", currentHtml, "text/html", "utf-8", null
        );
        initDisplayBookmarkState();
    }

    /**
     * Moves to the next chapter. At the last one, e.g. index 4 of 5, it only clears the
     * page-change request so touch input works again.
     */
    private void goNextPage() {
        if (currentChapter >= chapterCount - 1) {
            webView.resetPageChangeRequest();
            return;
        }
        webView.setScrollByPage(true);

        int oldChapter = currentChapter;
        currentChapter++;
        reloadChapter(oldChapter, currentChapter);
    }

    /**
     * Moves back a chapter and raises restoreToLastPage to ask for its last page. At chapter 0 it
     * only clears the page-change request.
     */
    private void goPreviousPage(boolean needsScrollToEnd) {
        if (currentChapter <= 0) {
            webView.resetPageChangeRequest();
            return;
        }
        webView.setScrollByPage(needsScrollToEnd);
        int oldChapter = currentChapter;
        currentChapter--;
        restoreToLastPage = true;
        reloadChapter(oldChapter, currentChapter);
    }

    private String buildFontFaceCss() {
        String fontSrc = "";
        // Only the bundled fonts need an @font-face rule
        if (fontFamily.equalsIgnoreCase("Angsima")
                || fontFamily.equalsIgnoreCase("Bromlila")
                || fontFamily.equalsIgnoreCase("Corada")) {
            fontSrc = "@font-face {\nfont-family: '" + fontFamily + "'; \n";
            fontSrc += "src: url('file:///android_asset/fonts/" + fontFamily
                    + ".ttf');\n}";
        }
        return fontSrc;
    }

    /**
     * Builds the style block: theme colors and the font for text elements, columns one pageWidth
     * wide with no gap so each column is a page, a text height of screen height minus the header,
     * a scaled share of the header and the footer, matching padding, centred size-capped images,
     * and 30 px side padding.
     */
    private String buildPageCss(int pageWidth, boolean isLandscape) {
        EpubConfiguation epubConfiguation = EpubConfiguation.getInstant();
        String s = "<style type=\"text/css\">" + buildFontFaceCss();

        s += "html,div,p,span{ \n";
        s += epubConfiguation.getCssBackgroundColor() + "\n";
        s += epubConfiguation.getCssColor() + "\n";
        s += "font-family : " + fontFamily + " !important;\n} \n";
        s += "#divlast { height: 0px;}";
        s += "div.textcontent { \n";
        s += "border : 0px; \n";
        s += "height : "
                + (AppUtils
                .getScreenHeightDp(this) - (headerHeight + AppUtils
                .roundScaled(0.3F, headerHeight) + footerHeight)) + "px; \n";
        s += "margin : 0px; \n";
        s += "text-align : justify; \n";
        s += "-webkit-column-gap: 0; \n";
        s += "-webkit-text-size-adjust: 100%; \n";
        s += "-webkit-column-width: " + pageWidth
                + "px; \n";
        // Same top value that is taken off the height, so text starts below the header.
        int paddingTopHeight = headerHeight + AppUtils.roundScaled(0.3F, headerHeight);
        s += "padding: " + paddingTopHeight + "px 0px "
                + footerHeight + "px 0px}";
        s += "img {\n";
        s += "max-width: 100%; \n";
        s += "max-height: 80%; \n";
        s += "break-inside: avoid; \n";
        s += "display: block; \n";
        s += "margin-left: auto; \n";
        s += "margin-right: auto; ";
        s += "}\n";
        s += "div.padlr { \n";
        s += "padding : 0px 30px; ";
        s += "}";
        s += "#divlast { \n";
        s += "height : 0px; \n";
        s += "}";
        s += "</style>";

        return s;
    }

    /**
     * Builds the script block. On window load it reports content and body widths, counts pages as
     * scrollWidth over window width (e.g. 5400 / 1080 gives 5), reports the header height and page
     * count, and signals the document ready.
     */
    private String buildScript() {

        book.getTitle();
        String script = "<script  type=\"text/javascript\"  src=\"file:///android_asset/jq/jquery-1.7.2.min.js\"></script>";
        script += "<script  type=\"text/javascript\"  src=\"../jq/jquery.mobile-1.1.0/jquery.mobile-1.1.0.min.js\"></script>";
        script += " <script type=\"text/javascript\">";
        script += "function loaded(){  ";
        script += " window.ookbeeinterface.getContentWidth(document.body.scrollWidth,$('body').width()); ";
        script += " var widowfreepadding = $(window).height(); ";
        script += " var contentWidth = document.body.scrollWidth ;";
        script += " var screenWidth =  $(window).width();";
        script += " var pageCount = parseInt(contentWidth/screenWidth);";
        script += "var maxPageModTwo = pageCount % 2 ;";
        // Two-page layouts need an even page count, so pad with an empty page
        if (!AppUtils.isPortrait(this) && isLayoutFixed()) {
            // Example: 5 pages become 6, with divlast stretched to a full text height to fill the
            // extra page.
            script += "\n if(maxPageModTwo != 0) \n";
            script += "{ $(\"#divlast\").height($(\".textcontent\").height()); pageCount++;  } \n";
        }
        // Image and audio taps are passed to the interface's onClicImage with the element's src.
        script += "  $('img').click(function() {         window.ookbeeinterface.onClicImage($(this).attr('src'))     });    ";
        script += "  $('audio').click(function() {         window.ookbeeinterface.onClicImage($(this).attr('src'))     });    ";
        script += " window.ookbeeinterface.getHeaderBarHeight("
                + headerHeight + ");";
        script += " window.ookbeeinterface.pageCount(pageCount);";
        script += " window.ookbeeinterface.readyDocument(); ";
        script += " document.body.innerHTML = header+ document.body.innerHTML+pagenumber; ";
        script += "} window.onload = loaded;";

        script += " $(document).ready(function(){ ";
        script += "});";

        script += " function testAA(){ alert('abc');} ";
        script += " function setColorById(id, sColor) {\n                               var elem;\n                               if (document.getElementById) {\n                                   if (elem = document.getElementById(id)) {\n                                       if (elem.style) {\n                                              elem.style.color = sColor;\n                                               return 1;  // success\n                                                       }\n                                               }\n                                           }\n                                       return 0;  // failure\n                             }    \n                             function AlertbyName(oObject) {            \n                               var id = oObject.id;\n                               alert('your id ' + id);\n                               return id;\n                            };";
        script += "</script>";

        return script;
    }

    /**
     * Reports the web view's double-page state, which buildScript uses to decide on even-page
     * padding.
     */
    private boolean isLayoutFixed() {
        return webView.isDoublePageLayout();
    }

    /**
     * Inserts right after the last <head> open tag, e.g. in <html><head></head> the text goes in
     * at offset 12. With no <head>, lastIndexOf gives -1 and the text goes in at offset 5.
     */
    private String insertHeadContent(String s, String toInsert) {
        StringBuffer stringBuffer = new StringBuffer(s);
        int indexOfHead = s.lastIndexOf("<head>");
        int indexOfHeadClose = indexOfHead + "<head>".length();
        stringBuffer.insert(indexOfHeadClose, toInsert);
        return stringBuffer.toString();
    }

    /**
     * Shared by both hint listeners; the first parameter is the hint to animate. On press the hint
     * goes opaque, is laid over the touched view and fades in over 250 ms; on release or cancel it
     * fades out and, through fillAfter, stays hidden.
     */
    private void handleHintTouch(ImageView leftPageHint, View v,
                                 MotionEvent event) {

        int eventAction = event.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                if (fadeInAnim == null) {
                    fadeInAnim = new AlphaAnimation(0, 1);

                    fadeInAnim.setDuration(250);
                }
                leftPageHint.setAlpha(255);
                leftPageHint.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                leftPageHint.setAnimation(fadeInAnim);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (fadeOutAnim == null) {
                    fadeOutAnim = new AlphaAnimation(1, 0);

                    fadeOutAnim.setFillAfter(true);
                    fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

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
                leftPageHint.startAnimation(fadeOutAnim);
                break;
        }
    }

    /**
     * Slides the bottom ribbon down by its own height; built on first use.
     */
    private void hideBottomButton() {
        if (bottomButtonHideAnim == null) {
            bottomButtonHideAnim = new TranslateAnimation(0, 0, 0, bottomButton.getHeight());
            bottomButtonHideAnim.setDuration(250);
            bottomButtonHideAnim.setFillAfter(true);
        }
        bottomButton.startAnimation(bottomButtonHideAnim);
        topBarVisible = true;
    }

    private void showBottomButton() {
        if (bottomButtonShowAnim == null) {
            bottomButtonShowAnim = new TranslateAnimation(0, 0, bottomButton.getHeight(), 0);
            bottomButtonShowAnim.setDuration(250);
            bottomButtonShowAnim.setFillAfter(true);
        }
        bottomButton.startAnimation(bottomButtonShowAnim);
        topBarVisible = false;
    }

    /**
     * Throughout this screen getCurrentPageIndex is the position and getCurrentPage the total.
     */
    public void updatePageText() {
        pageInfoTopText.setText("page " + webView.getCurrentPageIndex() + " of "
                + webView.getCurrentPage());
    }

    private void updateProgressText() {
        pageInfoText.setText("page " + webView.getCurrentPageIndex() + " of "
                + webView.getCurrentPage());
    }

    /**
     * Used when the last page is reached, so both numbers show the total.
     */
    public void updateLastPageText() {
        pageInfoTopText.setText("page " + webView.getCurrentPage() + " of "
                + webView.getCurrentPage());
    }

    /**
     * Matches the top page label's height to the footer's measured height.
     */
    private void adjustSeekHeight() {
        pageInfoTopText.setHeight(footerLayout.getHeight());
    }

    /**
     * Zero-based: with 10 pages the last index is 9.
     */
    public boolean isLastPage() {
        return webView.getCurrentPageIndex() == webView.getCurrentPage() - 1;
    }

    /**
     * Logs the TOC tree depth-first with one tab per level, e.g. a level 2 entry gets two tabs.
     */
    private void logTocTitles(List<TOCReference> children, int level) {
        if (children != null) {
            for (TOCReference tocReference : children) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < level; i++) {
                    s.append("\t");
                }
                s.append(tocReference.getTitle());
                Logger.info("Dev.testepub", s.toString());

                logTocTitles(tocReference.getChildren(), level + 1);
            }
        }
    }

    /**
     * Asks the server to extend the borrow with the session token; either result is only logged.
     */
    private void extendBorrow(String issueId) {
        melnevex.lib.ookbeeme.service.userapi.AuthSession userId = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest req = ReadOnlineService.getInstance()
                .extendBorrow(userId, issueId);
        spiceManager.execute(req, new ResponseCallback<BorrowExtendResponse>() {

            @Override
            public void onFailure(ServiceError error) {
                Logger.debug("readonline", "" + error
                        .getMessage());
            }

            @Override
            public void onSuccess(BorrowExtendResponse result) {
                Logger.debug("readonline", "borrow extend success");

            }
        });
    }

    /**
     * Returns the borrowed book; the callback, when given, gets true on success and false on
     * failure.
     */
    private void returnBook(String issueId, final ResultCallback<Boolean> cb) {
        melnevex.lib.ookbeeme.service.userapi.AuthSession userId = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest req = ReadOnlineService.getInstance()
                .returnBorrow(userId, issueId);
        spiceManager.execute(req, new ResponseCallback<LibraryPostResponse>() {

            @Override
            public void onFailure(ServiceError error) {
                Logger.debug("readonline", "" + error
                        .getMessage());
                if (cb != null) {
                    cb.onResult(false);
                }
            }

            @Override
            public void onSuccess(LibraryPostResponse result) {
                Logger.debug("readonline", "return success");
                if (cb != null) {
                    cb.onResult(true);
                }
            }
        });
    }

    /**
     * Created during construction, so it posts to the thread that builds the activity.
     */
    Handler handler = new Handler();
    // Extends the borrow every four minutes while the book is open
    final Runnable r = new Runnable() {

        @Override
        public void run() {
            // Rescheduling stops once no downloader is current. The id passed on is the
            // UserLibraryInfo's getThumbnailUrl(); nothing is sent for other items or when
            // fromLibrary is false. The next run is 240,000 ms later.
            IssueDownloader downloader = AppContext.getInstance().getCurrentDownloader();
            if (downloader != null) {
                String issueId = null;
                if (downloader.getIssueInfo() instanceof UserLibraryInfo) {
                    issueId = ((UserLibraryInfo) downloader
                            .getIssueInfo()).getThumbnailUrl();
                }
                if (issueId != null && fromLibrary) {
                    extendBorrow(issueId);
                }
                handler.postDelayed(EPUBUseListSpanActivity.this.r, 60 * 4 * 1000);
            }
        }

    };

    /**
     * Library books: the borrow is returned and the screen closes when the call finishes, on
     * either result; with no current downloader the press does nothing. Other books: exit time is
     * tracked and the session released before closing.
     */
    @Override
    public void onBackPressed() {
        if (fromLibrary) {
            IssueDownloader downloader = AppContext.getInstance().getCurrentDownloader();
            if (downloader != null) {
                String issueId = null;
                if (downloader.getIssueInfo() instanceof UserLibraryInfo) {
                    issueId = ((UserLibraryInfo) downloader
                            .getIssueInfo()).getThumbnailUrl();
                }
                returnBook(issueId, new ResultCallback<Boolean>() {

                    @Override
                    public void onResult(Boolean returned) {
                        EPUBUseListSpanActivity.super.onBackPressed();
                    }
                }
                );
            }
        } else {
            trackExit();
            readerSession.release();
            super.onBackPressed();
        }
    }

    /**
     * Starts the borrow-extension loop for library books; onDetachedFromWindow removes it again.
     */
    @Override
    public void onAttachedToWindow() {
        if (fromLibrary) {
            Logger.debug("readonline", "onAttachedToWindow");
            handler.post(r);
        } else {
            Logger.debug("readonline_fromLib", "onAttachedToWindow");
        }
        super.onAttachedToWindow();
        if (mediaController != null) {
            mediaController.show();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (fromLibrary) {
            Logger.debug("readonline", "onDetachedFromWindow");
            handler.removeCallbacks(r);
        } else {
            Logger.debug("readonline_fromLib", "onDetachedFromWindow");
        }
        super.onDetachedFromWindow();
    }

    /**
     * "Buffet" when the app id equals StorageManager.folderName or AppSettings.getCurrentApp(null,
     * 2) is 0, otherwise "A-La-Carte"; the same test as isBuffetUser.
     */
    private String getTrackingPlan() {
        String trackingPlan = "A-La-Carte";
        boolean isBuffetPlan = AppConfig.getInstance().getMeId()
                .equals(StorageManager.folderName);
        boolean isFreemiumPlan = AppSettings.getCurrentApp(null, 2) == 0;
        if (isBuffetPlan) {
            trackingPlan = "Buffet";
        } else if (isFreemiumPlan) {
            trackingPlan = "Buffet";
        }
        return trackingPlan;
    }

    private boolean isBuffetUser() {
        boolean isBuffetPlan = AppConfig.getInstance().getMeId()
                .equals(StorageManager.folderName);
        boolean isFreemiumPlan = AppSettings.getCurrentApp(null, 2) == 0;

        return isBuffetPlan || isFreemiumPlan;
    }

    /**
     * Only items whose kind is BOOK are tracked on open.
     */
    private void trackBookView() {
        if (currentIssue != null && currentIssue.getKind() == ContentType.BOOK.getIntValue()) {
            getTracker().trackBookOpened(
                    currentIssue.getIssueCode(),
                    currentIssue.getTitle() + " | "
                            + currentIssue.getAuthor(),
                    currentIssue.getAuthor(),
                    getTrackingPlan()
            );
        }
    }

    private void trackExit() {
        if (currentIssue != null) {
            if (isBuffetUser()) {
                trackBuffetPlan();
            } else {
                trackAloneCartePlan();
            }
        }
    }

    /**
     * Reading time is the seconds since sessionStartTime plus elapsedSeconds; minutes use integer
     * division, e.g. 150 s gives 2.
     */
    private void trackAloneCartePlan() {
        if (currentIssue != null) {
            int timeSpent = (int) (System.currentTimeMillis() - sessionStartTime)
                    / 1000;
            timeSpent += elapsedSeconds;
            int timeSpentMins = timeSpent / SECONDS_PER_MINUTE;
            String itemName = currentIssue.getTitle() + " | "
                    + currentIssue.getAuthor();
            getTracker().trackReadingTime(
                    currentIssue.getIssueCode(), itemName,
                    currentIssue.getMagazineName(), "A-La-Carte",
                    timeSpent, timeSpentMins
            );
        }
    }

    /**
     * Same seconds total, sent with the magazine code and the tracker's plan type.
     */
    private void trackBuffetPlan() {
        if (currentIssue != null) {
            int timeSpent = (int) (System.currentTimeMillis() - sessionStartTime)
                    / 1000;
            timeSpent += elapsedSeconds;
            String itemName = currentIssue.getTitle() + " | "
                    + currentIssue.getAuthor();
            getTracker().trackReadingTime(
                    currentIssue.getIssueCode(), itemName,
                    currentIssue.getMagazineCode(), "Buffet",
                    getTracker().getPlanType(), timeSpent
            );
        }
    }

    /**
     * Starts the request manager, tracks the screen, resets the session clock and rebuilds the
     * reading view.
     */
    @Override
    protected void onStart() {
        super.onStart();
        spiceManager.start(this);
        getTracker().trackScreen("Reader"
        );
        sessionStartTime = System.currentTimeMillis();

        resumeViewing();
    }

    /**
     * Forces a restore, sets tap edges from the current width (0 before the first layout, until
     * the overlay's onSizeChanged sets them again), loads the chapter, then reads the save point
     * and jumps to its page. Since loadSavePoint runs after loadChapter, a chapter index it reads
     * takes effect on the next load.
     */
    private void resumeViewing() {
        if (!needsRestorePosition) {
            needsRestorePosition = true;
        }
        leftEdgeX = (float) (webView.getWidth() * 0.25);
        rightEdgeX = webView.getWidth() - leftEdgeX;
        loadChapter();
        loadSavePoint();
        if (needsRestorePosition) {
            webView.goToPage(savedPagePosition, true);
            needsRestorePosition = false;
        }
        if (restoreToLastPage) {
            webView.goToPage(webView.getCurrentPage(), true);
            restoreToLastPage = false;
        }
        titleText.setText(book.getTitle());
        pageInfoBottomText.setText(book.getTitle());
        updateChapterTitle();
    }

    /**
     * Adds this stretch to elapsedSeconds, e.g. 90,500 ms since the start adds 90; the save point
     * is written on every pause.
     */
    @Override
    protected void onPause() {
        elapsedSeconds += (int) (System.currentTimeMillis() - sessionStartTime)
                / 1000;
        saveSavePoint();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionStartTime = System.currentTimeMillis();
    }

    @Override
    protected void restoreCore() {
    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "reader";
    }

    /**
     * Buffet users and others go to separate senders; both need a non-empty issue code and display
     * title.
     */
    private void trackPageView(int pageNumber) {
        if (isBuffetUser()) {
            sendPageHit(pageNumber);
        } else {
            sendPageHitLegacy(pageNumber);
        }
    }

    /**
     * Builds a screen-view hit: slot 6 gets a fixed string, 8 the issue code, 12 the display
     * title, 9 the page number and 17 a "page N" label, e.g. page 3 sends "3" and "page 3".
     */
    private void sendPageHit(int pageNumber) {
        if (!TextUtils.isEmpty(currentIssue.getIssueCode())
                && !TextUtils.isEmpty(currentIssue
                .getDisplayTitleReader())) {
            com.google.android.gms.analytics.Tracker tracker = ((AnalyticsApplication) getApplication())
                    .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER
                    );

            tracker.setScreenName(getGoogleAnalyticsScreenName()
            );

            com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
            int dimCustomerId = 6;
            eventBuilder.setCustomDimension(dimCustomerId, "examplecustomer"
            );

            int dimIssueCodeId = 8;
            eventBuilder.setCustomDimension(dimIssueCodeId, currentIssue
                    .getIssueCode()
            );

            int dimMgnNameId = 12;
            eventBuilder.setCustomDimension(dimMgnNameId, currentIssue
                    .getDisplayTitleReader()
            );

            int dimPageNoId = 9;
            eventBuilder.setCustomDimension(dimPageNoId, String
                    .valueOf(pageNumber)
            );

            eventBuilder.setCustomDimension(17, "page " + pageNumber);
            tracker.send(eventBuilder
                    .build()
            );
        }
    }

    /**
     * Builds the same set of dimensions as sendPageHit for the other plan path.
     */
    private void sendPageHitLegacy(int pageNumber) {
        if (!TextUtils.isEmpty(currentIssue.getIssueCode())
                && !TextUtils.isEmpty(currentIssue
                .getDisplayTitleReader())) {
            com.google.android.gms.analytics.Tracker tracker = ((AnalyticsApplication) getApplication())
                    .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER
                    );

            tracker.setScreenName(getGoogleAnalyticsScreenName()
            );

            com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
            int dimCustomerId = 6;
            eventBuilder.setCustomDimension(dimCustomerId, "examplecustomer"
            );

            int dimIssueCodeId = 8;
            eventBuilder.setCustomDimension(dimIssueCodeId, currentIssue
                    .getIssueCode()
            );

            int dimMgnNameId = 12;
            eventBuilder.setCustomDimension(dimMgnNameId, currentIssue
                    .getDisplayTitleReader()
            );

            int dimPageNoId = 9;
            eventBuilder.setCustomDimension(dimPageNoId, String
                    .valueOf(pageNumber)
            );

            eventBuilder.setCustomDimension(17, "page " + pageNumber);
            tracker.send(eventBuilder
                    .build()
            );
        }
    }

    /**
     * Linear scan of spine hrefs by exact string match; -1 when none match, which the link handler
     * treats as an outside link.
     */
    private int findChapterIndex(String href) {
        for (int i = 0; i < spineReferences.size(); i++) {
            if (spineReferences.get(i).getResource().getHref().equals(href)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the field before reloadChapter, which reads it.
     */
    private void goToChapter(int index) {
        int oldChapter = currentChapter;
        currentChapter = index;
        updateChapterTitle();
        reloadChapter(oldChapter, index);
    }

    /**
     * Callbacks a page host can fire: load, scroll to an index, next and previous requests,
     * chapter end, last page, bookmark check and a centre tap.
     */
    public interface PageEventListener {

        void onPageLoaded();

        void onPageScrolled(int pageIndex);

        void onNextPageRequested();

        void onPreviousPageRequested();

        void onChapterFinished();

        void onLastPageReached();

        void onBookmarkCheckRequested();

        void onCenterTapped();
    }

}

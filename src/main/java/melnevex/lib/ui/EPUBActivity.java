/*
 * Shows an EPUB book in a custom paged WebView, one spine chapter at a time, with an overlay of
 * header and bottom bars for paging, the table of contents, bookmarks, theme, font, brightness and
 * orientation. onCreate takes the Book from the current downloader and builds the views. When the
 * programmatic header bar first gets a nonzero height, loadDataFirstTime reads the chapter's .ob
 * file, injects column CSS, wrapper divs and a page-counting script, and loads it; later chapter,
 * theme and font changes rebuild the page the same way through initEpubPage. The web view reports
 * back through EpubPageListener, and onPageReady jumps to a saved proportional position when a
 * restore, font change or theme change has set a flag. The position and bookmarks are written to
 * files in the per-book folder in onStop; for borrowed online books a loan renewal repeats every
 * four minutes while attached, and Back returns the book before closing.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.io.File;
import java.util.List;

import k.library.LibraryPostResponse;
import AppLog.Logger;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppContext;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.AppUtils2;
import melnevex.lib.IssueDownloader;
import melnevex.lib.analytic.ObAppCompatActivity;
import melnevex.lib.data.BookMarkEpubInfo;
import melnevex.lib.data.EpubBookmarkStore;
import melnevex.lib.data.EpubConfiguation;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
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
import melnevex.lib.ui.custom.ObEpubWebView;
import melnevex.lib.ui.touch.FontChangeListener;
import melnevex.lib.ui.reader.MaskCallback;
import melnevex.lib.ui.touch.ReaderHost;
import melnevex.lib.ui.reader.ReaderViewer;
import melnevex.lib.ui.touch.ThemeChangeListener;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.AppSettings;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.ui.custom.AutoResizeTextView;

import org.json.JSONArray;

/**
 * Display Epub media.
 */
public class EPUBActivity extends ObAppCompatActivity {

    /**
     * Name of the private SharedPreferences file that initComponent opens into _setting;
     * toggleLockSinglePage writes KEY_LOCKSINGLEPAGE into it and checkData reads
     * KEY_VIEWINGMAGAZINECODE from it.
     */
    private static final String SETTING_NAME = "epubSetting";

    private static final String KEY_LOCKSINGLEPAGE = "isLockSinglePage";
    private static final String KEY_VIEWINGMAGAZINECODE = "viewingmagazineIssueCode";
    private static final int INVALID_PAGENUMBER = -1;
    private static final String STATE_CURRENT_BRIGHTNESS = "current_brightness";
    /**
     * Boolean intent extra. When it is true, onCreate reads the save-point file and then removes
     * the extra, so an activity recreated with the same intent, for example after rotation, does
     * not read the file again and takes its position from the saved Bundle instead.
     */
    public static final String KEY_JUSTSTART = "isJuststart";
    private static final String FONT_SERIF = "serif";
    private static final String FONT_SANS_SERIF = "sans-serif";
    private static final String FONT_MONOSPACE = "monospace";
    public static final String FONT_ANGSIMA = "Angsima";
    public static final String FONT_BROMLILA = "Bromlila";
    public static final String FONT_CORADA = "Corada";
    private static final String STATE_FONT_SIZE = "font_size";

    // define all dialog id .
    private static final int DIALOG_LOADING_CONTENT = 23;
    /**
     * Dialog ids that getDialog and onCreateDialog both understand; for any other id getDialog
     * returns null and onCreateDialog falls back to the platform default.
     */
    private static final int DIALOG_LOADING_TABLEOFCONTENT = 24;
    /**
     * Bundle keys that saveBundleOutstate writes and onRestoreInstanceState reads back after the
     * activity is recreated.
     */
    private static final String STATE_CURRENT_FONT_FAMILY = "font_family";
    private static final String STATE_CURRENT_TOC_DIALOG = "current_toc";
    private static final String STATE_CURRENT_TAB_TOC_DIALOG = "current_tab_toc";
    private static final String STATE_CURRENT_PAGE_PROPORTION = "currentPageProportion";
    private static final String STATE_EPUBPAGE = "currentEpubPage";
    /**
     * Left and right padding in CSS px of div.padlr, the inner wrapper that applyDivContent puts
     * around every chapter body.
     */
    private static final int CSS_PADDING = 30;
    private static final int CSS_GAPWIDTH = 60;
    /**
     * Save-point file in _appDir holding plain text 'chapter,page,pageCount', for example
     * '3,12,40'; saveLatestPosition writes it and checklastedPosition parses it on a fresh start.
     */
    public static final String FILE_SAVEPOINT = "savePoint.ob";
    /**
     * Bookmark file in _appDir holding one JSON array with an entry per bookmark; saveBookmark
     * rewrites it whole and initBookmark reads it back at startup.
     */
    public static final String FILE_BOOKMARK = "bookmark.ob";
    private static int _rememberPageCount;
    private static int _checkPagCount;
    /**
     * Page index within the chapter to jump to after a load, taken from the save point or computed
     * from a saved proportion in retrieveInstanceState. Being static, it is shared by every
     * instance of the activity in the process.
     */
    private static int _checkIndex;
    private static boolean _loadData = false;
    /**
     * Set by checklastedPosition when a save point was parsed; the header bar's first layout jumps
     * to _checkIndex after the chapter load and then clears it.
     */
    private static boolean _waitCheckLastedPoint = false;

    /**
     * Whether the overlay bars are shown. It starts true, so the check at the end of initComponent
     * calls disableMask and the bars begin hidden.
     */
    private boolean maskVisible = true;
    /**
     * Heights of the header bar and the bottom page-number bar converted to dp, measured again
     * before every chapter load. The CSS uses them as top and bottom padding so text is kept clear
     * of the bars, and the page script passes the header value back to the web view.
     */
    private int mIntMaskHeaderHeightDp = 0;
    private int mIntMaskBottomPagnumberHeightDp = 0;
    /**
     * System screen brightness read in onCreate; onStop writes it back when the app may write
     * system settings, undoing any change made while reading.
     */
    private int mIntOnCreateBrightness = 0;
    static int count = 0;

    // Epub API related variable
    private Book _book;
    private TextView _textPageInfo;
    private LinearLayout _layoutContent;
    /**
     * The current downloader from AppContext. It also serves as ReaderHost to supply the Book,
     * gives the IssueInfo, and is released on Back when the book is not read online.
     */
    private ReaderViewer mViewer;
    private IssueInfo _magazineIssueInfo;
    private ProgressDialog _loadingContent;
    private RelativeLayout _mask;
    private RelativeLayout _bottombar;
    /**
     * Paged web view showing the current chapter; the current page, page count, page jumps and
     * single or double page layout all come from it.
     */
    private ObEpubWebView _webView;
    private SharedPreferences _setting;
    private ImageView _btnBooking;
    /**
     * Table-of-contents and bookmark dialog. getDialog builds a fresh one on each request, and its
     * dismiss listener sets the field back to null.
     */
    private ChapterDialogBase _tableOfContent;
    /**
     * _listTableOfContent holds the top-level TOC entries and listSpan the spine in reading order;
     * both are filled in loadDataFirstTime, or earlier in onRestoreInstanceState when the TOC
     * dialog has to reopen.
     */
    private List<TOCReference> _listTableOfContent;
    private List<SpineReference> listSpan;
    private ImageView _btnBookmark,_btnLockScreen;
    private RelativeLayout _headerbar;
    private TextView _txtDesBookName;
    /**
     * Index into listSpan of the chapter on screen, not a page number; the page within the chapter
     * comes from _webView. initEpubPage loads whatever this field holds, so callers change it
     * before calling.
     */
    private int _currentEpubPage = 0 ;
    /**
     * _appDir is the per-format, per-issue, per-user folder for the save point and bookmarks;
     * _desDir is the target folder from the intent and _contentDir its 'source' subfolder with one
     * .ob file per chapter.
     */
    private File _appDir;
    private File _baseDir;
    private File _desDir;
    private File _contentDir;
    /**
     * x limits of the left and right tap zones, set on the first header layout to a quarter of the
     * web view width from each edge.
     */
    private float _tapLeftZone;
    private float _tapRightZone;
    /**
     * Number of spine items, set again on each chapter load; nextChapter stops at index
     * _maxEpubPages - 1.
     */
    private int _maxEpubPages;
    private double _descriptionContentHeightNotScale;
    private double _descriptionContentHeight;
    private ImageView _alphaBlingIconBottom;
    private ImageView _alphaBlingIconTop;
    /**
     * Whether the TOC dialog was showing when state was saved; stored in the Bundle so
     * onRestoreInstanceState can reopen it.
     */
    private boolean isShowTocDialog;
    /**
     * Whether the bookmark tab is selected; every new TOC dialog gets this value, so a rebuilt or
     * recreated dialog opens on the same tab.
     */
    private boolean isCurrentBookmarkTab;
    private String mCurrentChapterName = "";
    /**
     * In-chapter position from AppUtils.ratio of current page and page count, saved before
     * recreation (orientation) or before a font or theme change; retrieveInstanceState scales it
     * to the new page count after the reload.
     */
    private float mProportionBeforeChangeOrientation = 0;
    private float mProportionBeforeChangeFont = 0;
    // Gesture effect
    private GestureDetector.OnGestureListener mGestureListener;
    private GestureDetector gestureDetector;
    private ImageView mImgviewBooking;
    /**
     * Guards the header bar's onSizeChanged so the first chapter load happens once per activity
     * instance, however often the bar is resized.
     */
    private boolean detectedUI = false;
    private boolean detectedheader = false;

    private TextView mTxtViewHeaderChapter;
    private TextView mTxtViewHeaderTitle;

    private ImageView mImgviewColorMode;
    /**
     * Last chapter HTML built by initEpubPage; together with mTempTarget it is what goes to
     * loadDataWithBaseURL.
     */
    private String mTempHTML;

    // theme color
    private int mCurrentThemeMode;

    // Seekbar page changer related variable.
    private SeekBar mSeekbarPageChanger;

    private TextView mTxtviewMaskPagenumber;
    private TextView mTxtviewMaskTitle;
    private TextView mTxtviewMaskChapter;
    /**
     * In-memory bookmarks plus the display bookmark for the current page; the bookmark file
     * written by saveBookmark is its persistent copy.
     */
    private EpubBookmarkStore _bookmarkStore = new EpubBookmarkStore();
    /**
     * CSS font-family for chapter text. It is null until onRestoreInstanceState fills it or
     * initBottombarButton defaults it to sans-serif, and the font menu replaces it.
     */
    private String mCurrentFontFamily;

    /**
     * Runs the read-online requests; onStart starts it and onStop calls shouldStop on it.
     */
    private CallbackSpiceManager mSpiceManager = new CallbackSpiceManager(
            JacksonSpringAndroidSpiceService.class);
    /**
     * System brightness, 0 to 255, read when state is saved and reapplied by retrieveInstanceState
     * after recreation.
     */
    private Integer mIntCurrentBrightness;

    private boolean mIsBrightnessAuto;
    /**
     * Set in onRestoreInstanceState; the next onPageReady jumps to
     * mProportionBeforeChangeOrientation, reapplies brightness and clears it.
     */
    private boolean mIsChangeOrientation = false;
    private String mTAG = "EPUBActivity";
    /**
     * Set by font and theme changes; the next onPageReady, when no restore is pending, jumps to
     * mProportionBeforeChangeFont and clears it.
     */
    private boolean mIsChangeFontFamily = false;
    /**
     * Intent extra 'tk'. When set, the book is treated as borrowed online: borrowExtendTask renews
     * the loan while attached and Back returns the book before closing.
     */
    private boolean isReadOnlineTk;

    private TextView mTxtViewBottomPageNumber;

    private RelativeLayout mRelativePagenumberBottombar;

    private RelativeLayout mRelativeHeaderbar;

    private LinearLayout mLinearBottombar;

    String[] popUpContents;

    /**
     * Callbacks handed to the web view with setListener in initComponent; the touch handler and
     * retrieveInstanceState also call onPageChangedSavePosition on it directly.
     */
    private EpubPageListener _uiReadyListener = new EpubPageListener() {
        @Override
        public void onTapIdle() {

        }

        @Override
        public void onNextChapterRequested() {
            // nextChapter sets jump-to-top on the web view; the previous request passes false,
            // unlike the previous-chapter button, which passes true.
            nextChapter();
        }

        @Override
        public void onPreviousChapterRequested() {
            previousChapter(false);
        }

        @Override
        public void onPageReady() {
            // Check if have last state
            updatePageTextview();
            // Runs after a chapter is laid out: the label shows the new page, the seek bar range
            // becomes this chapter's page count, then any pending proportional jump runs and the
            // theme icon and label colours are refreshed.
            mSeekbarPageChanger.setMax(_webView.getPageCount());
            retrieveInstanceState();
            retrieveCurrentThemeIcon();
        }

        @Override
        public void onHeaderDetected(int count) {

            if (!detectedheader) {

                detectedheader = true;

            }

        }

        @Override
        public void onBookmarkCheckRequested() {
            // The bookmark ribbon is shown only while the bars are visible; with the bars hidden,
            // the request is ignored.
            if (maskVisible) {
                BookMarkEpubInfo info = _bookmarkStore
                        .getCurrentBookmarkPage(_webView.getCurrentPage());
                if (info != null) {
                    showBookingBookmark();
                    _isDisplayingBookmark = true;
                }
            }
        }

        @Override
        public void onLastPageReached() {

            updateToLastPageTextView();

        }

        @Override
        public void onPageChangedSavePosition() {

            // Tells the store which chapter, page count, href and font size are on screen; the
            // bounds check keeps listSpan.get within the spine.
            if (_currentEpubPage < listSpan.size()) {

                _bookmarkStore.updateDisplayBookmark(_currentEpubPage,
                        _webView.getPageCount(),

                        listSpan.get(_currentEpubPage).getResource().getHref(),
                        _currentFontSize);

            }

        }

        @Override
        public void onPageLoadedEmpty(String pageRef) {

        }
    };

    private float _x;
    private int currentFile = 0;
    /**
     * Set by previousChapter; read only on the header bar's first layout, where it sends the web
     * view to the chapter's last page and is cleared.
     */
    private boolean mIsPreviousChapter = false;
    /**
     * Font size chosen in the font menu. It starts as the web view's default font size, is saved
     * in the Bundle, and changeFontSize maps it to a text zoom.
     */
    private int _currentFontSize;
    private boolean isNightMode = false;

    /**
     * Touch listeners that flash a highlight over the pressed icon. They return false, so the
     * icon's click listener still receives the same touch.
     */
    private View.OnTouchListener _onTouchIconBottomListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            blingIcon(_alphaBlingIconBottom, v, event);
            return false;
        }
    };

    private View.OnTouchListener _onTouchIconTopListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            blingIcon(_alphaBlingIconTop, v, event);
            return false;
        }

    };

    /**
     * Fade animations for the highlight, created on first touch and then shared by every icon that
     * uses blingIcon.
     */
    private AlphaAnimation _alphaAnimationIn;
    private AlphaAnimation _alphaAnimationOut;
    /**
     * Window attributes captured in onCreate; retrieveInstanceState sets screenBrightness on them
     * and applies them after recreation.
     */
    private WindowManager.LayoutParams mWindowLayout;

    /**
     * Created with the activity, so it runs borrowExtendTask on the main thread's looper.
     */
    Handler handler = new Handler();
    /**
     * Renews the online loan and reposts itself every 240000 ms (1000 * 60 * 4). The request goes
     * out only for a UserLibraryInfo issue while isReadOnlineTk is set, but the repost needs only
     * a current downloader; with none, the loop ends. onDetachedFromWindow removes pending runs.
     */
    final Runnable borrowExtendTask = new Runnable() {
        @Override
        public void run() {
            String borrowKey = null;
            IssueDownloader downloader = AppContext.getInstance().getCurrentDownloader();
            if (downloader != null) {
                if (downloader.getIssueInfo() instanceof UserLibraryInfo) {
                    borrowKey = ((UserLibraryInfo) downloader.getIssueInfo()).getThumbnailUrl();
                }
                if (borrowKey != null && isReadOnlineTk) {
                    requestBorrowExtend(borrowKey);
                }
                handler.postDelayed(this, 1000 * 60 * 4); // 4 minute
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads saved bookmarks from bookmark.ob into the store. When readFile returns null, for
     * example because the file does not exist yet, the store is left as it was.
     */
    private void initBookmark() {
        String content = "";
        byte[] bookmark = AppUtils2.readFile(
                new File(_appDir, FILE_BOOKMARK), true);
        if (bookmark != null) {
            content = new String(bookmark);

            _bookmarkStore.initBookmark(content);
        }
    }

    /**
     * Tells the store which chapter is on screen with its page count, resource title and the web
     * view's default font size. It runs right after each loadDataWithBaseURL call, so the page
     * count is whatever the web view reports at that moment.
     */
    private void initDisplayBookmark() {
        _bookmarkStore.initDisplayBookmark(_currentEpubPage, _webView.getPageCount(),
                listSpan.get(_currentEpubPage).getResource().getTitle(),
                _webView.getSettings().getDefaultFontSize());
    }

    /**
     * Sets the folders every later file step depends on: _appDir from the EPUB format, issue code
     * and session user key; _desDir from the target argument; _contentDir as its 'source'
     * subfolder with the chapter files.
     */
    private void initDirPath(String target) {

        _appDir = BookFileUtils.getFormatDir(FileFormat.Epub, _magazineIssueInfo.getIssueCode(), AppContext.getInstance().getSession().getUserKey());

        _desDir = new File(target);
        _contentDir = new File(_desDir, "source");

        if (!_isextractInformation) {

            _isextractInformation = true;

        }
    }

    /**
     * Shows a toast and closes the reader after removing epInfo.ob from the issue folder and the
     * folder two levels above _contentDir, which is the parent of the target folder. File.delete
     * removes a directory only when it is empty, and both results are ignored.
     */
    private void finishWithNoData() {
        Toast.makeText(getApplicationContext(), "EPub Unknown data, Please try again. ",
                Toast.LENGTH_LONG).show();
        File infoFile = new File(BookFileUtils.getFormatDir(FileFormat.Epub, _magazineIssueInfo.getIssueCode(), AppContext.getInstance().getSession().getUserKey()), "epInfo.ob");
        infoFile.delete();

        if (_contentDir != null && _contentDir.getParentFile() != null
                && _contentDir.getParentFile().getParentFile() != null) {

            _contentDir.getParentFile().getParentFile().delete();

        }
        finish();
    }

    /**
     * Reads the save point when the intent asks for a fresh start. For the text '3,12,40' the
     * chapter becomes 3 and _checkIndex 12, and _waitCheckLastedPoint defers the page jump until
     * the first chapter load at the header layout.
     */
    private void checklastedPosition() {

        File saveFile = new File(_appDir, FILE_SAVEPOINT);
        if (saveFile.exists()) {
            byte[] saveData = AppUtils2.readFile(saveFile, true);
            String content = "";
            try {
                content = new String(saveData);
                // The fields follow the order saveLatestPosition writes: chapter, page, page
                // count; only the first two drive the restore.
                String contents[] = content.split(",");
                _currentEpubPage = Integer.parseInt(contents[0]);

                _checkIndex = Integer.parseInt(contents[1]);

                _checkPagCount = Integer.parseInt(contents[0]);

                _waitCheckLastedPoint = true;
                return;

            } catch (Exception ex) {

                ex.printStackTrace();

            }

        }

        // Reached when the file is missing or any parse step throws, for example on a null read, a
        // missing field or text that is not a number; reading then starts at the first chapter,
        // even if the chapter field was already parsed.
        _currentEpubPage = 0;
    }

    /**
     * Writes 'chapter,page,pageCount', for example '3,12,40', to savePoint.ob through
     * writeFileAtomic. Called from onStop and from each theme change before the chapter reloads.
     */
    private void saveLatestPosition() {

        File saveFile = new File(_appDir, FILE_SAVEPOINT);
        String content = _currentEpubPage + "," + _webView.getCurrentPage()
                + "," + _webView.getPageCount();
        AppUtils2.writeFileAtomic(saveFile, content.getBytes(), true);

    }

    /**
     * Saves position and bookmarks first, then puts back the brightness level and mode the system
     * had at onCreate. The permission check passes false, so leaving the reader never opens the
     * settings screen.
     */
    @Override
    protected void onStop() {
        mSpiceManager.shouldStop();
        saveLatestPosition();
        saveBookmark();
        if (isEnablePermissionWRITE_SETTINGS(false)) {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, mIntOnCreateBrightness);
            if (mIsBrightnessAuto) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        }
        super.onStop();
    }

    /**
     * Returns whether the app may write system settings. With isRequestPermission true and no
     * permission, it also opens the system screen to grant it but still returns false, so the
     * caller skips its action this time.
     */
    private boolean isEnablePermissionWRITE_SETTINGS(boolean isRequestPermission) {
        WriteSettingsHelper mWriteSettingsHelper = new WriteSettingsHelper(this);
        boolean result = mWriteSettingsHelper.hasWriteSettings();
        if (!result && isRequestPermission) {
            mWriteSettingsHelper.openWriteSettings();
        }
        return result;

    }

    /**
     * Serialises every bookmark with parseToJson into one JSON array and rewrites bookmark.ob. An
     * empty store writes '[]', so removing the last bookmark also empties the file.
     */
    private void saveBookmark() {

        File saveFile = new File(_appDir, FILE_BOOKMARK);

        JSONArray jsonArray = new JSONArray();
        List<BookMarkEpubInfo> listInfo = _bookmarkStore.getListALL();
        for (int i = 0; i < listInfo.size(); i++) {
            jsonArray.put(listInfo.get(i).parseToJson());
        }

        AppUtils2
                .writeFileAtomic(saveFile, jsonArray.toString().getBytes(), true);

    }

    /**
     * Validates the book and intent and builds the reader; the chapter itself is not loaded here
     * but at the header bar's first layout, which is why the save point and bookmarks only need to
     * be read before this method returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of the reader, except for a flagged
        // (staff) profile.
        if (!UserManager.getInstance().getSession().getUser().getProfile().isFlagged()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        mWindowLayout = getWindow().getAttributes();
        // Brightness value and mode are kept so onStop can restore them; if a setting is missing
        // the exception is only printed, and the values not read yet keep their defaults of 0 and
        // manual mode.
        try {
            mIntOnCreateBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            if (Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                mIsBrightnessAuto = true;
            } else {
                mIsBrightnessAuto = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // The viewer comes from the downloader that opened the book; without one there is nothing
        // to show, so the reader closes at once.
        mViewer = AppContext.getInstance().getCurrentDownloader();
        if (mViewer == null) {
            Toast.makeText(getApplicationContext(), "Error, Please try again. ",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        _magazineIssueInfo = mViewer.getIssueInfo();
        _book = ((ReaderHost) mViewer).getBook();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent modelIntent = getIntent();
        // Every part of the Book used later (TOC, contents, spine and its references) must be
        // present; otherwise the data is removed by finishWithNoData and the reader closes.
        if (modelIntent == null || _book == null
                || _book.getTableOfContents() == null
                || _book.getContents() == null
                || _book.getSpine() == null
                || _book.getSpine().getSpineReferences() == null) {
            finishWithNoData();
            return;
        }
        // targetFolder is the extraction folder whose 'source' subfolder holds the chapter files;
        // without it nothing can be read.
        String targetDir = modelIntent.getStringExtra("targetFolder");
        isReadOnlineTk = modelIntent.getBooleanExtra("tk", false);
        if (targetDir == null) {
            finishWithNoData();
            return;
        }
        // Order matters: initDirPath sets the folders that bookmarks and the save point use, and
        // doEpubAPI builds every view that the gesture handlers and bars reach.
        initDirPath(targetDir);
        doEpubAPI();
        checkData();
        // The saved theme must be in EpubConfiguation before the first chapter's CSS is built at
        // the header bar's first layout.
        setDefualtTheme();
        // Gesture handling for the web view: taps in the side zones and flings turn pages, a tap
        // in the middle band toggles the bars, and any page turn first hides the bars.
        mGestureListener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                ImageView nextChapter = (ImageView) findViewById(AppResources.Id.imgNextPageHint);
                ImageView preChapter = (ImageView) findViewById(AppResources.Id.imgPreviousPageHint);

                // The zones outside the middle band turn pages; the middle band toggles the bars.
                if (isTapPageingZone(e.getX())) {

                    if (maskVisible) {

                        disableMask();

                    }
                    // The web view is told the finger is up and that this is a tap page turn
                    // before the turn starts.
                    _webView.setTouching(false);
                    _webView.setTapPaging(true);
                    if (e.getX() < _tapLeftZone) {

                        preChapter.startAnimation(AnimationUtils.loadAnimation(
                                EPUBActivity.this, AppResources.Anim.tapPageEffect));
                        _webView.previousPage();

                    } else if (e.getX() > _tapRightZone) {

                        nextChapter.startAnimation(AnimationUtils
                                .loadAnimation(EPUBActivity.this,
                                        AppResources.Anim.tapPageEffect));
                        _webView.nextPage();

                    }

                } else {

                    // Opening the bars refreshes the page label and bookmark ribbon first, so they
                    // match the current page when the bars appear.
                    if (!maskVisible) {
                        updatePageTextview();
                        checkBookmarkExist();
                        enableMask();
                    } else {

                        checkBookmarkExist();
                        disableMask();
                    }
                }

                // Returning true tells the touch listener that the tap was handled, so its
                // ACTION_UP branch does not also pick a page from the drag direction.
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

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                Logger.info(mTAG, "onFling");
                if (maskVisible) {

                    disableMask();
                }

                Logger.debug(mTAG, "real velocity : x,y" + velocityX + " , "
                        + velocityY);
                _webView.setTouching(false);
                // A negative x velocity means the finger moved left, which goes to the next page;
                // any other value, including zero, goes to the previous page.
                if (velocityX < 0) {
                    Logger.info(mTAG, "flingnext");
                    _webView.setShouldFling(true);
                    _webView.flingToNextPage();
                    Logger.debug(mTAG, "Fling with velocity " + velocityX);
                } else {
                    Logger.info(mTAG, "flingprevious");
                    _webView.setShouldFling(false);
                    _webView.flingToPreviousPage();
                    Logger.debug(mTAG, "Fling with velocity " + velocityX);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                Logger.info(mTAG, "onDown");
                return true;
            }
        };

        gestureDetector = new GestureDetector(EPUBActivity.this,
                mGestureListener);

        // The save point is restored only when the intent carries KEY_JUSTSTART true; the extra is
        // then removed, so recreation with the same intent skips the file and relies on the saved
        // Bundle.
        boolean juststart = modelIntent.getBooleanExtra(KEY_JUSTSTART, false);

        // Bookmarks are loaded before the first chapter, so the ribbon check on the first page
        // already sees them.
        initBookmark();

        if (juststart) {

            checklastedPosition();
            modelIntent.removeExtra(KEY_JUSTSTART);
        }
        // For user library items, the last-read time in the local library database for this user
        // is set to the current time.
        if (_magazineIssueInfo instanceof UserLibraryInfo) {

            OrmUserLibraryDatabaseManager.getInstance(getApplicationContext(), AppContext.getInstance().getSession().getUserKey()).updateReadedUserLibraryInfo(String.valueOf(((UserLibraryInfo) _magazineIssueInfo).getIssueCode()), DateUtils.getCurrentIsoTime());
        }

        tagOpened();
    }

    /**
     * Sends a book-opened event only for issues whose kind is BOOK, with title and author joined
     * by ' | ' and the label from isBuffetOrAlacart.
     */
    private void tagOpened() {
        if (_magazineIssueInfo != null && (_magazineIssueInfo.getKind() == ContentType.BOOK.getIntValue())) {
            getTracker().trackBookOpened(_magazineIssueInfo.getIssueCode(), _magazineIssueInfo.getTitle() + " | " + _magazineIssueInfo.getAuthor(), _magazineIssueInfo.getAuthor(), isBuffetOrAlacart());
        }
    }

    /**
     * Reports reading time through the buffet variant when isBuffet holds and the a-la-carte
     * variant otherwise; called from Back when the book is not read online.
     */
    private void tagViewed() {

        if (_magazineIssueInfo != null) {
            if (isBuffet()) {
                tagBookViewedBuffet();
            } else {
                tagBookViewed();
            }
        }
    }

    /**
     * Reading time in seconds is the time since the last onResume plus mTimeInSec added up at each
     * onPause. The int cast applies to the millisecond difference before the division. For example, 150000 ms
     * since start and an mTimeInSec of 150 give 300 s, reported as 5 minutes.
     */
    private void tagBookViewed() {
        if (_magazineIssueInfo != null) {
            int usingTime = (int) (System.currentTimeMillis() - startTime) / 1000 + mTimeInSec;
            int usingTimeMinis = usingTime / 60;
            String title = _magazineIssueInfo.getTitle() + " | " + _magazineIssueInfo.getAuthor();
            getTracker().trackBookViewed(_magazineIssueInfo.getIssueCode(), title, _magazineIssueInfo.getAuthor(),
                    _magazineIssueInfo.getMagazineCode(), "A-La-Carte", usingTimeMinis, usingTime);

        }
    }

    /**
     * Same timing as tagBookViewed, for example 300 s reported as 5 minutes, but labelled 'Buffet'
     * and with the tracker's plan type added.
     */
    private void tagBookViewedBuffet() {
        if (_magazineIssueInfo != null) {
            int usingTime = (int) (System.currentTimeMillis() - startTime) / 1000 + mTimeInSec;
            int usingTimeMinis = usingTime / 60;
            String title = _magazineIssueInfo.getTitle() + " | " + _magazineIssueInfo.getAuthor();
            getTracker().trackBookViewed(_magazineIssueInfo.getIssueCode(), title, _magazineIssueInfo.getAuthor(),
                    _magazineIssueInfo.getMagazineCode(), "Buffet", getTracker().getPlanType(), usingTimeMinis, usingTime);
        }
    }

    /**
     * True when AppConfig's MeId equals StorageManager.folderName, or when
     * AppSettings.getCurrentApp(null, 2) returns 0.
     */
    private boolean isBuffet() {
        boolean isBuffetBookExp = AppConfig.getInstance().getMeId().equals(StorageManager.folderName);
        boolean isBuffetBook = AppSettings.getCurrentApp(null, 2) == 0;
        return isBuffetBookExp || isBuffetBook;
    }

    /**
     * Turns the same two tests as isBuffet into a label: 'Buffet' when either holds, otherwise
     * 'A-La-Carte'.
     */
    private String isBuffetOrAlacart() {
        String isBuffetOrAlacart = "A-La-Carte";

        boolean isBuffetBookExp = AppConfig.getInstance().getMeId().equals(StorageManager.folderName);
        boolean isBuffetBook = AppSettings.getCurrentApp(null, 2) == 0;
        if (isBuffetBookExp) {
            isBuffetOrAlacart = "Buffet";
        } else {
            isBuffetOrAlacart = isBuffetBook ? "Buffet" : "A-La-Carte";
        }
        return isBuffetOrAlacart;
    }

    @Override
    protected void restoreCore() {

    }

    /**
     * Screen name set on the tracker before each page-view hit.
     */
    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "reader";
    }

    /**
     * Copies the saved reading theme into EpubConfiguation, whose CSS colours getCssBody and
     * getCssCoverPage read. A stored value matching none of the three themes leaves the
     * configuration as it was.
     */
    private void setDefualtTheme() {

        int savedTheme = AppPrefs.ReadingSettings.getReadingInt(
                EPUBActivity.this, AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL,
                AppPrefs.ReadingSettings.ReadingKey.KEY_THEME);

        if (savedTheme == AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL.getValue()) {
            EpubConfiguation.getInstant().setToDefaultMode();
        } else if (savedTheme == AppPrefs.ReadingSettings.ReadingTheme.THEME_NIGHT.getValue()) {
            EpubConfiguation.getInstant().setToNightMode();

        } else if (savedTheme == AppPrefs.ReadingSettings.ReadingTheme.THEME_SEPIA.getValue()) {
            EpubConfiguation.getInstant().setToSepiaMode();
        }
    }
    /**
     * Hides the bars with a fade, also hiding the bookmark ribbon if it is shown, and makes the
     * bar containers non-clickable while hidden.
     */
    private void disableMask() {
        if (_isDisplayingBookmark) {
            moveUpBookmark();
            dismissBookingBookmark();
        }
        final Animation fadeOutMask = AnimationUtils.loadAnimation(this,
                AppResources.Anim.fadeOut);
        _mask.startAnimation(fadeOutMask);
        _mask.setVisibility(View.INVISIBLE);
        mLinearBottombar.setClickable(false);
        mRelativeHeaderbar.setClickable(false);
        mRelativePagenumberBottombar.setClickable(false);

        maskVisible = false;
    }

    /**
     * Matches the ribbon to the current page: shown when a bookmark exists for it, hidden when
     * none exists but the ribbon is still displayed; with no bookmark and no ribbon nothing
     * changes.
     */
    public void checkBookmarkExist() {
        if (_bookmarkStore.getCurrentBookmarkPage(_webView.getCurrentPage()) != null) {
            moveDownBookmark();
            showBookingBookmark();
        } else if (_isDisplayingBookmark) {
            moveUpBookmark();
            dismissBookingBookmark();
        }
    }

    /**
     * Refreshes the overlay page label and moves the seek bar to the current page before fading
     * the bars in, so they never show a stale page.
     */
    private void enableMask() {
        mTxtviewMaskPagenumber.setText(getResources().getString(
                AppResources.StringIds.pageLabel)
                + ""
                + " "
                + ""
                + _webView.getCurrentPage()
                + ""
                + " "
                + getResources().getString(AppResources.StringIds.ofLabel)
                + ""
                + " "
                + ""
                + _webView.getPageCount()
                + ""
                + "");

        mSeekbarPageChanger.setProgress(_webView.getCurrentPage());
        _mask.setVisibility(View.VISIBLE);
        mLinearBottombar.setClickable(true);
        mRelativeHeaderbar.setClickable(true);
        mRelativePagenumberBottombar.setClickable(true);
        final Animation fadeInMask = AnimationUtils.loadAnimation(this,
                AppResources.Anim.fadeIn);
        _mask.startAnimation(fadeInMask);
        maskVisible = true;
    }

    private void checkData() {
        if (_setting.getString(KEY_VIEWINGMAGAZINECODE, "").equals("")) {

        }

    }

    /**
     * True outside the middle band. For a web view 1080 px wide, _tapLeftZone is 270 and
     * _tapRightZone 810, so x < 270 or x > 810 turns a page.
     */
    private boolean isTapPageingZone(float x) {

        return (x < _tapLeftZone || x > _tapRightZone);

    }

    public void addTextView(String text) {
        TextView textView = new TextView(EPUBActivity.this);
        textView.setText(text);

    }

    /**
     * First chapter load, run once the header bar has a height so bar sizes and page width are
     * known. It fills the TOC and spine lists, builds the chapter HTML and loads it with the
     * chapter folder as base URL.
     */
    private void loadDataFirstTime() {
        _listTableOfContent = _book.getTableOfContents().getTocReferences();
        listSpan = _book.getSpine().getSpineReferences();
        String fileName = "";
        // The chapter index may come from the save point, so it is range-checked before use.
        if (listSpan != null && listSpan.size() > _currentEpubPage)
            fileName = listSpan.get(_currentEpubPage).getResource().getHref();

        String identifier = AppUtils.replaceExtension(fileName, "ob");
        // Bar heights are read here because this runs after the first layout, when getHeight
        // returns real sizes.
        mIntMaskHeaderHeightDp = AppUtils.pxToDp(mRelativeHeaderbar.getHeight(),
                this);

        mIntMaskBottomPagnumberHeightDp = AppUtils.pxToDp(
                mRelativePagenumberBottombar.getHeight(), this);

        setHeightHeaderBottomView();

        File file = new File(_contentDir, identifier);
        byte[] bData = AppUtils2.readFile(file, false);
        // A missing chapter file means the extracted data is unusable, so the reader closes.
        if (bData == null) {

            finishWithNoData();
            EPUBActivity.this.finish();

        } else {

            String html = new String(bData);
            _maxEpubPages = listSpan.size();
            // Chapter 0 gets the cover CSS, which centres its content vertically; other chapters
            // get the body CSS. Both set the column width to the web view's page width, which
            // splits the chapter into side-by-side pages.
            String headerData = applyDataToheader(html,
                    _currentEpubPage == 0 ? getCssCoverPage(_webView.getPageWidthForLayout(), isNightMode) : getCssBody(_webView.getPageWidthForLayout(), isNightMode));
            String javaScript = getJavaScriptCheckContent();
            // Order of the passes: CSS inserted before <head>, body style and wrapper divs added,
            // the script inserted before <head> after the CSS, then the divlast marker.
            String content = applyDataToheader(applyDivContent(headerData,
                            "style=\"height : 100%; \n"
                                    + "padding : 0px 0px; \n" + "margin : 0px; \""),
                    javaScript);

            content = applyDivLastParagraph(content);

            // SVG book images become plain img tags: <image> is renamed and xlink:href becomes src
            // before replaceSVGToImage looks for src=" inside the first svg element.
            content = replaceSVGToImage(content.replace("<image", "<img ")
                    .replace("</image>", "</img>").replace("xlink:href=", "src="));

            // The base URL is the chapter file's folder, so relative links to images and style
            // sheets resolve against the extracted files.
            _webView.loadDataWithBaseURL("file://" + file.getParent() + "/",
                    content, "text/html", "utf-8", null);

            initDisplayBookmark();
        }
    }

    /**
     * Replaces the first svg element with an img tag using its src value. For '<p><svg w="1"><img
     * src="c.jpg"/></svg></p>' the result is '<p><img src="c.jpg" /></p>'; later svg elements are
     * left as they are.
     */
    private String replaceSVGToImage(String content) {
        String beginTag = "<svg";
        int start = content.indexOf(beginTag);
        if (start >= 0) {
            String endTag = "svg>";
            int end = content.indexOf(endTag, start) + endTag.length();
            // indexOf returns -1 when 'svg>' is absent, making end 3 and end - 4 negative; a
            // self-closing '/>' is then used as the end instead.
            if ((end - endTag.length()) < 0) {
                endTag = "/>";
                end = content.indexOf(endTag, start) + endTag.length();
            }

            if ((end - endTag.length()) >= 0) {
                // A src=" attribute must follow the svg start; its value up to the next quote
                // becomes the img source.
                int srcStart = content.indexOf("src=\"", start) + "src=\"".length();
                content = content.substring(0, start) + "<img src=\""
                        + content.substring(srcStart,
                        content.indexOf("\"", srcStart)) + "\" />" + content.substring(end);
            }
        }
        return content;
    }

    /**
     * Adds styleConfig to the body tag and wraps the body content in div.textcontent and
     * div.padlr. For '<body><p>x</p></body>' the result is '<body style...><div class =
     * "textcontent"> <div class="padlr"><p>x</p></div> </div></body>'.
     */
    private String applyDivContent(String htmlPage, String styleConfig) {

        String applyStyle = htmlPage.replace("<body", "<body " + styleConfig);
        // findTagBody returns the whole opening body tag including the style just added, so the
        // wrapper divs open right after it.
        String targetString = findTagBody(applyStyle);
        StringBuffer bufferContent = new StringBuffer(applyStyle);
        String replaceWith = targetString + "<div class = \"textcontent\">"
                + " <div class=\"padlr\">";
        targetString = bufferContent.toString().replace(targetString,
                replaceWith);

        applyStyle = targetString.replace("</body>", "</div>" + " </div>"
                + "</body>");
        return applyStyle;
    }

    /**
     * Inserts an empty div#divlast before the last '</div>', which after applyDivContent closes
     * div.textcontent; the page script can grow divlast to add a blank page at the end.
     */
    private String applyDivLastParagraph(String content) {

        StringBuffer innerContent = new StringBuffer(content);

        innerContent.insert(content.lastIndexOf("</div>"),
                "<div id=\"divlast\"></div>");

        return innerContent.toString();

    }

    /**
     * Returns the text from '<body' to the next '>' inclusive, for example '<body class="x">'. The
     * content must contain '<body', since substring is called with whatever indexOf returns.
     */
    private String findTagBody(String model) {

        int startBodyTag = model.indexOf("<body");
        int endBodyTag = model.indexOf(">", startBodyTag) + 1;
        String body = model.substring(startBodyTag, endBodyTag);
        return body;
    }

    /**
     * Opens the settings preferences, finds the web view, sets single or double page mode,
     * installs the page listener, WebViewClient and touch handling, enables JavaScript, and hides
     * the bars.
     */
    private void initComponent() {

        _setting = EPUBActivity.this.getSharedPreferences(SETTING_NAME,
                MODE_PRIVATE);
        _textPageInfo = new TextView(EPUBActivity.this);
        _textPageInfo.setTextColor(Color.WHITE);
        _layoutContent = (LinearLayout) findViewById(AppResources.Id.layoutContent);
        _layoutContent.setOrientation(LinearLayout.VERTICAL);
        _layoutContent.setBackgroundColor(0xfff0e6d0);
        _webView = (ObEpubWebView) _layoutContent
                .findViewById(AppResources.Id.webViewEpub);

        // Single-page mode comes from the KEY_LANDSCAPE reading setting: on when the stored value
        // equals SINGLE_PAGE, which is also the default passed to getReadingInt.
        boolean defaultLandScape = (AppPrefs.ReadingSettings.ReadingTheme.SINGLE_PAGE
                .getValue() == AppPrefs.ReadingSettings.getReadingInt(EPUBActivity.this,
                AppPrefs.ReadingSettings.ReadingTheme.SINGLE_PAGE,
                AppPrefs.ReadingSettings.ReadingKey.KEY_LANDSCAPE));

        _webView.setSinglePage(defaultLandScape);

        _webView.setListener(_uiReadyListener);

        _webView.setLongClickable(true);
        final WebChromeClient chromeClient = new WebChromeClient();
        _webView.setWebChromeClient(chromeClient);

        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.info("Reader.test", "onPageFinished " + url);

                boolean isHref = false;
                // Check if page has change

                if (url.contains("html")) {

                    // For URLs containing 'html', the spine item with the same file name is looked
                    // up.
                    String currentFileSrc = new File(url).getName();

                    int currentIndex = 0;

                    // Spine items are matched by the file name of their href. If none matches,
                    // currentIndex ends at listSpan.size() and the chapter stays.
                    for (SpineReference spineItem : listSpan) {

                        if (new File(spineItem.getResource().getHref()).getName()
                                .equals(currentFileSrc)) {

                            break;
                        }

                        currentIndex++;
                    }

                    // A match that differs from the current chapter reloads it through
                    // initEpubPage, and goToPage below then receives isHref true.
                    if (currentIndex < listSpan.size() && _currentEpubPage != currentIndex) {

                        int preEpubPage = _currentEpubPage;
                        _currentEpubPage = currentIndex;
                        updateChapterNameByCurrentPosition();

                        // Init Epub page with previous page
                        initEpubPage(preEpubPage, currentIndex);
                        isHref = true;
                    }

                    // In this branch the web view goes to page 0 of the chapter.
                    _webView.goToPage(0, isHref);
                } else {
                    // Any other URL ends a data load: the page transition stops, layout is
                    // refreshed in a posted run after this callback returns, and the loading
                    // dialog that initEpubPage showed is dismissed.
                    super.onPageFinished(view, url);
                    count++;
                    _webView.stopTransition();

                    _webView.post(new Runnable() {

                        @Override
                        public void run() {
                            _webView.refreshPageLayout();
                        }
                    });

                    // dismiss the loading dialog
                    DialogHelper2.dismiss(EPUBActivity.this, getDialog(23));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links that LinkOpener handles are opened by it and kept out of the web view; the
                // rest get the default handling.
                if(AppUtils.LinkOpener.openLink(EPUBActivity.this, url))
                    return true;
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        enableWebViewOnTouch(true);
        _webView.setHorizontalScrollBarEnabled(true);
        _webView.setVerticalScrollBarEnabled(false);
        _webView.pageDown(false);
        _webView.pageUp(false);

        // JavaScript and DOM storage are enabled for the injected page-counting script and its
        // jQuery files.
        final WebSettings webSettings = _webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        _currentFontSize = _webView.getSettings().getDefaultFontSize();

        _mask = (RelativeLayout) findViewById(AppResources.Id.layoutMask);
        mRelativePagenumberBottombar = (RelativeLayout) findViewById(AppResources.Id.layoutPageNumberBottomBar);
        mRelativeHeaderbar = (RelativeLayout) findViewById(AppResources.Id.layoutHeaderBar);
        mLinearBottombar = (LinearLayout) findViewById(AppResources.Id.layoutBottomBar);
        // maskVisible starts true, so the bars are hidden here at startup.
        if (maskVisible)
            disableMask();
    }

    /**
     * With isEnable true, touches go first to the gesture detector and then to the drag-direction
     * paging below; with false, every touch is swallowed.
     */
    public void enableWebViewOnTouch(boolean isEnable) {
        if (isEnable) {
            _webView.setOnTouchListener(new View.OnTouchListener() {
                float downX = 0, upX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // While the web view has touchLocked set, each event is consumed here and the
                    // web view receives none.
                    if (!_webView.touchLocked) {

                        // first call gesture
                        boolean dispatch = gestureDetector.onTouchEvent(event);

                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            // Each new touch first records the current position in the store, then
                            // marks the web view as touched and keeps the start x.
                            case MotionEvent.ACTION_DOWN:
                                // check the save point every touch page

                                _uiReadyListener.onPageChangedSavePosition();
                                _webView.setTouching(true);
                                downX = event.getX();
                                Logger.debug(mTAG + "onAction Down", "" + downX);
                                break;
                            // ACTION_UP has no break: it falls through, so the page decision below
                            // runs for both UP and CANCEL.
                            case MotionEvent.ACTION_UP:
                                upX = event.getX();
                                Logger.debug(mTAG + "onAction Up", "" + upX);
                                _webView.setTouching(false);
                            case MotionEvent.ACTION_CANCEL:
                                upX = event.getX();
                                // without a fling the scroll direction decides the page
                                if (!dispatch) {

                                    if (maskVisible) {

                                        disableMask(); // first disable mask..

                                    }

                                    // dispatch is false when the detector reported neither a tap
                                    // nor a fling, for example on a slow drag. For downX 500 and
                                    // upX 300 the next page is shown, for 300 and 500 the
                                    // previous, and equal values stay on the page.
                                    if (isShouldFlingNextIfScroll(downX, upX)) {

                                        Logger.debug(
                                                mTAG + ": !fling shouldnext",
                                                "downX :" + downX + " upX:"
                                                        + upX);
                                        _webView.flingToNextPage();
                                        _webView.setShouldFling(true);
                                    } else if (isShouldFlingPreviousIfScroll(
                                            downX, upX)) {

                                        Logger.debug(mTAG
                                                        + ": !fling shouldprevious",
                                                "downX :" + downX + " upX:"
                                                        + upX);
                                        _webView.flingToPreviousPage();
                                        _webView.setShouldFling(false);
                                    } else {

                                        Logger.debug(
                                                mTAG + ": !fling staystill",
                                                "downX :" + downX + " upX:"
                                                        + upX);

                                        _webView.stayOnPage();

                                    }
                                }

                                break;
                            default:
                                break;
                        }
                        // Returning false lets the web view also handle the same event.
                        return false;
                    }

                    return true;
                }
            });
        } else {
            // When disabled, every touch is consumed so the content cannot be moved.
            _webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Comparisons are strict in both helpers, so a drag of 0 px matches neither and the caller
     * stays on the page.
     */
    public boolean isShouldFlingNextIfScroll(float downX, float upX) {

        if (upX < downX) {

            return true;

        }

        return false;
    }

    public boolean isShouldFlingPreviousIfScroll(float downX, float upX) {

        if (upX > downX) {

            return true;

        }

        return false;
    }

    /**
     * Flips between single and double page layout. In landscape the current chapter is reset and
     * reloaded at once; in portrait only the flag and icon change. The new mode is stored twice:
     * in the reading settings and in the activity's own preferences.
     */
    private void toggleLockSinglePage() {

        boolean isLockSinglePage = _webView.isSinglePage();
        _webView.resetPages();

        if (isLockSinglePage) {
            _webView.setSinglePage(!isLockSinglePage);
            _btnLockScreen.setImageResource(AppResources.DrawableIds.icDoublePage);
            if (!AppUtils.isPortrait(EPUBActivity.this)) {

                _webView.resetPages();
                initEpubPage(_currentEpubPage, _currentEpubPage);

            }

        } else {
            _webView.setSinglePage(!isLockSinglePage);
            _btnLockScreen.setImageResource(AppResources.DrawableIds.icSinglePage);
            if (!AppUtils.isPortrait(EPUBActivity.this)) {

                _webView.resetPages();
                initEpubPage(_currentEpubPage, _currentEpubPage);

            }

        }

        // The stored KEY_LANDSCAPE value is the new mode: DOUBLE_PAGE when single-page was on
        // before, SINGLE_PAGE otherwise; initComponent reads it on the next start.
        if (isLockSinglePage) {
            AppPrefs.ReadingSettings.setReadingInt(EPUBActivity.this, AppPrefs.ReadingSettings.ReadingTheme.DOUBLE_PAGE,
                    AppPrefs.ReadingSettings.ReadingKey.KEY_LANDSCAPE);
        } else {
            AppPrefs.ReadingSettings.setReadingInt(EPUBActivity.this, AppPrefs.ReadingSettings.ReadingTheme.SINGLE_PAGE,
                    AppPrefs.ReadingSettings.ReadingKey.KEY_LANDSCAPE);
        }
        // The same new state is also kept as a boolean in the activity's own preferences; commit
        // writes it synchronously.
        final SharedPreferences.Editor editor = _setting.edit();
        editor.putBoolean(KEY_LOCKSINGLEPAGE, !isLockSinglePage);
        editor.commit();

    }

    /**
     * Sets the layout and fullscreen flag, then initComponent and createFontButton. initComponent
     * must come first, because createFontButton adds bars to _mask and reads the web view's page
     * mode.
     */
    private void doEpubAPI() {

        setContentView(AppResources.Layout2.activityEpub);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initComponent();

        mTxtViewBottomPageNumber = (TextView) findViewById(AppResources.Id.txtBottomPageNumber);
        mTxtViewHeaderTitle = (TextView) findViewById(AppResources.Id.txtHeaderTitle);
        mTxtViewHeaderChapter = (TextView) findViewById(AppResources.Id.txtHeaderChapter);
        createFontButton();

    }

    /**
     * Returns the dialog for an id: the shared loading dialog for DIALOG_LOADING_CONTENT, a
     * freshly built TOC dialog for DIALOG_LOADING_TABLEOFCONTENT, and null for any other id or
     * when the spine and current chapter are not ready.
     */
    private Dialog getDialog(int id) {

        Dialog dialog = null;
        // One loading dialog is created lazily and reused for every chapter load.
        if (id == DIALOG_LOADING_CONTENT) {

            if (_loadingContent == null) {
                _loadingContent = new ProgressDialog(EPUBActivity.this);
                _loadingContent.setMessage("Loading Please wait...");
            }
            dialog = _loadingContent;
        } else if (id == DIALOG_LOADING_TABLEOFCONTENT) {

            // The dialog style follows the saved theme, and EpubConfiguation is set to the same
            // theme as a side effect.
            int currentTheme = AppPrefs.ReadingSettings.getReadingInt(
                    EPUBActivity.this,
                    AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL,
                    AppPrefs.ReadingSettings.ReadingKey.KEY_THEME);
            int styleResource = 0;

            if (currentTheme == AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL.getValue()) {
                styleResource = AppResources.Styles.reader_dialog_normal;
                EpubConfiguation.getInstant().setToDefaultMode();
            } else if (currentTheme == AppPrefs.ReadingSettings.ReadingTheme.THEME_NIGHT
                    .getValue()) {
                styleResource = AppResources.Styles.reader_dialog_night;
                EpubConfiguation.getInstant().setToNightMode();

            } else if (currentTheme == AppPrefs.ReadingSettings.ReadingTheme.THEME_SEPIA
                    .getValue()) {
                styleResource = AppResources.Styles.reader_dialog_sepia;
                EpubConfiguation.getInstant().setToSepiaMode();
            }

            if (this == null || _webView == null || listSpan == null
                    || listSpan.get(_currentEpubPage) == null
                    || listSpan.get(_currentEpubPage).getResource() == null
                    || listSpan.get(_currentEpubPage).getResource().getHref() == null
                    || _book == null) {

                return null;

            }

            // The dialog receives the current page count, default font size, current chapter
            // title, the book, all bookmarks and the remembered tab.
            _tableOfContent = new ChapterChooserDialog(EPUBActivity.this,
                    _webView.getPageCount(), _webView.getSettings()
                    .getDefaultFontSize(), listSpan.get(_currentEpubPage)
                    .getResource().getTitle(),
                    _book, _bookmarkStore.getListALL(), styleResource,
                    new ChapterDialogBase.ChapterSelectListener() {

                        // chapterIndex indexes the top-level TOC; its href is compared with each
                        // spine href by exact string match to find the spine index.
                        @Override
                        public void onChapterSelected(int chapterIndex, int pageIndex) {
                            boolean isHref = false;
                            // Check if page has change

                            String resource = _listTableOfContent
                                    .get(chapterIndex).getResource().getHref();
                            int currentIndex = 0;

                            for (SpineReference spineItem : listSpan) {

                                if (spineItem.getResource().getHref()
                                        .equals(resource)) {

                                    break;
                                }

                                currentIndex++;
                            }

                            if (_currentEpubPage != currentIndex) {

                                int preEpubPage = _currentEpubPage;
                                _currentEpubPage = currentIndex;
                                updateChapterNameByCurrentPosition();
                                // Init Epub page with previous page
                                initEpubPage(preEpubPage, currentIndex);
                                isHref = true;
                            }
                            // isHref is true only when initEpubPage was called for a different
                            // chapter.
                            _webView.goToPage(pageIndex, isHref);
                        }

                        // A bookmark stores a spine index, so no TOC lookup is needed; the chapter
                        // is reloaded only when it differs from the current one.
                        @Override
                        public void onBookmarkSelected(BookMarkEpubInfo info) {
                            boolean isHerf = false;

                            int currentIndex = info.getChapter();

                            if (_currentEpubPage != currentIndex) {

                                int preEpubPage = _currentEpubPage;
                                _currentEpubPage = currentIndex;
                                initEpubPage(preEpubPage, _currentEpubPage);
                                isHerf = true;
                            }
                            _webView.goToBookmark(info, isHerf);

                        }

                        @Override
                        public void onBookmarkRemoved(BookMarkEpubInfo info) {
                            // Removal is written to the bookmark file at once.
                            _bookmarkStore.removeBookmark(info);
                            saveBookmark();
                        }

                        @Override
                        public void onTabSelected(int id) {

                            if (id == AppResources.Id.bookmarkTab) {
                                isCurrentBookmarkTab = true;
                            } else {
                                isCurrentBookmarkTab = false;
                            }
                        }
                    }, isCurrentBookmarkTab);

            // On dismiss the flags are cleared so a later state save does not reopen the dialog or
            // its bookmark tab, and the field is dropped so the next open builds a new dialog.
            _tableOfContent.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    DialogHelper2.dismiss(EPUBActivity.this, _tableOfContent);
                    _tableOfContent = null;
                    isShowTocDialog = false;
                    isCurrentBookmarkTab = false;
                }
            });

            dialog = _tableOfContent;

        }
        return dialog;
    }

    private void updateChapterNameByCurrentPosition() {

        if (_currentEpubPage < listSpan.size()) {
            mCurrentChapterName = getFindTitleChapter(listSpan
                    .get(_currentEpubPage));
        }
        mTxtViewHeaderChapter.setText(mCurrentChapterName);
        mTxtviewMaskChapter.setText(mCurrentChapterName);

    }

    /**
     * Platform showDialog path; it builds the same dialogs as getDialog, but its chapter listener
     * treats chapterIndex as the spine index directly and takes the chapter name from the TOC
     * entry at that index.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_LOADING_CONTENT) {

            if (_loadingContent == null) {
                _loadingContent = new ProgressDialog(EPUBActivity.this);
                _loadingContent.setMessage("Loading Please wait...");
            }
            dialog = _loadingContent;
        } else if (id == DIALOG_LOADING_TABLEOFCONTENT) {

            int currentTheme = AppPrefs.ReadingSettings.getReadingInt(
                    EPUBActivity.this,
                    AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL,
                    AppPrefs.ReadingSettings.ReadingKey.KEY_THEME);
            int styleResource = 0;

            if (currentTheme == AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL.getValue()) {
                styleResource = AppResources.Styles.reader_dialog_normal;
                EpubConfiguation.getInstant().setToDefaultMode();
            } else if (currentTheme == AppPrefs.ReadingSettings.ReadingTheme.THEME_NIGHT
                    .getValue()) {
                styleResource = AppResources.Styles.reader_dialog_night;
                EpubConfiguation.getInstant().setToNightMode();

            } else if (currentTheme == AppPrefs.ReadingSettings.ReadingTheme.THEME_SEPIA
                    .getValue()) {
                styleResource = AppResources.Styles.reader_dialog_sepia;
                EpubConfiguation.getInstant().setToSepiaMode();
            }

            _tableOfContent = new ChapterChooserDialog(EPUBActivity.this,
                    _webView.getPageCount(), _webView.getSettings()
                    .getDefaultFontSize(),
                    _listTableOfContent.get(_currentEpubPage).getResource().getTitle(),
                    _book, _bookmarkStore.getListALL(), styleResource,
                    new ChapterDialogBase.ChapterSelectListener() {

                        @Override
                        public void onChapterSelected(int chapterIndex, int pageIndex) {
                            boolean isHref = false;
                            // Check if page has change

                            if (_currentEpubPage != chapterIndex) {

                                int preEpubPage = _currentEpubPage;
                                _currentEpubPage = chapterIndex;
                                mCurrentChapterName = _listTableOfContent.get(_currentEpubPage).getTitle();
                                // Init Epub page with previous page
                                initEpubPage(preEpubPage, chapterIndex);
                                isHref = true;
                            }
                            _webView.goToPage(pageIndex, isHref);
                        }

                        @Override
                        public void onBookmarkSelected(BookMarkEpubInfo info) {
                            boolean isHerf = false;

                            int currentIndex = info.getChapter();

                            if (_currentEpubPage != currentIndex) {

                                int preEpubPage = _currentEpubPage;
                                _currentEpubPage = currentIndex;
                                initEpubPage(preEpubPage, _currentEpubPage);
                                isHerf = true;
                            }
                            _webView.goToBookmark(info, isHerf);

                        }

                        @Override
                        public void onBookmarkRemoved(BookMarkEpubInfo info) {
                            _bookmarkStore.removeBookmark(info);
                            saveBookmark();
                        }

                        @Override
                        public void onTabSelected(int id) {

                            if (id == AppResources.Id.bookmarkTab) {
                                isCurrentBookmarkTab = true;
                            } else {
                                isCurrentBookmarkTab = false;
                            }
                        }
                    }, isCurrentBookmarkTab);
            _tableOfContent.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    DialogHelper2.dismiss(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));
                    _tableOfContent = null;
                }
            });
            dialog = _tableOfContent;

        } else {

            dialog = super.onCreateDialog(id);

        }
        return dialog;

    }

    /**
     * Notes whether the TOC dialog is showing, then dismisses both dialogs before the activity
     * goes away; the flag lets onRestoreInstanceState reopen the TOC.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (_tableOfContent != null && _tableOfContent.isShowing()) {
            isShowTocDialog = true;
        }

        if (getDialog(DIALOG_LOADING_CONTENT) != null) {

            DialogHelper2.dismiss(this,getDialog(DIALOG_LOADING_CONTENT));

        }

        if (_tableOfContent != null) {

            DialogHelper2.dismiss(this, _tableOfContent);

        }

        super.onSaveInstanceState(outState);

        outState = saveBundleOutstate(outState);
    }

    /**
     * Writes chapter index, font size, in-chapter proportion, font family, system brightness and
     * both TOC flags into the Bundle. The proportion is AppUtils.ratio of current page and page
     * count and is scaled to the new page count after recreation.
     */
    private Bundle saveBundleOutstate(Bundle outState) {

        // System brightness is read fresh here; if the setting is missing the exception is only
        // printed.
        try {
            mIntCurrentBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        outState.putInt(STATE_EPUBPAGE, _currentEpubPage);
        outState.putInt(STATE_FONT_SIZE, _currentFontSize);
        outState.putFloat(STATE_CURRENT_PAGE_PROPORTION,
                AppUtils.ratio(_webView.getCurrentPage(), _webView.getPageCount()));
        outState.putString(STATE_CURRENT_FONT_FAMILY, mCurrentFontFamily);
        outState.putInt(STATE_CURRENT_BRIGHTNESS, mIntCurrentBrightness);
        outState.putBoolean(STATE_CURRENT_TOC_DIALOG, isShowTocDialog);
        outState.putBoolean(STATE_CURRENT_TAB_TOC_DIALOG, isCurrentBookmarkTab);
        return outState;

    }

    /**
     * Runs after onCreate, so the views exist but the first chapter has not loaded yet; the
     * restored chapter index is the one the first header layout loads, and mIsChangeOrientation
     * makes the following onPageReady jump to the saved proportion.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _currentEpubPage = savedInstanceState.getInt(STATE_EPUBPAGE);
        _currentFontSize = savedInstanceState.getInt(STATE_FONT_SIZE);

        mProportionBeforeChangeOrientation = savedInstanceState
                .getFloat(STATE_CURRENT_PAGE_PROPORTION);
        mCurrentFontFamily = savedInstanceState.getString(STATE_CURRENT_FONT_FAMILY);

        mIsChangeOrientation = true;
        mIntCurrentBrightness = savedInstanceState.getInt(STATE_CURRENT_BRIGHTNESS);
        isShowTocDialog = savedInstanceState.getBoolean(STATE_CURRENT_TOC_DIALOG);
        isCurrentBookmarkTab = savedInstanceState.getBoolean(STATE_CURRENT_TAB_TOC_DIALOG);
        // The saved font size is put back on the web view before any chapter is loaded.
        _webView.getSettings().setDefaultFontSize(_currentFontSize);
        if (isShowTocDialog) {

            // _listTableOfContent and listSpan are normally filled by loadDataFirstTime, which has
            // not run yet at this point.
            if (_book != null) {
                _listTableOfContent = _book.getTableOfContents().getTocReferences();
                listSpan = _book.getSpine().getSpineReferences();
            }
            DialogHelper2.show(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));

        }
    }

    /**
     * Wires the layout bars, finds the overlay text views, creates programmatic buttons, and adds
     * the programmatic header and bottom bars to _mask. The header bar's first nonzero height
     * triggers the first chapter load.
     */
    private void createFontButton() {

        initBottombarButton();
        initHeaderbarButton();

        mTxtviewMaskPagenumber = (TextView) findViewById(AppResources.Id.txtMaskPageNumber);
        mTxtviewMaskTitle = (AutoResizeTextView) findViewById(AppResources.Id.txtMaskTitle);
        mTxtviewMaskChapter = (AutoResizeTextView) findViewById(AppResources.Id.txtMaskChapter);


        _btnLockScreen = new ImageButton(
                EPUBActivity.this);
        _btnLockScreen.setBackgroundColor(Color.TRANSPARENT);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;


        ImageButton _btnTableOfContent = new ImageButton(EPUBActivity.this);
        _btnTableOfContent.setImageResource(AppResources.DrawableIds.icTableOfContent);
        _btnTableOfContent.setBackgroundColor(Color.TRANSPARENT);

        _btnBookmark = new ImageButton(EPUBActivity.this);
        _btnBookmark
                .setImageResource(AppResources.DrawableIds.icBookmark);
        _btnBookmark.setBackgroundColor(Color.TRANSPARENT);

        _btnBooking = new ImageButton(EPUBActivity.this);
        _btnBooking.setImageResource(AppResources.DrawableIds.icBooking);
        _btnBooking.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _btnBooking.setPadding(_btnBooking.getPaddingLeft(), 0, _btnBooking.getPaddingRight(), 0);
        _btnBooking.setBackgroundColor(Color.TRANSPARENT);

        _txtDesBookName = new TextView(EPUBActivity.this);
        _txtDesBookName.setText("Steve Job");
        _txtDesBookName.setTextColor(0xffffffff);
        _txtDesBookName.setGravity(Gravity.CENTER);

        // Programmatic header bar whose first nonzero height starts the reader, since the tap
        // zones and chapter CSS need laid-out sizes.
        _headerbar = new RelativeLayout(EPUBActivity.this) {

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (h > 0 && !detectedUI) {

                    detectedUI = true;

                    // For a web view 1080 px wide, the left zone ends at 270 and the right zone
                    // starts at 810.
                    _tapLeftZone = (float) (_webView.getWidth() * 0.25);

                    _tapRightZone = _webView.getWidth() - _tapLeftZone;

                    loadDataFirstTime();
                    // A parsed save point jumps first; a pending previous-chapter move then goes
                    // to the chapter's last page.
                    if (_waitCheckLastedPoint) {
                        _webView.goToPage(_checkIndex, true);
                        _waitCheckLastedPoint = false;
                    }
                    if (mIsPreviousChapter) {
                        _webView.goToPage(_webView.getPageCount(), true);
                        mIsPreviousChapter = false;
                    }
                    // Book title and current chapter name are set only after the first load, when
                    // the chapter lists exist.
                    mTxtviewMaskTitle.setText(_book.getTitle());
                    mTxtViewHeaderTitle.setText(_book.getTitle());
                    updateChapterNameByCurrentPosition();
                }

            }

        };

        RelativeLayout.LayoutParams _layoutTableOfContent = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);


        _layoutTableOfContent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        _btnTableOfContent.setLayoutParams(_layoutTableOfContent);
        RelativeLayout.LayoutParams _layoutBookmark = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        _layoutBookmark.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        _layoutBookmark.addRule(RelativeLayout.CENTER_VERTICAL);
        _btnBookmark.setLayoutParams(_layoutBookmark);

        RelativeLayout.LayoutParams _layoutDesBookName = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        _layoutDesBookName.addRule(RelativeLayout.CENTER_IN_PARENT);

        _txtDesBookName.setLayoutParams(_layoutDesBookName);
        RelativeLayout.LayoutParams _layoutHeaderParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        _headerbar.setLayoutParams(_layoutHeaderParams);

        _mask.addView(_headerbar);

        _bottombar = new RelativeLayout(EPUBActivity.this);
        RelativeLayout.LayoutParams _layoutTextPageInfoParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        _layoutTextPageInfoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout.LayoutParams _layoutlockScreen = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        _btnLockScreen
                .setLayoutParams(_layoutlockScreen);
        RelativeLayout.LayoutParams _layoutTextPageInfo = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        _layoutTextPageInfo.addRule(RelativeLayout.CENTER_IN_PARENT);
        _textPageInfo.setLayoutParams(_layoutTextPageInfo);

        RelativeLayout.LayoutParams _layoutBottombarDes = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        _layoutBottombarDes.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        _mask.addView(_bottombar);

        _btnLockScreen.setOnTouchListener(_onTouchIconBottomListener);
        _btnTableOfContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DialogHelper2.show(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));


            }
        });
        _btnBookmark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addBookMark();

            }
        });

        _btnLockScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleLockSinglePage();
            }

        });
        // create image icon
        Drawable drawableLockScreenIcon = getResources().getDrawable(
                AppResources.DrawableIds.icDoublePage);
        // The highlight images are sized to the double-page icon's intrinsic size and start fully
        // transparent; blingIcon moves and fades them.
        int widthLockscreen = drawableLockScreenIcon
                .getIntrinsicWidth();
        int heightLockscreen = drawableLockScreenIcon
                .getIntrinsicHeight();
        // The null checks keep one highlight per bar even if this method runs again.
        if (_alphaBlingIconBottom == null) {
            _alphaBlingIconBottom = new ImageView(getApplicationContext());
            _alphaBlingIconBottom.setLayoutParams(new RelativeLayout.LayoutParams(
                    widthLockscreen, heightLockscreen));
            _alphaBlingIconBottom.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.icHighlight));
            _alphaBlingIconBottom.setScaleType(ImageView.ScaleType.FIT_CENTER);
            _alphaBlingIconBottom.setAlpha(0);
            _bottombar.addView(_alphaBlingIconBottom);
        }

        if (_alphaBlingIconTop == null) {
            _alphaBlingIconTop = new ImageView(getApplicationContext());
            _alphaBlingIconTop.setLayoutParams(new RelativeLayout.LayoutParams(
                    widthLockscreen, heightLockscreen));

            _alphaBlingIconTop.setImageDrawable(getResources().getDrawable(
                    AppResources.DrawableIds.icHighlight));
            _alphaBlingIconTop.setScaleType(ImageView.ScaleType.FIT_CENTER);
            _alphaBlingIconTop.setAlpha(0);
            _headerbar.addView(_alphaBlingIconTop);
        }

        _btnBookmark.setOnTouchListener(_onTouchIconTopListener);
        _btnTableOfContent.setOnTouchListener(_onTouchIconTopListener);

        RelativeLayout.LayoutParams _layoutBooking = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        _layoutBooking.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        _layoutBooking.topMargin = -EPUBActivity.this.getResources()
                .getDrawable(AppResources.DrawableIds.icBooking)
                .getIntrinsicHeight();

    }

    /**
     * Sets the theme icon and the colour of the page number, title and chapter labels from the
     * saved theme: white for night, black for normal and sepia. Any other stored value changes
     * nothing.
     */
    private void retrieveCurrentThemeIcon() {
        mCurrentThemeMode = AppPrefs.ReadingSettings.getReadingInt(
                EPUBActivity.this, AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL,
                AppPrefs.ReadingSettings.ReadingKey.KEY_THEME);

        if (mCurrentThemeMode == AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL.getValue()) {
            mImgviewColorMode
                    .setImageResource(AppResources.DrawableIds.icThemeNormal);
            mTxtViewBottomPageNumber.setTextColor(Color.BLACK);
            mTxtViewHeaderTitle.setTextColor(Color.BLACK);
            mTxtViewHeaderChapter.setTextColor(Color.BLACK);
        } else if (mCurrentThemeMode == AppPrefs.ReadingSettings.ReadingTheme.THEME_NIGHT
                .getValue()) {
            mImgviewColorMode
                    .setImageResource(AppResources.DrawableIds.icThemeNight);
            mTxtViewBottomPageNumber.setTextColor(Color.WHITE);
            mTxtViewHeaderTitle.setTextColor(Color.WHITE);
            mTxtViewHeaderChapter.setTextColor(Color.WHITE);
        } else if (mCurrentThemeMode == AppPrefs.ReadingSettings.ReadingTheme.THEME_SEPIA
                .getValue()) {
            mImgviewColorMode
                    .setImageResource(AppResources.DrawableIds.icThemeSepia);
            mTxtViewBottomPageNumber.setTextColor(Color.BLACK);
            mTxtViewHeaderTitle.setTextColor(Color.BLACK);
            mTxtViewHeaderChapter.setTextColor(Color.BLACK);
        }

    }

    /**
     * Wires the layout's header icons: one click listener decides by view id between toggling a
     * bookmark and opening the TOC dialog; only the bookmark icon also gets the highlight touch
     * listener.
     */
    private void initHeaderbarButton() {
        ImageView bookmarkIcon, tableOfContentIcon;
        tableOfContentIcon = (ImageView) findViewById(AppResources.Id.imgTableOfContent);
        bookmarkIcon = (ImageView) findViewById(AppResources.Id.imgBookmark);
        mImgviewBooking = (ImageView) findViewById(AppResources.Id.imgBooking);

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == bookmarkIcon.getId()) {
                    addBookMark();
                } else if (v.getId() == tableOfContentIcon.getId()) {
                    DialogHelper2.show(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));
                }

            }
        };

        tableOfContentIcon.setOnClickListener(onClickListener);
        bookmarkIcon.setOnClickListener(onClickListener);


        bookmarkIcon.setOnTouchListener(_onTouchIconTopListener);

    }

    private TranslateAnimation mAnimMoveIn;


    /**
     * Slides the bookmark ribbon down from above its place over 250 ms and keeps it there. The
     * offset uses the ribbon height at the first call, since the animation is created once and
     * reused.
     */
    private void showBookingBookmark() {
        if (mAnimMoveIn == null) {
            mAnimMoveIn = new TranslateAnimation(0, 0, -mImgviewBooking.getHeight(), 0);
            mAnimMoveIn.setDuration(250);
            mAnimMoveIn.setFillAfter(true);
        }

        mImgviewBooking.setVisibility(View.VISIBLE);
        mImgviewBooking.startAnimation(mAnimMoveIn);
        _isDisplayingBookmark = true;

    }

    /**
     * Whether the bookmark ribbon is shown; set by the show, dismiss and move methods and by
     * onBookmarkCheckRequested, and checked before hiding the ribbon with the bars.
     */
    private boolean _isDisplayingBookmark;
    private TranslateAnimation mAnimMoveOut;

    /**
     * Slides the ribbon up by its height over 250 ms and marks it hidden; like the slide in, the
     * offset is fixed at the first call.
     */
    private void dismissBookingBookmark() {
        if (mAnimMoveOut == null) {
            mAnimMoveOut = new TranslateAnimation(0, 0, 0, -mImgviewBooking.getHeight());
            mAnimMoveOut.setDuration(250);
            mAnimMoveOut.setFillAfter(true);
        }

        mImgviewBooking.setVisibility(View.INVISIBLE);
        mImgviewBooking.startAnimation(mAnimMoveOut);
        _isDisplayingBookmark = false;
    }

    /**
     * Wires the bottom bar: theme, brightness, page layout, orientation lock, font menus, the page
     * seek bar and the chapter buttons. Each popup shades the mask while open, and popupCallback
     * clears the shade.
     */
    private void initBottombarButton() {
        final MaskCallback popupCallback = new MaskCallback() {

            @Override
            public void onDismiss() {

                _mask.setBackgroundColor(Color.TRANSPARENT);

            }
        };
        final PopupMenuHelper popupMenuHelper;
        mImgviewColorMode = (ImageView) findViewById(AppResources.Id.imgColorMode);
        // The theme icon starts from the saved theme; any value other than sepia or night shows
        // the normal icon.
        int theme = AppPrefs.ReadingSettings.getReadingInt(this, AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL, AppPrefs.ReadingSettings.ReadingKey.KEY_THEME);
        if (theme == AppPrefs.ReadingSettings.ReadingTheme.THEME_SEPIA.getValue()) {
            mImgviewColorMode.setImageResource(AppResources.DrawableIds.icThemeSepia);
        } else if (theme == AppPrefs.ReadingSettings.ReadingTheme.THEME_NIGHT.getValue()) {
            mImgviewColorMode.setImageResource(AppResources.DrawableIds.icThemeNight);
        } else {
            mImgviewColorMode.setImageResource(AppResources.DrawableIds.icThemeNormal);
        }
        popupMenuHelper = new PopupMenuHelper(this);
        // Each theme choice works the same way: it acts only when the choice differs from the
        // stored theme, saves it, keeps the position as a proportion, sets EpubConfiguation and
        // reloads the current chapter.
        final ThemeChangeListener popupListener = new ThemeChangeListener() {

            @Override
            public void onNormalSelected() {
                if (AppPrefs.ReadingSettings.getReadingInt(
                        EPUBActivity.this,
                        AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL,
                        AppPrefs.ReadingSettings.ReadingKey.KEY_THEME) != AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL
                        .getValue()) {
                    mTxtViewBottomPageNumber.setTextColor(Color.BLACK);
                    mTxtViewHeaderTitle.setTextColor(Color.BLACK);
                    mTxtViewHeaderChapter.setTextColor(Color.BLACK);
                    AppPrefs.ReadingSettings.setReadingInt(
                            EPUBActivity.this,
                            AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL,
                            AppPrefs.ReadingSettings.ReadingKey.KEY_THEME);
                    // The position is kept as a proportion because the page count can change after
                    // the reload; mIsChangeFontFamily makes onPageReady jump back to it.
                    mProportionBeforeChangeFont = AppUtils.ratio(
                            _webView.getCurrentPage(), _webView.getPageCount());
                    mIsChangeFontFamily = true;
                    _webView.resetPages();
                    saveLatestPosition();
                    // EpubConfiguation must hold the new theme before initEpubPage, because the
                    // CSS colours are read from it when the chapter HTML is built.
                    EpubConfiguation.getInstant().setToDefaultMode();
                    // Any TOC dialog is dismissed and dropped, so the next one opens with the new
                    // theme style.
                    DialogHelper2.dismiss(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));
                    _tableOfContent = null;
                    mImgviewColorMode
                            .setImageResource(AppResources.DrawableIds.icThemeNormal);
                    initEpubPage(_currentEpubPage, _currentEpubPage);

                }

            }

            @Override
            public void onSepiaSelected() {
                if (AppPrefs.ReadingSettings.getReadingInt(EPUBActivity.this,
                        AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL,
                        AppPrefs.ReadingSettings.ReadingKey.KEY_THEME) != AppPrefs.ReadingSettings.ReadingTheme.THEME_SEPIA
                        .getValue()) {
                    mTxtViewBottomPageNumber.setTextColor(Color.BLACK);
                    mTxtViewHeaderTitle.setTextColor(Color.BLACK);
                    mTxtViewHeaderChapter.setTextColor(Color.BLACK);
                    AppPrefs.ReadingSettings.setReadingInt(
                            EPUBActivity.this,
                            AppPrefs.ReadingSettings.ReadingTheme.THEME_SEPIA,
                            AppPrefs.ReadingSettings.ReadingKey.KEY_THEME);
                    mProportionBeforeChangeFont = AppUtils.ratio(
                            _webView.getCurrentPage(), _webView.getPageCount());
                    mIsChangeFontFamily = true;
                    _webView.resetPages();
                    saveLatestPosition();
                    EpubConfiguation.getInstant().setToSepiaMode();
                    DialogHelper2.dismiss(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));
                    _tableOfContent = null;
                    mImgviewColorMode
                            .setImageResource(AppResources.DrawableIds.icThemeSepia);
                    initEpubPage(_currentEpubPage, _currentEpubPage);

                }

            }

            @Override
            public void onNightSelected() {
                if (AppPrefs.ReadingSettings.getReadingInt(EPUBActivity.this,
                        AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL,
                        AppPrefs.ReadingSettings.ReadingKey.KEY_THEME) != AppPrefs.ReadingSettings.ReadingTheme.THEME_NIGHT
                        .getValue()) {
                    mTxtViewBottomPageNumber.setTextColor(Color.WHITE);
                    mTxtViewHeaderTitle.setTextColor(Color.WHITE);
                    mTxtViewHeaderChapter.setTextColor(Color.WHITE);
                    AppPrefs.ReadingSettings.setReadingInt(
                            EPUBActivity.this,
                            AppPrefs.ReadingSettings.ReadingTheme.THEME_NIGHT,
                            AppPrefs.ReadingSettings.ReadingKey.KEY_THEME);
                    mProportionBeforeChangeFont = AppUtils.ratio(
                            _webView.getCurrentPage(), _webView.getPageCount());
                    mIsChangeFontFamily = true;
                    _webView.resetPages();
                    saveLatestPosition();
                    EpubConfiguation.getInstant().setToNightMode();
                    DialogHelper2.dismiss(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));
                    _tableOfContent = null;
                    mImgviewColorMode
                            .setImageResource(AppResources.DrawableIds.icThemeNight);
                    initEpubPage(_currentEpubPage, _currentEpubPage);
                }

            }
        };
        mImgviewColorMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                popupMenuHelper.setDismissCallback(popupCallback);

                // Shades the mask while the popup is open; popupCallback sets it back to
                // transparent on dismiss.
                _mask.setBackgroundColor(Color.parseColor("#33000000"));
                popupMenuHelper
                        .showThemeMenu(mImgviewColorMode, popupListener,
                                AppPrefs.ReadingSettings
                                        .getReadingInt(
                                                EPUBActivity.this,
                                                AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL,
                                                AppPrefs.ReadingSettings.ReadingKey.KEY_THEME));

            }
        });

        imgviewBrightness = (ImageView) findViewById(AppResources.Id.imgBrightness);
        final PopupMenuHelper brightnessMenuHelper = new PopupMenuHelper(this);

        imgviewBrightness.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // The brightness menu opens only with permission; without it, the tap opens the
                // system permission screen and no menu appears.
                if (isEnablePermissionWRITE_SETTINGS(true)) {
                    brightnessMenuHelper.setDismissCallback(popupCallback);
                    _mask.setBackgroundColor(Color.parseColor("#33000000"));
                    brightnessMenuHelper.showBrightnessMenu(v);
                }
            }


        });
        final ImageView imgviewLockOrientation = (ImageView) findViewById(AppResources.Id.imgLockOrientation);

        // The page layout toggle is made visible in landscape; in portrait it keeps the visibility
        // from the layout.
        if (!AppUtils.isPortrait(EPUBActivity.this)) {

            imgviewLockOrientation.setVisibility(View.VISIBLE);
        }
        if (_webView.isSinglePage()) {
            imgviewLockOrientation
                    .setImageResource(AppResources.DrawableIds.icSinglePage);
        } else {

            imgviewLockOrientation
                    .setImageResource(AppResources.DrawableIds.icDoublePage);
        }

        imgviewLockOrientation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                toggleLockSinglePage();

                if (_webView.isSinglePage()) {
                    imgviewLockOrientation
                            .setImageResource(AppResources.DrawableIds.icSinglePage);
                } else {
                    imgviewLockOrientation
                            .setImageResource(AppResources.DrawableIds.icDoublePage);

                }

            }
        });

        final ImageView imgviewLockScreen = (ImageView) findViewById(AppResources.Id.imgLockScreen);
        // KEY_LOCK_SCREEN false lets the sensor pick any orientation; true pins the orientation
        // the screen has now. The click listener flips the setting and applies it the same way.
        if (!AppPrefs.ReadingSettings.getReadingBoolean(EPUBActivity.this, AppPrefs.ReadingSettings.ReadingKey.KEY_LOCK_SCREEN)) {

            imgviewLockScreen
                    .setImageResource(AppResources.DrawableIds.icOrientationUnlocked);
            EPUBActivity.this
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        } else {

            imgviewLockScreen
                    .setImageResource(AppResources.DrawableIds.icOrientationLocked);
            int orientation;
            orientation = AppUtils.getScreenOrientation(EPUBActivity.this);
            EPUBActivity.this.setRequestedOrientation(orientation);
        }
        imgviewLockScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AppPrefs.ReadingSettings.getReadingBoolean(EPUBActivity.this, AppPrefs.ReadingSettings.ReadingKey.KEY_LOCK_SCREEN)) {

                    AppPrefs.ReadingSettings.setReadingBoolean(EPUBActivity.this, true, AppPrefs.ReadingSettings.ReadingKey.KEY_LOCK_SCREEN);

                    int currentOrientaion = AppUtils
                            .getScreenOrientation(EPUBActivity.this);
                    EPUBActivity.this
                            .setRequestedOrientation(currentOrientaion);
                    imgviewLockScreen
                            .setImageResource(AppResources.DrawableIds.icOrientationLocked);

                } else {

                    AppPrefs.ReadingSettings.setReadingBoolean(EPUBActivity.this, false, AppPrefs.ReadingSettings.ReadingKey.KEY_LOCK_SCREEN);

                    EPUBActivity.this
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

                    imgviewLockScreen
                            .setImageResource(AppResources.DrawableIds.icOrientationUnlocked);
                }
            }
        });

        final ImageView imgviewFont = (ImageView) findViewById(AppResources.Id.imgFont);
        FontChangeListener fontChangeListener;
        final PopupMenuHelper epubFontDialog;

        epubFontDialog = new PopupMenuHelper(this);

        // Without a restored family, sans-serif is used.
        if (mCurrentFontFamily == null) {
            mCurrentFontFamily = FONT_SANS_SERIF;
        }

        // Each font choice acts only when it differs from the current family, ignoring case; it
        // keeps the position as a proportion, sets mIsChangeFontFamily and reloads the chapter so
        // the new CSS applies.
        fontChangeListener = new FontChangeListener() {

            @Override
            public void onSansSerifSelected() {
                if (!mCurrentFontFamily.equalsIgnoreCase(FONT_SANS_SERIF)) {
                    mProportionBeforeChangeFont = AppUtils.ratio(
                            _webView.getCurrentPage(), _webView.getPageCount());
                    mCurrentFontFamily = FONT_SANS_SERIF;
                    mIsChangeFontFamily = true;
                    initEpubPage(_currentEpubPage, _currentEpubPage);
                }
            }

            @Override
            public void onMonospaceSelected() {

                if (!mCurrentFontFamily.equalsIgnoreCase(FONT_MONOSPACE)) {
                    mProportionBeforeChangeFont = AppUtils.ratio(
                            _webView.getCurrentPage(), _webView.getPageCount());
                    mCurrentFontFamily = FONT_MONOSPACE;
                    mIsChangeFontFamily = true;
                    initEpubPage(_currentEpubPage, _currentEpubPage);
                }

            }

            @Override
            public void onSerifSelected() {

                if (!mCurrentFontFamily.equalsIgnoreCase(FONT_SERIF)) {
                    mProportionBeforeChangeFont = AppUtils.ratio(
                            _webView.getCurrentPage(), _webView.getPageCount());
                    mCurrentFontFamily = FONT_SERIF;
                    mIsChangeFontFamily = true;
                    initEpubPage(_currentEpubPage, _currentEpubPage);

                }
            }

            @Override
            public void onAngsimaSelected() {
                if (!mCurrentFontFamily.equalsIgnoreCase(FONT_ANGSIMA)) {
                    mProportionBeforeChangeFont = AppUtils.ratio(
                            _webView.getCurrentPage(), _webView.getPageCount());
                    mCurrentFontFamily = FONT_ANGSIMA;
                    mIsChangeFontFamily = true;
                    initEpubPage(_currentEpubPage, _currentEpubPage);

                }

            }

            @Override
            public void onBromlilaSelected() {
                if (!mCurrentFontFamily.equalsIgnoreCase(FONT_BROMLILA)) {
                    mProportionBeforeChangeFont = AppUtils.ratio(
                            _webView.getCurrentPage(), _webView.getPageCount());
                    mCurrentFontFamily = FONT_BROMLILA;
                    mIsChangeFontFamily = true;
                    initEpubPage(_currentEpubPage, _currentEpubPage);

                }
            }

            @Override
            public void onCoradaSelected() {
                if (!mCurrentFontFamily.equalsIgnoreCase(FONT_CORADA)) {
                    mProportionBeforeChangeFont = AppUtils.ratio(
                            _webView.getCurrentPage(), _webView.getPageCount());
                    mCurrentFontFamily = FONT_CORADA;
                    mIsChangeFontFamily = true;
                    initEpubPage(_currentEpubPage, _currentEpubPage);
                }

            }
        };
        imgviewFont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                epubFontDialog.setDismissCallback(popupCallback);

                _mask.setBackgroundColor(Color.parseColor("#33000000"));
                // The font menu receives the current size and family to show the present choice.
                epubFontDialog.showFontMenu(v, fontChangeListener, _currentFontSize, mCurrentFontFamily);

            }
        });
        mSeekbarPageChanger = (SeekBar) findViewById(AppResources.Id.seekbarPageChanger);
        mSeekbarPageChanger.getProgressDrawable().setColorFilter(
                Color.WHITE, PorterDuff.Mode.SRC_IN);

        // progress keeps the latest value; labels follow every change, but the page jump happens
        // only when the drag ends.
        mSeekbarPageChanger
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    int progress;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        seekBar.setProgress(progress);
                        _webView.goToPage(progress, false);
                        updatePageTextview();
                        updateMaskTextview();

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        this.progress = progress;
                        // Both labels read '<pageLabel> <progress> <ofLabel> <pageCount>'; the
                        // empty strings add nothing, so progress 5 of 40 gives the two labels with
                        // 5 and 40 between them.
                        mTxtviewMaskPagenumber
                                .setText(getResources().getString(
                                        AppResources.StringIds.pageLabel)
                                        + ""
                                        + " "
                                        + ""
                                        + progress
                                        + ""
                                        + " "
                                        + EPUBActivity.this
                                        .getResources()
                                        .getString(
                                                AppResources.StringIds.ofLabel)
                                        + ""
                                        + " "
                                        + ""
                                        + _webView
                                        .getPageCount() + "" + "");

                        mTxtViewBottomPageNumber
                                .setText(getResources().getString(
                                        AppResources.StringIds.pageLabel)
                                        + ""
                                        + " "
                                        + ""
                                        + progress
                                        + ""
                                        + " "
                                        + EPUBActivity.this
                                        .getResources()
                                        .getString(
                                                AppResources.StringIds.ofLabel)
                                        + ""
                                        + " "
                                        + ""
                                        + _webView
                                        .getPageCount() + "" + "");
                    }
                });

        ImageView nextChapter, preChapter;
        nextChapter = (ImageView) findViewById(AppResources.Id.imgNextChapter);
        preChapter = (ImageView) findViewById(AppResources.Id.imgPreviousChapter);

        // The chapter buttons move one spine item; the previous button asks the web view to jump
        // to the top, and both recheck the bookmark ribbon.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == nextChapter.getId()) {
                    nextChapter();
                    checkBookmarkExist();
                    // The seek bar is put at 1 after a chapter change; onPageReady later sets the
                    // new maximum.
                    mSeekbarPageChanger.setProgress(1);
                } else if (v.getId() == preChapter.getId()) {
                    previousChapter(true);
                    checkBookmarkExist();
                    mSeekbarPageChanger.setProgress(1);
                }
            }
        };

        nextChapter.setOnClickListener(onClickListener);
        preChapter.setOnClickListener(onClickListener);

    }

    /**
     * Clears the mask shade that the popups set while open.
     */
    public void onEpubPopupDismiss() {
        _mask.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Applies a font size from the menu as a WebView text zoom and reloads the chapter; the same
     * size as now does nothing.
     */
    public void changeFontSize(int position) {

        int zoomIndex = 100;
        int fontSize = position;
        if (_currentFontSize != fontSize)
            _currentFontSize = fontSize;
        else
            return;
        _webView.resetPages();
        // Sizes map to zoom percentages: 14 to 90, 18 to 110, 20 to 120, 22 to 130, 24 to 140; any
        // other size, such as 16, stays at 100.
        switch (fontSize) {
            case 14:
                zoomIndex = 90;
                break;
            case 18:
                zoomIndex = 110;
                break;
            case 20:
                zoomIndex = 120;
                break;
            case 22:
                zoomIndex = 130;
                break;
            case 24:
                zoomIndex = 140;
                break;
            default:
                break;
        }

        _webView.getSettings().setTextZoom(zoomIndex);

        initEpubPage(_currentEpubPage, _currentEpubPage);
    }

    /**
     * Runs on every onPageReady but acts only when a restore, or a font-family or theme change, has
     * set its flag. Each flag is cleared after one jump, and the restore case takes precedence. The saved
     * proportion is scaled to the new page count.
     */
    public void retrieveInstanceState() {
        if (mIsChangeOrientation) {
            _checkIndex = AppUtils.roundScaled(mProportionBeforeChangeOrientation, _webView.getPageCount());
            // reset value to current brightness
            if (isEnablePermissionWRITE_SETTINGS(false))
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, mIntCurrentBrightness);
            // Window brightness is a fraction, so a system value of 128 becomes about 0.5 (128 /
            // 255).
            mWindowLayout.screenBrightness = (float) mIntCurrentBrightness / 255;
            getWindow().setAttributes(mWindowLayout);

            // go to the page before change orientation ...
            _webView.goToPage(_checkIndex, false);
            mIsChangeOrientation = false;

            // The store is updated for the page reached by the jump.
            _uiReadyListener.onPageChangedSavePosition();
        } else if (mIsChangeFontFamily) {
            _checkIndex = AppUtils.roundScaled(mProportionBeforeChangeFont, _webView.getPageCount());
            // go to the page before the font change
            _webView.goToPage(_checkIndex, false);
            mIsChangeFontFamily = false;
            _uiReadyListener.onPageChangedSavePosition();
        }
    }

    private ImageView imgviewBrightness;


    /**
     * Toggles a bookmark for the current page: removes an equal entry if the store has one,
     * otherwise adds a new one, moves the ribbon to match, and rewrites the bookmark file.
     */
    private void addBookMark() {
        int pageIndex = _webView.getCurrentPage();

        int chapter = _currentEpubPage;
        Resource resource = listSpan.get(chapter).getResource();

        // Try retrieve the title from resource (the epub metadata)

        String resourceTitle = resource.getTitle(); // from resource metadata


        // The title comes from the resource metadata, then from the first top-level TOC entry with
        // the same href, and finally from a placeholder.
        if (resourceTitle == null || resourceTitle.isEmpty()) {

            // from table of content..

            String href = resource.getHref();
            for (TOCReference ref : _listTableOfContent) {

                if (ref.getResource().getHref().equals(href)) {
                    resourceTitle = ref.getTitle();
                    break;
                }

            }

            if (resourceTitle == null || resourceTitle.isEmpty()) {

                // For example, the fourth spine item with no title anywhere gets '< no title >
                // chapter 3'.
                resourceTitle = "< no title > chapter " + chapter;

            }

        }

        BookMarkEpubInfo bookMarkInfo = new BookMarkEpubInfo(chapter, pageIndex,
                _webView.getSettings().getDefaultFontSize(),
                _webView.getPageCount(), resourceTitle);

        // remove the bookmark if it already exists, otherwise add it
        if (_bookmarkStore.removeBookmark(bookMarkInfo)) {
            moveUpBookmark();
            dismissBookingBookmark();

        } else {
            moveDownBookmark();
            showBookingBookmark();
            _bookmarkStore.addBookmark(bookMarkInfo);
        }

        saveBookmark();
    }

    /**
     * Loads the chapter at _currentEpubPage, so callers update that field first. It shows the
     * loading dialog, which the WebViewClient dismisses when the load finishes; a missing chapter
     * file dismisses it here and closes the reader.
     */
    private void initEpubPage(int preEpubPage, int currentEpubPage) {

        updateChapterNameByCurrentPosition();

        DialogHelper2.show(EPUBActivity.this, getDialog(DIALOG_LOADING_CONTENT));

        // Bar heights are measured again so the CSS padding matches the current layout, for
        // example after rotation.
        mIntMaskHeaderHeightDp = AppUtils.pxToDp(mRelativeHeaderbar.getHeight(), this);
        mIntMaskBottomPagnumberHeightDp = AppUtils.pxToDp(mRelativePagenumberBottombar.getHeight(), this);

        setHeightHeaderBottomView();

        // The chapter file is the spine href with its extension replaced by 'ob', under
        // _contentDir.
        String identifier = AppUtils.replaceExtension(listSpan.get(_currentEpubPage).getResource().getHref(), "ob");

        File file = new File(_contentDir, identifier);
        byte[] bData = AppUtils2.readFile(file, false);
        if (bData == null) {
            DialogHelper2.dismiss(EPUBActivity.this, getDialog(DIALOG_LOADING_CONTENT));
            finishWithNoData();
            return;
        }
        _maxEpubPages = listSpan.size();
        String headerData = applyDataToheader(new String(bData),
                _currentEpubPage == 0 ? getCssCoverPage(_webView.getPageWidthForLayout(), isNightMode) : getCssBody(_webView.getPageWidthForLayout(), isNightMode));
        String javaScript = getJavaScriptCheckContent();
        // Unlike the first load, the body style here sets height to 80 percent.
        String content = applyDataToheader(applyDivContent(headerData,
                        "style=\"height : 80%; \n" + "padding : 0px 0px; \n"
                                + "margin : 0px; \""),
                javaScript);
        content = applyDivLastParagraph(content);
        content = content.replace("<image", "<img").replace("</image>", "</img>").replace("xlink:href=", "src=");
        content = replaceSVGToImage(content);
        // The built page and its file are kept in mTempHTML and mTempTarget before loading.
        mTempHTML = content;
        mTempTarget = file;

        _webView.loadDataWithBaseURL(
                "file://" + mTempTarget.getParent() + "/", mTempHTML,
                "text/html", "utf-8", null);

        initDisplayBookmark();
    }

    private File mTempTarget;

    // go to next chapter
    private void nextChapter() {

        // At the last spine item, for example index 9 of 10, only the page transition stops;
        // otherwise the next chapter loads with jump-to-top set.
        if (_currentEpubPage >= _maxEpubPages - 1) {

            _webView.stopTransition();

        } else {

            _webView.setJumpToTop(true);
            int preEpubPage = _currentEpubPage;
            _currentEpubPage++;
            initEpubPage(preEpubPage, _currentEpubPage);

        }

    }

    // go back to previous chapter
    private void previousChapter(boolean autoJustDownOnTop) {

        // At the first chapter only the transition stops. Otherwise the caller's flag sets
        // jump-to-top and mIsPreviousChapter is set before the reload.
        if (_currentEpubPage <= 0) {
            _webView.stopTransition();

        } else {

            _webView.setJumpToTop(autoJustDownOnTop);

            int preEpubPage = _currentEpubPage;
            _currentEpubPage--;
            mIsPreviousChapter = true;
            initEpubPage(preEpubPage, _currentEpubPage);

        }

    }

    private String srcCustomFont() {
        String src = "";
        String font = mCurrentFontFamily;

        if (font.equalsIgnoreCase(FONT_ANGSIMA)
                || font.equalsIgnoreCase(FONT_BROMLILA) || font.equalsIgnoreCase(FONT_CORADA)) {
            src = "@font-face {\n" + "font-family: '" + mCurrentFontFamily
                    + "'; \n";
            src += "src: url('file:///android_asset/fonts/"
                    + mCurrentFontFamily + ".ttf');\n}";
        }
        return src;
    }

    /**
     * Builds the style block for normal chapters: theme colours and font on text elements, a
     * fixed-height div.textcontent cut into columns of the given width with no gap, and images
     * kept inside a page.
     */
    private String getCssBody(int width, boolean isNightMode) {

        EpubConfiguation config = EpubConfiguation.getInstant();
        String style = "<style type=\"text/css\">" + srcCustomFont();

        style += "html,div,p,span{ \n";
        style += config.getCssBackgroundColor() + "\n";
        style += config.getCssColor() + "\n";
        style += "font-family : " + mCurrentFontFamily + " !important;\n} \n";
        style += "#divlast { height: 0px;}";
        style += "div.textcontent { \n";
        style += "border : 0px; \n";

        // The text height is the screen height in dp minus the header height, a further header
        // term from roundScaled(0.3f, ...) and the bottom bar height; the same terms appear as top
        // and bottom padding, so text stays between the bars.
        style += "height : "
                + (AppUtils.getScreenHeightDp(EPUBActivity.this)
                - (mIntMaskHeaderHeightDp
                + AppUtils.roundScaled(0.3f,
                mIntMaskHeaderHeightDp) + mIntMaskBottomPagnumberHeightDp))
                + "px; \n";
        style += "margin : 0px; \n";
        style += "text-align : justify; \n";

        style += "-webkit-column-gap: 0; \n";
        style += "-webkit-text-size-adjust: 100%; \n";
        // One column per page width with no gap makes the browser lay the chapter out as
        // horizontal pages.
        style += "-webkit-column-width: " + width + "px; \n";

        style += "padding: "
                + (mIntMaskHeaderHeightDp
                + AppUtils.roundScaled(0.3f, mIntMaskHeaderHeightDp)) + "px 0px "
                + mIntMaskBottomPagnumberHeightDp + "px 0px}";
        // Images fit the page width, at most 80 percent of the height, centred and not split
        // across columns.
        style += "img {\n";
        style += "max-width: 100%; \n";
        style += "max-height: 80%; \n";
        style += "break-inside: avoid; \n";
        style += "display: block; \n";
        style += "margin-left: auto; \n";
        style += "margin-right: auto; }\n";


        // div.padlr gives the side margins inside each page.
        style += "div.padlr { \n" + "padding : 0px "
                + CSS_PADDING + "px; }";
        style += "#divlast { \n" + "height : 0px; \n" + "}";

        style += "</style>";

        return style;
    }

    /**
     * Same as getCssBody, but html and body are turned into a table and table cell with vertical
     * centring, so cover content sits in the middle of the page.
     */
    private String getCssCoverPage(int width, boolean isNightMode) {
        EpubConfiguation config = EpubConfiguation.getInstant();
        String style = "<style type=\"text/css\">" + srcCustomFont();

        style += "html,div,p,span{ \n";
        style += config.getCssBackgroundColor() + "\n";
        style += config.getCssColor() + "\n";
        style += "font-family : " + mCurrentFontFamily + " !important;\n} \n";
        style += "#divlast { height: 0px;}";
        style += "div.textcontent { \n";
        style += "border : 0px; \n";

        style += "height : "
                + (AppUtils.getScreenHeightDp(EPUBActivity.this)
                - (mIntMaskHeaderHeightDp
                + AppUtils.roundScaled(0.3f,
                mIntMaskHeaderHeightDp) + mIntMaskBottomPagnumberHeightDp))
                + "px; \n";
        style += "margin : 0px; \n";
        style += "text-align : justify; \n";

        style += "-webkit-column-gap: 0; \n";
        style += "-webkit-text-size-adjust: 100%; \n";
        style += "-webkit-column-width: " + width + "px; \n";

        getResources().getDisplayMetrics();
        style += "padding: "
                + (mIntMaskHeaderHeightDp
                + AppUtils.roundScaled(0.3f, mIntMaskHeaderHeightDp)) + "px 0px "
                + mIntMaskBottomPagnumberHeightDp + "px 0px}\n";
        style += "html {\n";
        style += "display: table; \n";

        style += "}\n";

        style += "body {\n";
        style += "display: table-cell;\n";
        style += "vertical-align: middle;";
        style += "}";

        style += "img {\n";
        style += "max-width: 100%; \n";
        style += "max-height: 80%; \n";
        style += "display: block; \n";
        style += "break-inside: avoid; \n";
        style += "display: block; \n";
        style += "-webkit-column-break-inside: avoid; \n";

        style += "height: auto; \n";
        style += " }\n";


        style += "div.padlr { \n" + "padding : 0px "
                + CSS_PADDING + "px; }";
        style += "#divlast { \n" + "height : 0px; \n" + "}";

        style += "</style>";

        return style;

    }

    /**
     * Builds the script inserted into each chapter. On window load it reports content width,
     * header height and page count to the web view's JavaScript bridge, sends image and audio
     * clicks there, and finally signals that the document is ready.
     */
    private String getJavaScriptCheckContent() {

        _book.getTitle();
        String javaScript = "";

        // jQuery loads from the app assets; the jQuery Mobile path is relative to the chapter
        // folder used as base URL.
        javaScript += "<script  type=\"text/javascript\"  src=\"file:///android_asset/jq/jquery-1.7.2.min.js\"></script>";
        javaScript += "<script  type=\"text/javascript\"  src=\"../jq/jquery.mobile-1.1.0/jquery.mobile-1.1.0.min.js\"></script>";
        javaScript += " <script type=\"text/javascript\">";
        javaScript += "function loaded(){  ";
        javaScript += " window.ookbeeinterface.getContentWidth(document.body.scrollWidth,$('body').width()); ";


        javaScript += " var widowfreepadding = $(window).height(); ";
        javaScript += " var contentWidth = document.body.scrollWidth ;";
        javaScript += " var screenWidth = $(window).width(); ";
        // The page count is the content width over the window width, truncated; 3200 over 1080
        // gives 2.
        javaScript += " var pageCount = parseInt(contentWidth/screenWidth);";
        // with two columns an odd page count gets one more page so the last spread is full

        javaScript += "var maxPageModTwo = pageCount % 2 ;";

        // The odd-count padding is added only in landscape with a two-page layout. For a count of
        // 5, divlast grows to the text height, adding a column, so 6 pages are reported and the
        // last spread is complete.
        if (!AppUtils.isPortrait(EPUBActivity.this) && isDoubleColumn()) {
            javaScript += "\n if(maxPageModTwo != 0) \n";
            javaScript += "{ $(\"#divlast\").height($(\".textcontent\").height()); pageCount++;  } \n";
        }

        javaScript += "  $('img').click(function() {         window.ookbeeinterface.onClicImage($(this).attr('src'))     });    ";
        javaScript += "  $('audio').click(function() {         window.ookbeeinterface.onClicImage($(this).attr('src'))     });    ";
        // The header height is written into the script as a number at build time.
        javaScript += " window.ookbeeinterface.getHeaderBarHeight("
                + mIntMaskHeaderHeightDp + ");";
        javaScript += " window.ookbeeinterface.pageCount(pageCount);";
        javaScript += " window.ookbeeinterface.readyDocument(); ";

        javaScript += " document.body.innerHTML = header+document.body.innerHTML + pagenumber ; ";

        javaScript += "} window.onload = loaded;";

        javaScript += " $(document).ready(function(){ ";
        javaScript += "});";

        javaScript += "</script>";
        return javaScript;
    }

    /**
     * Inserts dataToInserted just before the last '<head>', outside the head element. Called twice
     * per chapter, the second insert lands after the first: CSS, then script, then '<head>'. The
     * content must contain '<head>', since StringBuffer.insert is given the index lastIndexOf
     * returns.
     */
    private String applyDataToheader(String content, String dataToInserted) {
        StringBuffer innerContent = new StringBuffer(content);
        String workingVersion = content;
        int docHeadStart = innerContent.lastIndexOf("<head>");
        innerContent.insert(docHeadStart, dataToInserted);
        workingVersion = innerContent.toString();
        return workingVersion;
    }

    /**
     * On press, moves the highlight over the anchor's bounds and fades it in over 250 ms; on
     * release or cancel, fades it out and keeps it invisible because the out animation fills
     * after.
     */
    private void blingIcon(ImageView icon, View anchor, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (_alphaAnimationIn == null) {
                _alphaAnimationIn = new AlphaAnimation(0, 1);
                _alphaAnimationIn.setDuration(250L);
            }
            icon.setAlpha(255);
            icon.layout(anchor.getLeft(), anchor.getTop(),
                    anchor.getRight(), anchor.getBottom());
            icon.setAnimation(_alphaAnimationIn);

        } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {

            if (_alphaAnimationOut == null
                    ) {
                _alphaAnimationOut = new AlphaAnimation(1, 0);
                _alphaAnimationOut.setFillAfter(true);
                _alphaAnimationOut
                        .setAnimationListener(new Animation.AnimationListener() {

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

            icon.startAnimation(_alphaAnimationOut);
        }

    }

    /**
     * Lazily created slide animations for _btnBooking, each offset by the button's height at first
     * use.
     */
    private TranslateAnimation _moveInAnimation;

    /**
     * Slides _btnBooking down by its height over 250 ms, keeps it there, and marks the ribbon
     * displayed.
     */
    private void moveDownBookmark() {

        if (_moveInAnimation == null) {
            _moveInAnimation = new TranslateAnimation(0, 0, 0,
                    _btnBooking.getHeight());
            _moveInAnimation.setDuration(250L);
            _moveInAnimation.setFillAfter(true);
        }
        _btnBooking.startAnimation(_moveInAnimation);
        _isDisplayingBookmark = true;

    }

    private TranslateAnimation _moveOutAnimation;

    /**
     * Slides _btnBooking back up from its height over 250 ms and marks the ribbon hidden.
     */
    private void moveUpBookmark() {
        if (_moveOutAnimation == null) {
            _moveOutAnimation = new TranslateAnimation(0, 0,
                    _btnBooking.getHeight(), 0);
            _moveOutAnimation.setDuration(250L);
            _moveOutAnimation.setFillAfter(true);
        }
        _btnBooking.startAnimation(_moveOutAnimation);
        _isDisplayingBookmark = false;

    }

    /**
     * Sets the bottom label to '<pageLabel> <page> <ofLabel> <count>' and sends a page-view hit
     * each time it runs.
     */
    public void updatePageTextview() {
        mTxtViewBottomPageNumber.setText(getResources().getString(
                AppResources.StringIds.pageLabel)
                + ""
                + " "
                + ""
                + _webView.getCurrentPage()
                + ""
                + " "
                + getResources().getString(AppResources.StringIds.ofLabel)
                + ""
                + " "
                + ""
                + _webView.getPageCount() + "" + "");

        sendGoogleAnalyticsPageSelect(_webView.getCurrentPage());
    }

    /**
     * Same text as the bottom label, written to the overlay label, without an analytics hit.
     */
    private void updateMaskTextview() {
        mTxtviewMaskPagenumber.setText(getResources().getString(
                AppResources.StringIds.pageLabel)
                + ""
                + " "
                + ""
                + _webView.getCurrentPage()
                + ""
                + " "
                + getResources().getString(AppResources.StringIds.ofLabel)
                + ""
                + " "
                + ""
                + _webView.getPageCount() + "" + "");
    }

    /**
     * Shows the page count in both number places, for example 40 and 40, when the web view reports
     * the last page.
     */
    public void updateToLastPageTextView() {
        mTxtViewBottomPageNumber.setText(getResources().getString(
                AppResources.StringIds.pageLabel)
                + ""
                + " "
                + ""
                + _webView.getPageCount()
                + ""
                + " "
                + getResources().getString(AppResources.StringIds.ofLabel)
                + ""
                + " "
                + ""
                + _webView.getPageCount() + "" + "");
    }
    private static boolean _isextractInformation;
    private static long startTime;
    /**
     * Seconds of reading before the latest resume, summed in onPause and added to the live span
     * when reading time is reported.
     */
    private int mTimeInSec;

    /**
     * The bottom page-number text takes the height of its bar.
     */
    private void setHeightHeaderBottomView() {

        mTxtViewBottomPageNumber.setHeight(mRelativePagenumberBottombar
                .getHeight());

    }

    /**
     * True when the current page equals the page count minus 1; with a count of 40, when
     * getCurrentPage returns 39.
     */
    public boolean isWillLastPage() {
        if (_webView.getCurrentPage() == _webView.getPageCount() - 1)
            return true;
        return false;
    }

    private boolean isDoubleColumn() {

        boolean isDoubleColumn = _webView.isDoublePageLayout();
        return isDoubleColumn;
    }

    /**
     * Logs TOC titles recursively, indented by one tab per nesting level.
     */
    private void logTableOfContents(List<TOCReference> tocReferences, int depth) {
        if (tocReferences == null) {
            return;
        }
        for (TOCReference tocReference : tocReferences) {
            StringBuilder tocString = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                tocString.append("\t");
            }
            tocString.append(tocReference.getTitle());
            Logger.debug("Reader.testepub",
                    tocString.toString());
            logTableOfContents(tocReference.getChildren(), depth + 1);
        }
    }

    /**
     * Asks the read-online service to extend the loan for code with the session token; the outcome
     * is only logged.
     */
    private void requestBorrowExtend(String code) {
        melnevex.lib.ookbeeme.service.userapi.AuthSession tk = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ReadOnlineService.getInstance().extendBorrow(tk, code);
        mSpiceManager.execute(request, new ResponseCallback<BorrowExtendResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                Logger.info("readonline", "" + error.getMessage());
            }

            @Override
            public void onSuccess(BorrowExtendResponse response) {
                Logger.info("readonline", "borrow extend success");
            }
        });

    }

    /**
     * callback gets true on success and false on failure, which is also logged.
     */
    private void requestReturnBook(String code, final ResultCallback<Boolean> callback) {
        melnevex.lib.ookbeeme.service.userapi.AuthSession tk = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ReadOnlineService.getInstance().returnBorrow(tk, code);

        mSpiceManager.execute(request, new ResponseCallback<LibraryPostResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                Logger.info("readonline", "" + error.getMessage());
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onSuccess(LibraryPostResponse response) {
                Logger.info("readonline", "return success");
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });

    }

    /**
     * For read-online, leaving waits for the return request: the activity closes from its
     * callback, whether the request succeeds or fails. A missing downloader keeps the reader open.
     * Otherwise reading time is reported and the viewer is released before leaving.
     */
    @Override
    public void onBackPressed() {
        if (isReadOnlineTk) {
            String borrowKey = null;
            IssueDownloader downloader = AppContext.getInstance().getCurrentDownloader();
            if (downloader != null) {
                if (downloader.getIssueInfo() instanceof UserLibraryInfo) {
                    borrowKey = ((UserLibraryInfo) downloader.getIssueInfo()).getThumbnailUrl();
                }

                requestReturnBook(borrowKey, new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean success) {
                        // EPUBActivity.super calls the activity's inherited Back handling from
                        // inside the callback, which closes the reader once the return request
                        // ends.
                        EPUBActivity.super.onBackPressed();
                    }
                });
            }
        } else {
            tagViewed();
            // The viewer is released only on this path, after reading time is reported.
            mViewer.release();
            super.onBackPressed();
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Starts the renewal loop at once for online books; onDetachedFromWindow removes any
        // pending run.
        if (isReadOnlineTk) {
            Logger.info("readonline", "onAttachedToWindow");
            handler.post(borrowExtendTask);
        } else {
            Logger.info("readonline_fromLib", "onAttachedToWindow");
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (isReadOnlineTk) {
            Logger.info("readonline", "onDetachedFromWindow");
            handler.removeCallbacks(borrowExtendTask);
        } else {
            Logger.info("readonline_fromLib", "onDetachedFromWindow");
        }
        super.onDetachedFromWindow();
    }

    /**
     * startTime is static and reset on every start and resume; onPause adds the span since then to
     * mTimeInSec.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The request manager must be started before any loan request is sent.
        mSpiceManager.start(this);
        getTracker().trackScreen("Reader");
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        // Adds the whole seconds since the last start or resume; 90500 ms adds 90.
        mTimeInSec += (int) (System.currentTimeMillis() - startTime) / 1000;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
    }

    /**
     * Sends a page-view hit through the buffet or the other variant according to isBuffet; the two
     * send the same fields.
     */
    private void sendGoogleAnalyticsPageSelect(int pageSelect) {
        if (isBuffet()) {
            sendGoogleAnalyticsPageSelectBuffet(pageSelect);
        } else {
            sendGoogleAnalyticsPageSelectMelnevex(pageSelect);
        }
    }

    /**
     * Skips the hit when the issue code or reader title is empty; otherwise sets the screen name
     * and sends numbered custom dimensions with 'book', the issue code, the reader title, the page
     * number and a page-of-count label.
     */
    private void sendGoogleAnalyticsPageSelectBuffet(int pageSelect) {
        if (TextUtils.isEmpty(_magazineIssueInfo.getIssueCode())
                || TextUtils.isEmpty(_magazineIssueInfo
                .getDisplayTitleReader())) {
            return;
        }
        Tracker mTracker = ((AnalyticsApplication) getApplication())
                .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        mTracker.setScreenName(getGoogleAnalyticsScreenName());
        com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
        builder.setCustomDimension(6, "book");
        builder.setCustomDimension(8, _magazineIssueInfo.getIssueCode());
        builder.setCustomDimension(12, _magazineIssueInfo.getDisplayTitleReader());
        builder.setCustomDimension(9, String.valueOf(pageSelect));
        builder.setCustomDimension(17, getResources().getString(
                AppResources.StringIds.pageLabel)
                + ""
                + " "
                + ""
                + pageSelect
                + ""
                + " "
                + getResources().getString(AppResources.StringIds.ofLabel)
                + ""
                + " "
                + ""
                + _webView.getPageCount() + "" + "");
        mTracker.send(builder.build());
    }

    /**
     * Same hit as the buffet variant, field for field, with the same skip on an empty issue code
     * or title.
     */
    private void sendGoogleAnalyticsPageSelectMelnevex(int pageSelect) {
        if (TextUtils.isEmpty(_magazineIssueInfo.getIssueCode())
                || TextUtils.isEmpty(_magazineIssueInfo
                .getDisplayTitleReader())) {
            return;
        }
        Tracker mTracker = ((AnalyticsApplication) getApplication())
                .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        mTracker.setScreenName(getGoogleAnalyticsScreenName());
        com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();

        builder.setCustomDimension(6, "book");
        builder.setCustomDimension(8, _magazineIssueInfo.getIssueCode());
        builder.setCustomDimension(12, _magazineIssueInfo.getDisplayTitleReader());
        builder.setCustomDimension(9, String.valueOf(pageSelect));
        builder.setCustomDimension(17, getResources().getString(
                AppResources.StringIds.pageLabel)
                + ""
                + " "
                + ""
                + pageSelect
                + ""
                + " "
                + getResources().getString(AppResources.StringIds.ofLabel)
                + ""
                + " "
                + ""
                + _webView.getPageCount() + "" + "");

        mTracker.send(builder.build());
    }

    /**
     * Returns the spine index whose href equals id exactly, or -1 when none does.
     */
    private int findTocById(String id) {

        for (int i = 0; i < listSpan.size(); i++) {

            String resourceId = listSpan.get(i).getResource().getHref();
            if (resourceId.equals(id)) {
                return i;
            }

        }

        return -1;
    }

    /**
     * Returns the title of the first top-level TOC entry whose href equals the spine item's href,
     * or an empty string; nested entries are not searched.
     */
    private String getFindTitleChapter(SpineReference spineReference) {
        String resourceId = spineReference.getResource().getHref();

        for (TOCReference ref : _listTableOfContent) {

            if (ref.getResource().getHref().equals(resourceId))
                return ref.getTitle();

        }

        return "";
    }

    /**
     * Callbacks from the paged web view, implemented by _uiReadyListener and set with setListener;
     * onPageChangedSavePosition is also called by the activity itself on each touch-down and after
     * proportional jumps.
     */
    public interface EpubPageListener {

        public void onTapIdle();

        public void onHeaderDetected(int count);

        public void onPageLoadedEmpty(String currentPage);

        public void onNextChapterRequested();

        public void onPreviousChapterRequested();

        /**
         * Fired when a chapter has finished layout and its page count is known.
         */
        public void onPageReady();

        public void onBookmarkCheckRequested();

        public void onLastPageReached();

        /**
         * Asks the activity to record the current chapter and page in the bookmark store.
         */
        public void onPageChangedSavePosition();
    }

}

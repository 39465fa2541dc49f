package melnevex.lib.ui;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quad;
import melnevex.lib.ookbeeme.callbacks.ResultCallback;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import AppLog.Logger;
import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppUtils;
import melnevex.lib.AppUtils2;
import melnevex.lib.DownloadQueue;
import melnevex.lib.PdfIssueLoader;
import melnevex.lib.R;
import melnevex.lib.SharedPrefsHelper;
import melnevex.lib.analytic.ObAppCompatActivity;
import melnevex.lib.analytic.AnalyticsTracker;
import melnevex.lib.analytic.event.PageEvent;
import melnevex.lib.data.BookMarksInfo;
import melnevex.lib.data.EpubConfiguation;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.PageCollector;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.data.ui.TweenSpinnerInfo;
import melnevex.lib.data.ui.UrlLink;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.AppContext;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.ListUserSyncBookMarkInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.SubmitSyncBookMarkRequestInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.UpdateSyncBookmarkRequestInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncBookMarkCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncBookMarkInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncLastPageCore;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;
import melnevex.lib.progress.ProgressManager;
import melnevex.lib.runtime.permission.WriteSettingsHelper;
import melnevex.lib.ui.custom.ArrowController;
import melnevex.lib.ui.custom.ListLayoutState;
import melnevex.lib.ui.custom.ScrollThumnailPageController;
import melnevex.lib.ui.custom.ThumbnailGridListener;
import melnevex.lib.ui.custom.ThumbnailItemView;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.helper.ImageButtonAccessor;
import melnevex.lib.ui.helper.ImageViewAccessor;
import melnevex.lib.ui.chooser.PopupMenuHelper;
import melnevex.lib.ui.helper.RelativeLayoutAccessor;
import melnevex.lib.ui.helper.SpinnerAnimator;
import melnevex.lib.ui.interactive.InteractiveHandler;
import melnevex.lib.ui.interactive.InteractiveListener;
import melnevex.lib.ui.library.GridIndexCalculator;
import melnevex.lib.ui.touch.AnalyticListener;
import melnevex.lib.ui.touch.BookController;
import melnevex.lib.ui.touch.MenuDismissListener;
import melnevex.lib.ui.touch.PageEventListener;
import melnevex.lib.ui.touch.PageSelectListener;
import melnevex.lib.ui.touch.PageTracker;
import melnevex.lib.ui.touch.ThemeSelectListener;
import melnevex.lib.ui.touch.ThumbnailClickListener;
import melnevex.lib.ui.touch.ThumbnailSelectListener;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.ui.touch.model.ItemStatus;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.model.response.ItemResponse;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings.ReadingKey;
import melnevex.lib.v3.storage.AppPrefs.ReadingSettings.ReadingTheme;
import melnevex.lib.v3.storage.BookFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import readonline.api.BorrowExtendResponse;
import readonline.api.ReadOnlineService;
import k.library.LibraryPostResponse;

/**
 * Main viewer.
 */
public class ObViewerMainView extends ObAppCompatActivity implements ItemStatus, PageEventListener,
        InteractiveListener {

    /**
     * Bundle key under which onSaveInstanceState stores the blurred backdrop while the bookmark
     * dialog is open, so onRestoreInstanceState can reopen the dialog with the same image instead
     * of blurring again.
     */
    private static final String BOOKMARK_BLUR_KEY = "bookmark_blur_dialog";

    private static final int FIRST_DIALOG_ID = 1;

    private static final int SECOND_DIALOG_ID = 2;

    private static final String TAG = "ObViewerMainView";

    private static boolean isRtl;

    public static final String EXTRA_ISSUE_INFO = "imagazineissueinfo";

    /**
     * Intent extra read in onCreate; when true, the issue code is saved as reversed in
     * invertPreferences before initViews reads that preference, and the key is removed from the
     * extras bundle read there.
     */
    public static final String EXTRA_FORCE_RTL = "isForceRTL";

    /**
     * Static, so it is shared by every instance of this activity; updateOrientation sets it from
     * the display size, and most layout code pairs it with the single-page setting to choose
     * between one page per item and two-page spreads.
     */
    public static boolean isLandscapeMode;

    /**
     * Static color chosen in initViews: the plist's own color when it supports one, white for
     * issue types other than 0 and 2, and black for those two.
     */
    public static int backgroundColor;

    /**
     * Prefix to which shareWithIssueUrl appends the issue code to build the link placed in share
     * text.
     */
    private static final String ISSUE_SHARE_URL = "http://reader.example/magazine/issue/";

    /**
     * Set in onStart and onResume; onPause, the page-exit tracker and the viewed-tracking methods
     * subtract it from the current time to count seconds of reading.
     */
    private static long lastResumeTime;

    /**
     * Older local bookmark file in the issue's PDF folder; loadBookmarks converts its JSON array
     * into synced bookmarks and then deletes it.
     */
    private static final String BOOKMARK_FILE_NAME = "bookmark.ob";

    /**
     * File in the issue's PDF folder that holds a SavedPageState as JSON, written by
     * writeSavePoint and read by loadSavePoint.
     */
    private static final String SAVE_POINT_FILE_NAME = "savePoint.ob";

    private static final int CODE_TWO = 2;

    /**
     * Dialog id that onOptionsItemSelected passes to showDialog when the bookmark menu item is
     * chosen while a page view is active.
     */
    private static final int CODE_THREE = 3;

    private static boolean isLandscape;

    /**
     * Bundle keys shared by onSaveInstanceState and restoreState for the download progress bar's
     * parcel state, its text, the progress layout's visibility, whether the loading dialog was
     * showing and whether the bookmark dialog was open.
     */
    private static final String PROGRESS_DOWNLOADS_KEY = "progressDownloads";

    private static final String TXT_PROGRESS_KEY = "txtProgressDownloads";

    private static final String PROGRESS_VISIBLE_KEY = "progressVisible";

    private static final String LOADING_KEY = "loading";

    private static final String BOOKMARK_DIALOG_KEY = "bookmark_dialog";

    private static boolean isFirstOpen = false;

    private static int thumbnailCount = 5;

    /**
     * Static guard for onCreate: bookmarks and the save point are loaded only while it is true,
     * then it is cleared. onBackPressed and the page-layout switch set it back, so a new reading
     * session reloads, while a recreation after rotation in the same process keeps the current
     * position instead of jumping to the save point again.
     */
    private static boolean needsReload = true;

    /**
     * Static handler bound to the looper of the thread that first initializes this class;
     * interactive elements use it through runOnMainThread, which posts at the front of its queue.
     */
    private static Handler mainHandler = new Handler();

    /**
     * Horizontal pager whose items are single pages or two-page spreads; its views come from
     * pageViewProvider after initViews calls setPageState.
     */
    private ScrollPager scrollPager;

    private ImageView btnMenuBase;

    private ImageView btnMenu;

    private ImageView brightnessBtn;

    private ProgressBar progressBar;

    private TextView progressText;

    private LinearLayout progressLayout;

    /**
     * Set only by restoreState when the saved state says it was showing; dismissLoadingDialog
     * clears it once the download completes.
     */
    private ProgressDialog loadingDialog;

    private RelativeLayout overlayLayout;

    private boolean isOverlayShown;

    /**
     * Page list metadata of the issue: it maps page names to source page indexes, gives the full
     * page info for a source index and may carry a background color.
     */
    private PListInfo pageListInfo;

    private List<ThumbnailInfo> thumbnailList;

    private Context appContext;

    /**
     * Path of the image.jpg written next to a page's cached background file before a share; the
     * share helpers pass it to AppUtils2.shareToApp.
     */
    private String tempImagePath;

    private boolean isLoadProgressEnabled;

    /**
     * From the "isTester" extra; when true, initViews hides the thumbnail and bookmark text
     * buttons of the overlay.
     */
    private boolean isTester;

    /**
     * Current downloader taken from AppContext in onCreate; it supplies the issue, pages,
     * thumbnails and download state, and receives this activity as its download listener in
     * initViews until the reader is left.
     */
    private BookController bookController;

    private LinearLayout pageCountLayout;

    private TextView pageCountText;

    private TextView totalPagesText;

    private boolean isBookmarkDialogShown;

    /**
     * Reading seconds summed at each onPause; the viewed-tracking methods add the time since the
     * last resume to it.
     */
    private int elapsedSeconds;

    private boolean isForceRtl;

    /**
     * Key of this issue's PDF download, used to look up progress in ProgressManager when a
     * progress callback arrives.
     */
    private DownloadItem issueKey;

    private ViewerFactory viewerFactory;

    /**
     * Holds the SINGLE_PAGE or DOUBLE_PAGE value that the page-mode button currently shows; its
     * click handler flips it and saves it as the landscape layout setting.
     */
    private int layoutMode;

    /**
     * From the "buffet" extra; when true, every sync request method returns without sending, the
     * library database is not updated and the buffet variants of view tracking are used.
     */
    private boolean isBuffetMode;

    /**
     * From the "tk" extra; when true, reportRunnable extends the borrow every four minutes while
     * the window is attached and onBackPressed returns the borrow before leaving.
     */
    private boolean isTrackingEnabled;

    private SharedPreferences readerPreferences;

    private SharedPreferences pdfPreferences;

    /**
     * Preference file named per user id; each boolean is keyed by issue code and holds whether
     * that issue is read in reversed direction, defaulting to the issue's own isInvert value.
     */
    private SharedPreferences invertPreferences;

    private UserSyncBookMarkInfo currentBookmark;

    private ProgressDialog progressDialog;

    /**
     * Maps pager positions to PageInfo entries and back, honoring reversed direction and the
     * separate cover; created in initViews only when the issue has pages, so the positioning
     * methods need initViews to have run.
     */
    private ListLayoutState pageAdapter;

    /**
     * Built over pageAdapter to compute the left and right page indexes of a spread when bindView
     * fills a two-page view.
     */
    private GridIndexCalculator pageMapper;

    /**
     * Tween manager for the overlay button animations; the timer thread advances it on the UI
     * thread, and killAll cancels every running tween before a new show or hide.
     */
    private TweenManager pageCallback;

    private Thread timerThread;

    /**
     * Timeline most recently returned by the SpinnerAnimator's open or close; its completion
     * callback re-enables the pager and buttons.
     */
    private Timeline currentAnimator;

    private ImageView shareFacebookBtn;

    private ImageView shareTwitterBtn;

    private ImageView shareLineBtn;

    private ImageView shareMessageBtn;

    private ImageButton readingDirection;

    private TextView readingDirectionText;

    private SeekBar brightnessSeekBar;

    private LinearLayout thumbnailListScrollBar;

    private RelativeLayout topLayout;

    private SeekBar thumbnailSeekBar;

    private ImageButton lockButton;

    private TextView lockText;

    /**
     * Built once on the first showBookmarkDialog and reused by later openings.
     */
    private BookmarkDialog bookmarkDialog;

    /**
     * Blurred snapshot of the pager's drawing cache used as the dialogs' backdrop; the bookmark
     * dialog's dismiss clears it so the next opening blurs the page shown then.
     */
    private Bitmap blurredBitmap;

    /**
     * Page container most recently bound in the Active stage; audio playback, zoom reset and
     * refresh after a page download go to it.
     */
    private ThumbnailGridListener currentPageView;

    private RelativeLayout botLayout;

    /**
     * Tint laid on a pressed ImageButton; it stays 0 until the first press sets it to translucent
     * black with alpha 175.
     */
    private int highlightColor;

    /**
     * Set when the share control is pressed; onBackPressed then consumes one back press by
     * clearing it, and onActivityResult with request code 14 clears it too.
     */
    private boolean isSkipped;

    public IssueInfo currentIssue;

    public ScrollThumnailPageController thumbnailPageController;

    /**
     * Magazine issue type of the current issue; 1 selects the issue code rather than the magazine
     * code for share links, and 0 or 2 choose a black background and the magazine style of dialog
     * titles.
     */
    public int issueType;

    /**
     * Share link fetched by loadShareKey at start; shareWithKey fetches it first when it is still
     * empty.
     */
    String viewerKey;

    ThumbnailDialog thumbnailDialog;

    /**
     * Intent extra that the page-layout switch sets to true on the intent it restarts with;
     * onCreate copies it into isRunning.
     */
    public String changingPageLayoutKey = "CHANGING_PAGE_LAYOUT";

    /**
     * Loop flag of the timer thread; onStop clears it so the thread ends, and onResume sets it and
     * starts a new thread if the old one has ended.
     */
    private boolean isTimerRunning = true;

    /**
     * Pages in source order, so an index into this list is a source page index; pager positions
     * are derived from it through pageAdapter.
     */
    private List<PageInfo> pageInfoList = new ArrayList<PageInfo>();

    private DecimalFormat decimalFormat = new DecimalFormat("#.0");

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Refilled by every createSpinnerAnimation call; the same list object is handed to
     * SpinnerAnimator when it is first built, and later calls clear and refill it rather than
     * replacing it.
     */
    private ArrayList<TweenSpinnerInfo> spinnerInfos = new ArrayList<TweenSpinnerInfo>();

    private SpinnerAnimator animationHelper = null;

    /**
     * True while the share spinner is open; it is passed to hideOverlay as the animate flag, so an
     * open spinner closes with its animation before the overlay hides.
     */
    private boolean isMenuOpen = false;

    private boolean isAutoBrightness = false;

    /**
     * Brightness on the 0 to 255 scale of the seek bar; 0 means it has not been read yet, and the
     * seek bar listener never stores less than 10.
     */
    private int savedBrightness = 0;

    private PageCollector pageCollector = new PageCollector();

    /**
     * Started in onStart and told to stop in onStop; every bookmark, last-page, share-key and
     * borrow request goes through it.
     */
    private CallbackSpiceManager spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);

    private PageSelectListener emptyPageListener = new PageSelectListener() {

        @Override
        public void onPageSelected(int position) {
        }
    };

    /**
     * True when this instance was started by the page-layout switch, read from the
     * changingPageLayoutKey extra.
     */
    protected boolean isRunning = false;

    /**
     * loadSavePoint first stores the saved source page index here and then overwrites it with the
     * matching pager-adapter index, which the server comparison and the sync dialog use
     * afterwards.
     */
    private int savedPageIndex = 0;

    /**
     * Time string from the save point file, parsed with the same pattern writeSavePoint uses when
     * the server's sync date is compared against it.
     */
    private String savedPageTime = "";

    private View.OnClickListener bookmarkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The icon is set to its bookmarked image before the overlay hides, since the tap
            // always ends with the current page bookmarked.
            btnMenuBase.setImageResource(R.drawable.ob_reader_bar_05);
            hideOverlay(isMenuOpen);
            addBookmarkAtCurrentPage();
        }
    };

    /**
     * Orders by sync date, oldest first; a pair with a null date on either side compares equal, so
     * under the stable Collections.sort such entries keep their relative order. Callers wrap it in
     * reverseOrder to keep the newest first.
     */
    private Comparator<UserSyncBookMarkInfo> bookmarkComparator = new Comparator<UserSyncBookMarkInfo>() {

        @Override
        public int compare(UserSyncBookMarkInfo first, UserSyncBookMarkInfo second) {
            return first.getDateOfSyncLastDate() != null && second.getDateOfSyncLastDate() != null
                    ? Long.valueOf(first.getDateOfSyncLastDate().getTime())
                    .compareTo(Long.valueOf(second.getDateOfSyncLastDate().getTime())) : 0;
        }
    };

    /**
     * In-memory bookmark list; null until getBookmarks first reads preferences, then replaced by
     * every saveBookmarks.
     */
    private ArrayList<UserSyncBookMarkInfo> cachedBookmarks = null;

    /**
     * Snapshot of the bookmark list passed to the bookmark dialog, refilled each time the dialog
     * opens.
     */
    private ArrayList<UserSyncBookMarkInfo> bookmarkCopy = new ArrayList<UserSyncBookMarkInfo>();

    /**
     * Each thumbnail item view holds a left and a right thumbnail, and the id of the tapped image
     * picks which one to open.
     */
    private ThumbnailClickListener thumbnailClickListener = new ThumbnailClickListener() {

        @Override
        public void onThumbnailClick(View imageHolder, View thumbnailInfoView) {
            if (imageHolder.getId() == R.id.left_image) {
                ThumbnailInfo pageInfo = ((ThumbnailItemView) thumbnailInfoView).getLeftThumbnail();
                onThumbnailSelected(pageInfo);
            } else if (imageHolder.getId() == R.id.right_image) {
                ThumbnailInfo pageInfo = ((ThumbnailItemView) thumbnailInfoView).getRightThumbnail();
                onThumbnailSelected(pageInfo);
            }
        }
    };

    /**
     * Keeps the thumbnail seek bar in step as the thumbnail controller reports a selected
     * position.
     */
    private PositionListener thumbnailCallbackListener = new PositionListener() {

        @Override
        public void onPositionSelected(int position) {
            setThumbnailProgress(position);
        }
    };

    private View.OnClickListener overlayToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (overlayLayout.getVisibility() == View.VISIBLE) {
                hideOverlay(isMenuOpen);
            } else {
                showOverlay();
            }
        }
    };

    /**
     * Share buttons; the channel number passed on is 0 to 3 in button order, and the label is only
     * used for tracking. In two-page landscape, item p gives pageIndex 2p, the right page of the
     * spread, with 2p-1 on its left; item 3 shares and tracks pages 5 and 6.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            boolean isSinglePage = ReadingSettings.getReadingInt(ObViewerMainView.this, ReadingTheme.SINGLE_PAGE,
                    ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
            if (isLandscapeMode && !isSinglePage) {
                String channel = "Facebook";
                int currentItem = scrollPager.getCurrentItem();
                int pageIndex = currentItem * 2;
                if (view.getId() == shareFacebookBtn.getId()) {
                    shareSpread(pageIndex, "com.facebook.katana", 0);
                    channel = "Facebook";
                } else if (view.getId() == shareTwitterBtn.getId()) {
                    shareSpread(pageIndex, "twitter", 1);
                    channel = "Twitter";
                } else if (view.getId() == shareLineBtn.getId()) {
                    sharePage(currentItem, "jp.naver.line.android", 2);
                    channel = "Line";
                } else if (view.getId() == shareMessageBtn.getId()) {
                    sharePage(currentItem, "", 3);
                    channel = "Message";
                }
                // Each side of the spread is tracked only if the adapter returns a page for it,
                // which covers the lone cover and a missing last page.
                PageInfo leftPage = pageAdapter.getPage(pageIndex - 1);
                PageInfo rightPage = pageAdapter.getPage(pageIndex);
                if (leftPage != null) {
                    trackShare(leftPage.getSourcePageIndex(), channel);
                }
                if (rightPage != null) {
                    trackShare(rightPage.getSourcePageIndex(), channel);
                }
            } else {
                String channel = "Facebook";
                int currentItem = scrollPager.getCurrentItem();
                if (view.getId() == shareFacebookBtn.getId()) {
                    sharePage(currentItem, "com.facebook.katana", 0);
                    channel = "Facebook";
                } else if (view.getId() == shareTwitterBtn.getId()) {
                    sharePage(currentItem, "twitter", 1);
                    channel = "Twitter";
                } else if (view.getId() == shareLineBtn.getId()) {
                    sharePage(currentItem, "line", 2);
                    channel = "Line";
                } else if (view.getId() == shareMessageBtn.getId()) {
                    sharePage(currentItem, "", 3);
                    channel = "Message";
                }
                // Outside two-page landscape the pager item index is the adapter page index, so
                // that one page is tracked.
                PageInfo pageInfo = pageAdapter.getPage(currentItem);
                if (pageInfo != null) {
                    trackShare(pageInfo.getSourcePageIndex(), channel);
                }
            }
        }
    };

    private InteractiveHandler interactiveHandler = new InteractiveHandler() {

        @Override
        public void onPageLink(String pageName) {
            // -99 is the value the code treats as no page with that name, and the link is then
            // ignored.
            int sourcePageIndex = pageListInfo.getSorcePageIndexFromPageName(pageName);
            if (sourcePageIndex != -99) {
                // A source index beyond the page list shows a toast instead of indexing past the
                // end.
                if (sourcePageIndex >= pageInfoList.size()) {
                    Toast.makeText(getApplicationContext(),
                            "Page " + String.valueOf(sourcePageIndex) + " not found.", Toast.LENGTH_SHORT).show();
                } else {
                    // The source page is turned into an adapter index so the jump also works when
                    // the reading direction is reversed.
                    PageInfo pageInfo = bookController.getSourcePages().get(sourcePageIndex);
                    int itemIndex = pageAdapter.indexOf(pageInfo);
                    scrollToItem(itemIndex);
                }
            }
        }

        @Override
        @Deprecated
        public void onSlideshow(SlideshowButton slideshow, PageInfo pageInfo) {
        }

        @Override
        public void onEmailLink(EmailLink link) {
            // Any other failure while building the mail intent is swallowed, so a bad link never
            // closes the reader.
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{link.getReipient()});
                intent.putExtra(Intent.EXTRA_SUBJECT, link.getSubject());
                intent.putExtra(Intent.EXTRA_TEXT, link.getBody());
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), " email clients application not found.",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onUrlLink(UrlLink link) {
            if (!TextUtils.isEmpty(link.getTargetUrl())) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getTargetUrl()));
                    startActivity(intent);
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public void onAudioPlayer(AudioPlayer audioPlayer, PageInfo pageInfo) {
            currentPageView.playAudio(audioPlayer, pageInfo);
        }

        @Override
        public void onStopAudio() {
            if (currentPageView != null) {
                currentPageView.getPageView().releaseMedia();
            }
        }

        @Override
        public void runOnMainThread(Runnable runnable) {
            // Posting at the front of the queue makes the runnable run before messages already
            // waiting on the main looper.
            mainHandler.postAtFrontOfQueue(runnable);
        }

        @Override
        public void onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        }

        @Override
        public void onVideo(File file) {
            if (file.exists()) {
                // The authority passed here has to match a FileProvider declared by the app; the
                // read and write grants let the chosen video player open the content URI.
                Uri uriForFile = FileProvider.getUriForFile(ObViewerMainView.this, "com.melnevex.buffet.provider", file);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uriForFile, "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(intent);
            }
        }

        @Override
        public boolean onSingleTap(float x, float y) {
            // A tap inside an edge zone turns the page and returns true; any other tap toggles the
            // overlay and returns false so the caller knows no page turn happened.
            boolean isHandled = true;
            if (!handleEdgeTap(x)) {
                if (overlayLayout != null) {
                    if (overlayLayout.getVisibility() == View.VISIBLE) {
                        hideOverlay(isMenuOpen);
                    } else {
                        showOverlay();
                    }
                }
                isHandled = false;
            }
            return isHandled;
        }

        @Override
        public void onZoomStart() {
        }

        @Override
        public void onZoomEnd() {
        }

        @Override
        public void onNextPage() {
            int currentItem = scrollPager.getCurrentItem();
            int nextItem = currentItem + 1;
            if (currentItem < scrollPager.getPageCount()) {
                scrollPager.setCurrentItem(nextItem, true);
            }
        }

        @Override
        public void onPreviousPage() {
            int currentItem = scrollPager.getCurrentItem();
            int previousItem = currentItem - 1;
            if (currentItem > 0) {
                scrollPager.setCurrentItem(previousItem, true);
            }
        }
    };

    private List<Runnable> pendingRunnables = new ArrayList<Runnable>();

    /**
     * ScrollPager calls createView to make a container for a slot, bindView whenever a slot gets a
     * position and stage, and recycleView to free its media; the view class chosen in createView
     * must match the casts in bindView and recycleView for the current mode.
     */
    private PageViewProvider pageViewProvider = new PageViewProvider() {

        @Override
        public View createView(int pageIndex, ScrollPager.PageEdgeListener pageState) {
            boolean isSinglePage = ReadingSettings.getReadingInt(ObViewerMainView.this, ReadingTheme.SINGLE_PAGE,
                    ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
            // The second flag is true for portrait, for the cover position and for single-page
            // mode, that is everywhere except a landscape spread; the third flag is true only for
            // landscape single-page mode.
            return viewerFactory.createViewer(true, !(isLandscapeMode && !isCoverPosition(pageIndex) && !isSinglePage),
                    isLandscapeMode && isSinglePage, ObViewerMainView.this, pageState);
        }

        @Override
        public View bindView(View basePageInfo, int position, PageViewProvider.PageStage pageState) {
            // Only the Active stage updates shared state: it records the current view, resets its
            // zoom and refreshes the bookmark icon.
            if (pageState == PageViewProvider.PageStage.Active) {
                currentPageView = (ThumbnailGridListener) basePageInfo;
                if (currentPageView != null) {
                    currentPageView.setZoom(1.0F);
                }
                if (isLandscapeMode) {
                    // Item p shows pages 2p-1 and 2p, clamped at 0 for the cover; when the left
                    // page has no bookmark the right one is checked. Item 3 checks page 5, then
                    // page 6.
                    int currentItemPosition = position * 2 - 1;
                    if (currentItemPosition <= 0) {
                        currentItemPosition = 0;
                    }
                    if (!updateBookmarkIcon(currentItemPosition)) {
                        updateBookmarkIcon(currentItemPosition + 1);
                    }
                } else {
                    updateBookmarkIcon(position);
                }
            }
            int pageCount = pageInfoList.size();
            boolean singleLayerCover = isCoverPosition(position);
            boolean isSinglePage = ReadingSettings.getReadingInt(ObViewerMainView.this, ReadingTheme.SINGLE_PAGE,
                    ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
            // Landscape single-page mode binds one page into a PageView2; if the container holds
            // another view type, its inner page view is returned unchanged.
            if (isLandscapeMode && isSinglePage) {
                ThumbnailGridListener container = (ThumbnailGridListener) basePageInfo;
                container.resetPage();
                PageRenderView pageView = container.getPageView();
                if (!(pageView instanceof PageView2)) {
                    basePageInfo = pageView;
                } else {
                    PageView2 singleView = (PageView2) pageView;
                    PageInfo info;
                    // In landscape the cover position shows the first source page whatever the
                    // adapter order, since the cover is the last pager item when the direction is
                    // reversed.
                    if (isLandscapeMode && isCoverPosition(position)) {
                        info = pageInfoList.get(0);
                    } else {
                        info = pageAdapter.getPage(position);
                    }
                    if (info != null) {
                        singleView.setPage(info, pageListInfo.getPage(info.getSourcePageIndex()));
                        singleView.setState(appContext, pageState);
                        basePageInfo = singleView;
                    }
                }
            } else if (isLandscapeMode && !singleLayerCover) {
                ThumbnailGridListener gridListener = (ThumbnailGridListener) basePageInfo;
                PageRenderView pageView = gridListener.getPageView();
                if (!(pageView instanceof DualPageView)) {
                    basePageInfo = pageView;
                } else {
                    DualPageView extraLayerView = (DualPageView) pageView;
                    int leftIndex = pageMapper.computeIndex(isCoverPosition(position), position, true,
                            pageAdapter.isInverted());
                    if (leftIndex >= 0 && leftIndex <= pageCount) {
                        PageInfo info = pageAdapter.getPage(leftIndex);
                        // If the adapter has no page for an index in range, the container is
                        // returned before setState, so that view is not moved to the new stage.
                        if (info == null) {
                            return basePageInfo;
                        }
                        extraLayerView.setLeftPage(info, pageListInfo.getPage(info.getSourcePageIndex()));
                    } else {
                        extraLayerView.setLeftPage((PageInfo) null, (PageFullInfo) null);
                        gridListener.setArrowVisible(false, ArrowController.Alignment.Left);
                    }
                    int rightIndex = pageMapper.computeIndex(isCoverPosition(position), position, false,
                            pageAdapter.isInverted());
                    if (rightIndex < pageCount && rightIndex >= 0) {
                        PageInfo info = pageAdapter.getPage(rightIndex);
                        if (info == null) {
                            return basePageInfo;
                        }
                        extraLayerView.setRightPage(info, pageListInfo.getPage(info.getSourcePageIndex()));
                    } else {
                        extraLayerView.setRightPage((PageInfo) null, (PageFullInfo) null);
                        gridListener.setArrowVisible(false, ArrowController.Alignment.Right);
                    }
                    extraLayerView.setState(appContext, pageState);
                    basePageInfo = extraLayerView;
                }
            } else {
                // Portrait, and the landscape cover in two-page mode, bind a single PageView.
                PageView baseLayerView = (PageView) ((ThumbnailGridListener) basePageInfo).getPageView();
                PageInfo info;
                if (isLandscapeMode && isCoverPosition(position)) {
                    info = pageInfoList.get(0);
                } else {
                    info = pageAdapter.getPage(position);
                }
                if (info != null) {
                    baseLayerView.setPage(info, pageListInfo.getPage(info.getSourcePageIndex()));
                    baseLayerView.setState(appContext, pageState);
                    basePageInfo = baseLayerView;
                }
            }
            return basePageInfo;
        }

        // Stops and releases media of a container leaving the pager; the cast matches the view
        // type createView made for the current mode.
        @Override
        public void recycleView(ThumbnailGridListener pageLoadState) {
            if (pageLoadState != null) {
                if (isLandscapeMode) {
                    boolean isSinglePage = ReadingSettings.getReadingInt(ObViewerMainView.this,
                            ReadingTheme.SINGLE_PAGE, ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
                    if (isSinglePage) {
                        PageView2 singleView = (PageView2) pageLoadState.getPageView();
                        singleView.stopMedia();
                        singleView.releaseMedia();
                    } else {
                        DualPageView dualPageView = (DualPageView) pageLoadState.getPageView();
                        dualPageView.stopMedia();
                        dualPageView.releaseMedia();
                    }
                } else {
                    PageView pageView = (PageView) pageLoadState.getPageView();
                    pageView.stopMedia();
                    pageView.releaseMedia();
                }
            }
        }

        // Resolves an interactive element's resource inside the issue's download folder for the
        // given page, returning an empty string while that file is not downloaded yet.
        @Override
        public String getResourcePath(String resourceName, PageInfo pageInfo) {
            File path = AppUtils2.getIssueDirectory(currentIssue, issueType);
            scrollPager.getCurrentItem();
            File pdfFile = AppUtils2.getDownloadFile(path, resourceName, pageInfo.getSourcePageIndex());
            return pdfFile.exists() ? pdfFile.getPath() : "";
        }

        @Override
        public void onPageChanged(int pageIndex) {
            if (thumbnailPageController != null) {
            }
        }
    };

    /**
     * Tints an ImageButton while pressed and clears the tint on release or cancel; it returns
     * false so the button's click listener still runs.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (view instanceof ImageButton) {
                    if (highlightColor == 0) {
                        highlightColor = Color.argb(175, 0, 0, 0);
                    }
                    ((ImageButton) view).setColorFilter(highlightColor);
                }
            } else if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
                    && view instanceof ImageButton) {
                ((ImageButton) view).setColorFilter(null);
            }
            return false;
        }
    };

    /**
     * Shared click handler of the cover, contents, bookmark, share and reading-direction controls;
     * whichever button was pressed, the overlay is hidden at the end.
     */
    private View.OnClickListener controlListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean isSinglePage = ReadingSettings.getReadingInt(ObViewerMainView.this, ReadingTheme.SINGLE_PAGE,
                    ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
            int id = v.getId();
            if (id == R.id.img_skip_before) {
                onClickGotoCover(v);
            } else if (id == R.id.txt_bookmark) {
                hideOverlay(isMenuOpen);
                scrollPager.buildDrawingCache();
                showBookmarkDialog(false);
            } else if (id == R.id.img_contant) {
                goToTableOfContents();
            } else if (id == R.id.btn_share) {
                if (currentPageView != null) {
                    isSkipped = true;
                    if (isLandscapeMode && !isSinglePage) {
                        int currentItem = scrollPager.getCurrentItem() * 2;
                    } else {
                        scrollPager.getCurrentItem();
                    }
                }
            } else if (id == R.id.reading_direction_btn) {
                toggleReadingDirection();
            }
            hideOverlay(isMenuOpen);
        }
    };

    private AnalyticListener analyticListener = new AnalyticListener() {

        @Override
        public void onPageViewed(int position) {
            trackScreenView(position);
        }
    };

    /**
     * Page exit reports the seconds since the last resume, not since that page was entered; page
     * enter reports an entered event for the same issue and user key.
     */
    private PageTracker pageTracker = new PageTracker() {

        @Override
        public void onPageExit(int pageIndex) {
            int seconds = (int) (System.currentTimeMillis() - lastResumeTime) / 1000;
            getTracker().trackEvent("Page Exit",
                    PageEvent.create(currentIssue, pageIndex, isLandscapeMode,
                            UserManager.getInstance().getUserKey()).setDuration(seconds));
        }

        @Override
        public void onPageEnter(int pageIndex) {
            getTracker().trackEvent("Page Entered",
                    PageEvent.create(currentIssue, pageIndex, isLandscapeMode,
                            UserManager.getInstance().getUserKey()).entered());
        }
    };

    Handler uiHandler = new Handler();

    /**
     * Runs first when the window is attached and then every 240000 ms, four minutes, while
     * bookController exists; it extends the borrow only when tracking is on and the issue is a
     * UserLibraryInfo, whose getThumbnailUrl value serves as the borrow id.
     */
    final Runnable reportRunnable = new Runnable() {

        @Override
        public void run() {
            String borrowId = null;
            if (bookController != null) {
                if (bookController.getIssue() instanceof UserLibraryInfo) {
                    borrowId = ((UserLibraryInfo) bookController.getIssue()).getThumbnailUrl();
                }
                if (borrowId != null && isTrackingEnabled) {
                    extendBorrow(borrowId);
                }
                uiHandler.postDelayed(reportRunnable, 240000L);
            }
        }
    };

    // Drives the tween manager with the elapsed time between frames.
    private Thread createTimerThread() {
        // The first pass only records the time; each later pass posts the elapsed seconds to the
        // UI thread, where the tweens touch views. A 16 ms sleep gives about 60 updates a second,
        // and a gap of 16 ms yields a delta of 0.016.
        timerThread = new Thread(new Runnable() {

            private long lastTime = -1L;

            @Override
            public void run() {
                while (isTimerRunning) {
                    if (lastTime > 0L) {
                        long time = System.currentTimeMillis();
                        final float deltaTime = (time - lastTime) / 1000.0F;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageCallback.update(deltaTime);
                            }
                        });
                        lastTime = time;
                    } else {
                        lastTime = System.currentTimeMillis();
                    }
                    try {
                        Thread.sleep(16L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        return timerThread;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content view is set, so it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps screenshots and recordings from showing this window, except for a
        // flagged (staff) profile, as in the EPUB readers.
        if (!UserManager.getInstance().getSession().getUser().getProfile().isFlagged()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        isRunning = getIntent().getBooleanExtra(changingPageLayoutKey, false);
        viewerFactory = new ViewerFactory(this);
        // The factory gets its page, analytics, interactive and collector listeners before the
        // pager can ask it for any view.
        viewerFactory.configure(pageTracker, analyticListener, pageCollector, this, interactiveHandler);
        pageCallback = new TweenManager();
        appContext = this;
        // If no downloader is set, the first call on it inside the try below throws and the
        // activity finishes.
        bookController = AppContext.getInstance().getCurrentDownloader();

        // The accessors must be registered before any Tween targets these view classes; the tween
        // type numbers used later are defined by these accessors.
        Tween.registerAccessor(ImageView.class, new ImageViewAccessor());
        Tween.registerAccessor(RelativeLayout.class, new RelativeLayoutAccessor());
        Tween.registerAccessor(ImageButton.class, new ImageButtonAccessor());

        pdfPreferences = getSharedPreferences("reader_pdf_preference", MODE_PRIVATE);
        invertPreferences = getSharedPreferences("isInver_" + AppContext.getInstance().getUser().getUserId(),
                MODE_PRIVATE);

        // Full screen and keep-screen-on apply to the whole reading session.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_page_viewer_grid);

        // The extras bundle must be present, since the flags are read from it before the try
        // block.
        Bundle bundle = getIntent().getExtras();
        isBuffetMode = bundle.getBoolean("buffet", false);
        isTrackingEnabled = bundle.getBoolean("tk", false);
        isLoadProgressEnabled = bundle.getBoolean("isenableLoadProgress", false);
        isTester = bundle.getBoolean("isTester", false);

        // A NullPointerException anywhere in loading the issue or building the views finishes the
        // activity and skips restore, tracking and loading.
        try {
            currentIssue = bookController.getIssue();
            issueKey = new DownloadItem(currentIssue.getIssueCode(), FileFormat.PDF);
            issueType = currentIssue.getMagazineIssueType();
            pageListInfo = bookController.getPListInfo();
            thumbnailList = bookController.getThumbnails();
            isForceRtl = bundle.getBoolean(EXTRA_FORCE_RTL, false);
            if (isForceRtl) {
                // commit writes synchronously, so initViews below already reads the reversed
                // direction.
                invertPreferences.edit().putBoolean(currentIssue.getIssueCode(), isForceRtl).commit();
                bundle.remove(EXTRA_FORCE_RTL);
            }

            // Outside buffet mode a library issue gets its last-read date recorded in the local
            // database.
            if (!isBuffetMode && currentIssue instanceof UserLibraryInfo) {
                OrmUserLibraryDatabaseManager
                        .getInstance(appContext, AppContext.getInstance().getUser().getUserId())
                        .updateReadedUserLibraryInfo(
                                String.valueOf(((UserLibraryInfo) currentIssue).getIssueCode()),
                                DateUtils.getCurrentDate());
            }
            pageInfoList = bookController.getPages();

            // Orientation must be known before initViews, because view building and the pager's
            // item count depend on it.
            updateOrientation();

            initViews();

            // While the downloader shows progress, the progress bar replaces the page counter;
            // otherwise a running download shows the downloaded and total page counts.
            if (bookController.isShowProgress()) {
                progressLayout.setVisibility(View.VISIBLE);
                pageCountLayout.setVisibility(View.GONE);
            } else if (bookController.isDownloading()) {
                showPageCount();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // A saved state means a recreation, so positions are restored and no open event is
        // tracked; a first creation tracks the open.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else if (currentIssue != null) {
            trackOpened(isBuffetMode);
        }
        // Bookmarks and the save point are only loaded when the issue has pages, since both index
        // into the page list.
        if (needsReload) {
            if (pageInfoList.size() > 0) {
                loadBookmarks();
                loadSavePoint();
            }
            needsReload = false;
        }
        // Prefetches the share link so a later share can use it without waiting.
        loadShareKey();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.object_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        if (item.getItemId() == R.id.btn_bookmark) {
            if (currentPageView == null) {
                Toast.makeText(this, "active view is empty", Toast.LENGTH_SHORT).show();
            } else {
                showDialog(CODE_THREE);
            }
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Moves any legacy bookmark file into the synced list first, then merges the server list with
     * the local one; on a failed response or request it only loads the local list into the cache.
     */
    private void loadBookmarks() {
        requestBookmarks(new RequestListener<UserSyncBookMarkCore>() {

            @Override
            public void onRequestSuccess(UserSyncBookMarkCore result) {
                Logger.debug(TAG, result.toString());
                String userId = AppContext.getInstance().getUser().getUserId();
                File localBookmarkFile = new File(BookFileUtils.getFormatDir(FileFormat.PDF,
                        currentIssue.getIssueCode(), userId), BOOKMARK_FILE_NAME);
                if (localBookmarkFile.exists()) {
                    ArrayList<UserSyncBookMarkInfo> localBookmarks = new ArrayList<UserSyncBookMarkInfo>();
                    byte[] rawData = AppUtils2.readFile(localBookmarkFile, true);
                    try {
                        String issueCode = currentIssue.getIssueCode();
                        JSONArray jsonArray = new JSONArray(new String(rawData));
                        int arraySize = jsonArray.length();
                        for (int i = 0; i < arraySize; i++) {
                            // Each legacy entry becomes a synced bookmark, with the page name
                            // looked up in the plist by its source index.
                            BookMarksInfo oldMarkInfo = new BookMarksInfo(jsonArray.getJSONObject(i));
                            localBookmarks.add(new UserSyncBookMarkInfo(issueCode, oldMarkInfo.getSourceIndex(),
                                    oldMarkInfo.getPresentInfex(), oldMarkInfo.getSaveName(),
                                    currentIssue.getMagazineIssueType(),
                                    pageListInfo.getPage(oldMarkInfo.getSourceIndex()).getPageName()));
                        }
                        // The legacy file is deleted only after its entries are merged and saved;
                        // a JSON error leaves it for the next attempt.
                        saveBookmarks(mergeBookmarks(localBookmarks));
                        localBookmarkFile.delete();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Local bookmarks missing from the server list are uploaded and appended by
                // mergeBookmarks, and the result replaces the local copy.
                if (result.isSuccess()) {
                    ArrayList<UserSyncBookMarkInfo> remoteBookmarks = new ArrayList<UserSyncBookMarkInfo>();
                    remoteBookmarks.addAll(result.getData().getList());
                    saveBookmarks(mergeBookmarks(remoteBookmarks));
                } else {
                    getBookmarks();
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                getBookmarks();
            }
        });
    }

    /**
     * Positions the pager from the local save point at once, or on the first page when there is
     * none, then asks the server for its last page and offers to jump when the server is newer and
     * on a different page.
     */
    private void loadSavePoint() {
        if (pageInfoList != null && !pageInfoList.isEmpty()) {
            String userId = AppContext.getInstance().getUser().getUserId();
            final File savePointFile = new File(BookFileUtils.getFormatDir(FileFormat.PDF,
                    currentIssue.getIssueCode(), userId), SAVE_POINT_FILE_NAME);
            if (savePointFile.exists()) {
                byte[] rawData = AppUtils2.readFile(savePointFile, true);
                try {
                    JSONObject jsonObj = new JSONObject(new String(rawData));
                    SavedPageState savedState = new Gson().fromJson(jsonObj.toString(), SavedPageState.class);
                    savedPageIndex = savedState.getSourcePageIndex();
                    savedPageTime = savedState.getLastDate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A saved page beyond the page list falls back to the first page.
                if (savedPageIndex >= pageInfoList.size()) {
                    savedPageIndex = 0;
                }
                PageInfo pageInfo = pageInfoList.get(savedPageIndex);
                // From here savedPageIndex holds the adapter index, not the source index read from
                // the file.
                setCurrentPage(savedPageIndex = pageAdapter.indexOf(pageInfo), false);
            } else {
                PageInfo pageInfo = pageInfoList.get(0);
                setCurrentPage(savedPageIndex = pageAdapter.indexOf(pageInfo), false);
            }
            requestLastPage(new RequestListener<UserSyncLastPageCore>() {

                // Stays 0 when the server reply has no sync date.
                private int serverPageIndex = 0;

                @Override
                public void onRequestSuccess(UserSyncLastPageCore result) {
                    if (result != null && result.isSuccess()) {
                        if (result.getData() != null && result.getData().getSynclastdate() != null) {
                            serverPageIndex = result.getData().getLastpageindexe();
                        }
                        // With a local file, the dialog appears only when the server's sync date
                        // is later than the saved time and the pages differ; otherwise the local
                        // page is shown again.
                        if (savePointFile.exists()) {
                            PageInfo savedPage = pageAdapter.getPage(savedPageIndex);
                            if (savedPage != null) {
                                int sourcePageIndex = savedPage.getSourcePageIndex();
                                if (result != null && result.getData() != null
                                        && result.getData().getDateOfSyncLastDate() != null
                                        && result.getData().getDateOfSyncLastDate()
                                        .after(AppUtils.parseDate(savedPageTime, "yyyy/MM/dd HH:mm:ss"))
                                        && serverPageIndex != sourcePageIndex) {
                                    showSyncPageDialog(savePointFile, serverPageIndex, savedPageIndex);
                                } else {
                                    setCurrentPage(savedPageIndex, false);
                                }
                            }
                        } else {
                            // Without a local file, one is written for source page 0 and the
                            // server page is offered when it differs from the current index.
                            writeSavePoint(savePointFile, 0);
                            if (serverPageIndex != savedPageIndex) {
                                showSyncPageDialog(savePointFile, serverPageIndex, savedPageIndex);
                            }
                        }
                    }
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    spiceException.printStackTrace();
                }
            });
        }
    }

    /**
     * The time is formatted in GMT, parsed back in the default zone and formatted again, which
     * leaves the GMT wall-clock time as a string in the "yyyy/MM/dd HH:mm:ss" pattern; a parse
     * failure saves an empty string instead.
     */
    private void writeSavePoint(File savePointFile, int sourcePageIndex) {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String savedTime;
        try {
            Date lastUpdate = dateFormat.parse(utcFormat.format(new Date()));
            savedTime = dateFormat.format(lastUpdate);
        } catch (ParseException e) {
            e.printStackTrace();
            savedTime = "";
        }
        SavedPageState savedState = new SavedPageState(sourcePageIndex, savedTime);
        // The JSON is written through writeFileAtomic, the same helper family whose readFile
        // counterpart loadSavePoint uses with the same flag.
        AppUtils2.writeFileAtomic(savePointFile, new Gson().toJson(savedState).getBytes(), true);
    }

    @Override
    public void onInteractiveOpened(PageInfo pageInfo, int position, AnalyticsTracker.ClickableElement reportEvent) {
    }

    @Override
    public void onInteractiveClosed(PageInfo pageInfo, int position, AnalyticsTracker.ClickableElement reportEvent) {
    }

    /**
     * Reports the click with the page's source index and screen orientation, then sends the
     * matching interactive event.
     */
    @Override
    public void onElementClicked(PageInfo pageInfo, int position,
            AnalyticsTracker.ClickableElement reportEvent) {
        String orientation = isLandscapeMode ? "Landscape" : "Portrait";
        getTracker().trackButtonClick(reportEvent, pageInfo.getSourcePageIndex(), currentIssue.getName(),
                currentIssue.getIssueCode(), currentIssue.getTitle(), currentIssue.getMagazineCode(), orientation, 0);
        sendInteractiveEvent(pageInfo, position, reportEvent);
    }

    /**
     * Maps the element's enum name, compared case-insensitively, to an action label; elements not
     * listed, or a missing issue or page, send nothing.
     */
    private void sendInteractiveEvent(PageInfo pageInfo, int position, AnalyticsTracker.ClickableElement reportEvent) {
        String action = null;
        if (reportEvent.name().equalsIgnoreCase(AnalyticsTracker.ClickableElement.SlideshowButton.name())) {
            action = "interactive-slideshowbutton";
        } else if (reportEvent.name().equalsIgnoreCase(AnalyticsTracker.ClickableElement.ImageView360.name())) {
            action = "interactive-imageview360";
        } else if (reportEvent.name().equalsIgnoreCase(AnalyticsTracker.ClickableElement.PageLink.name())) {
            action = "interactive-pagelink";
        } else if (reportEvent.name().equalsIgnoreCase(AnalyticsTracker.ClickableElement.EmbeddedVideo.name())) {
            action = "interactive-embeddedvideo";
        } else if (reportEvent.name().equalsIgnoreCase(AnalyticsTracker.ClickableElement.PopupVideoButton.name())) {
            action = "interactive-popupvideobutton";
        } else if (reportEvent.name().equalsIgnoreCase(AnalyticsTracker.ClickableElement.ImageWidget.name())) {
            action = "interactive-imagewidget";
        } else if (reportEvent.name().equalsIgnoreCase(AnalyticsTracker.ClickableElement.UrlLink.name())) {
            action = "interactive-urllink";
        } else if (reportEvent.name().equalsIgnoreCase(AnalyticsTracker.ClickableElement.EmailLink.name())) {
            action = "interactive-emaillink";
        } else if (reportEvent.name().equalsIgnoreCase(AnalyticsTracker.ClickableElement.AudioPlayer.name())) {
            action = "interactive-audioplayer";
        }

        if (action != null && currentIssue != null && pageInfo != null) {
            ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                    .trackEventWithValue("reader-interactive", action, currentIssue.getTitle(), pageInfo.getSourcePageIndex());
        }
    }

    /**
     * In two-page landscape, item p is saved as its left page 2p-1 and the cover item 0 as page 0,
     * so item 4 saves adapter index 7; the page's source index then goes to the server and to the
     * save point file.
     */
    private void saveCurrentPage() {
        int sourcePageIndex = 0;
        int currentItemPosition = scrollPager.getCurrentItem();
        if (currentItemPosition >= 0) {
            boolean isSinglePage = ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE,
                    ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
            if (isLandscapeMode && !isSinglePage) {
                int leftIndex = currentItemPosition * 2 - 1;
                if (leftIndex >= 0) {
                    sourcePageIndex = leftIndex;
                }
            } else {
                sourcePageIndex = currentItemPosition;
            }
            if (pageAdapter != null) {
                PageInfo pageInfo = pageAdapter.getPage(sourcePageIndex);
                if (pageInfo != null) {
                    int sourcePage = pageInfo.getSourcePageIndex();
                    String userId = AppContext.getInstance().getUser().getUserId();
                    File savePointFile = new File(BookFileUtils.getFormatDir(FileFormat.PDF,
                            currentIssue.getIssueCode(), userId), SAVE_POINT_FILE_NAME);
                    submitLastPage(sourcePage);
                    writeSavePoint(savePointFile, sourcePage);
                }
            }
        }
    }

    /**
     * Yes jumps to the server page, falling back to page 0 when it lies beyond the page list, and
     * saves it locally; No keeps the local page and rewrites the save point with its source index.
     */
    private void showSyncPageDialog(final File savePointFile, final int serverPageIndex, final int savePointIndex) {
        Resources res = appContext.getResources();
        DialogHelper.showActionDialog(appContext, true, res.getString(R.string.dialog_sm_wrong_fail_title),
                res.getString(R.string.dialog_sm_wrong_server), res.getString(R.string.dialog_sm_yes_btn),
                res.getString(R.string.dialog_sm_no_btn), true, true, new DialogHelper.OnPositiveClickListener() {

                    @Override
                    public void onPositiveClick() {
                        int sourceIndex = serverPageIndex;
                        if (sourceIndex >= pageInfoList.size()) {
                            sourceIndex = 0;
                        }
                        writeSavePoint(savePointFile, sourceIndex);
                        PageInfo sourcePage = pageInfoList.get(sourceIndex);
                        if (sourcePage != null) {
                            int itemIndex = pageAdapter.indexOf(sourcePage);
                            if (itemIndex >= 0) {
                                setCurrentPage(itemIndex, false);
                            }
                        }
                    }
                }, new DialogHelper.OnNegativeClickListener() {

                    @Override
                    public void onNegativeClick() {
                        PageInfo sourcePage = pageAdapter.getPage(savePointIndex);
                        if (sourcePage != null) {
                            writeSavePoint(savePointFile, sourcePage.getSourcePageIndex());
                            setCurrentPage(savePointIndex, false);
                        }
                    }
                });
    }

    /**
     * Converts a source page index to the pager-adapter index of that page.
     */
    private int getItemIndex(int sourcePageIndex) {
        PageInfo pageInfo = pageInfoList.get(sourcePageIndex);
        return pageAdapter.indexOf(pageInfo);
    }

    /**
     * Restores the overlay, thumbnail selection, brightness, pager position and download progress
     * after a recreation.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean isVisible = savedInstanceState.getBoolean("maskVisible");
            if (isVisible) {
                showShareButton(true);
            }
            if (overlayLayout != null) {
                overlayLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                int pos = savedInstanceState.getInt("AdapterPosition");
                boolean oldLandscape = savedInstanceState.getBoolean("orient_land");
                boolean changeOrientation = oldLandscape != isLandscapeMode;
                // In single-page mode an item is one page in both orientations, so no position
                // conversion is needed.
                if (ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE, ReadingKey.KEY_LANDSCAPE)
                        == ReadingTheme.SINGLE_PAGE.getValue()) {
                    changeOrientation = false;
                }
                // The thumbnail position is applied only when the overlay was visible.
                int thumbnailPosition = savedInstanceState.getInt("Thumbnail");

                // restore current brightness
                savedBrightness = savedInstanceState.getInt("CurrentBrightness");

                if (isVisible) {
                    thumbnailPageController.setPendingPosition(thumbnailPosition);
                }
                // Changing between portrait and a two-page landscape layout converts the saved
                // item index, since one spread holds two portrait items.
                if (changeOrientation) {
                    int currentPosition = pageAdapter.convertPosition(pos, oldLandscape);
                    Logger.info("scrollView", "oldPoistion " + pos + " currentPosition " + currentPosition
                            + " from land" + oldLandscape + " to port " + !isLandscapeMode);
                    scrollPager.setCurrentItem(currentPosition, false);
                } else {
                    scrollPager.setCurrentItem(pos, false);
                }
                progressText.setText(savedInstanceState.getString(TXT_PROGRESS_KEY));
                progressBar.onRestoreInstanceState(savedInstanceState.getParcelable(PROGRESS_DOWNLOADS_KEY));
                progressLayout.setVisibility(savedInstanceState.getInt(PROGRESS_VISIBLE_KEY));

                if (savedInstanceState.getBoolean(LOADING_KEY)) {
                    loadingDialog = new ProgressDialog(this);
                    loadingDialog.setMessage("Loading. Please wait...");
                    loadingDialog.show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        isTimerRunning = true;
        lastResumeTime = System.currentTimeMillis();
        // onStop ends the timer loop, so coming back starts a new thread if the old one has
        // finished.
        if (!timerThread.isAlive()) {
            createTimerThread().start();
        }
        // With no issue the activity returns result 90 and finishes.
        if (currentIssue == null) {
            setResult(90);
            finish();
        }
        super.onResume();
        imageLoader.resume();
    }

    @Override
    protected void restoreCore() {
    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "reader";
    }

    /**
     * Buffet mode classifies by kind, library mode by magazine issue type; both send the same
     * screen-view dimensions.
     */
    private void trackScreenView(int pageIndex) {
        if (isBuffetMode) {
            trackBuffetScreenView(pageIndex);
        } else {
            trackLibraryScreenView(pageIndex);
        }
    }

    /**
     * Kinds 1, 0, 2 and 5 map to a category and any other kind sends nothing; dimension 7 carries
     * the magazine code only for magazines and newspapers, and the hit is sent only when the issue
     * code, title and plist page all exist.
     */
    private void trackBuffetScreenView(int pageIndex) {
        Tracker tracker = ((AnalyticsApplication) getApplication())
                .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        tracker.setScreenName(getGoogleAnalyticsScreenName());
        com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
        int kind = currentIssue.getKind();
        String category;
        if (kind == 1) {
            category = "book";
        } else if (kind == 0) {
            category = "magazine";
            builder.setCustomDimension(7, currentIssue.getMagazineCode());
        } else if (kind == 2) {
            category = "newspaper";
            builder.setCustomDimension(7, currentIssue.getMagazineCode());
        } else {
            if (kind != 5) {
                return;
            }
            category = "disney";
        }
        if (currentIssue.getIssueCode() != null && currentIssue.getDisplayTitleReader() != null
                && pageListInfo != null && pageListInfo.getPage(pageIndex) != null) {
            builder.setCustomDimension(6, category);
            builder.setCustomDimension(8, currentIssue.getIssueCode());
            builder.setCustomDimension(12, currentIssue.getDisplayTitleReader());
            builder.setCustomDimension(9, String.valueOf(pageIndex));
            builder.setCustomDimension(17, pageListInfo.getPage(pageIndex).getPageName());
            tracker.send(builder.build());
        }
    }

    private void trackLibraryScreenView(int pageIndex) {
        Tracker tracker = ((AnalyticsApplication) getApplication())
                .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        tracker.setScreenName(getGoogleAnalyticsScreenName());
        com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
        int magazineIssueType = currentIssue.getMagazineIssueType();
        String category;
        if (magazineIssueType == 1) {
            category = "book";
        } else if (magazineIssueType == 0) {
            category = "magazine";
            builder.setCustomDimension(7, currentIssue.getMagazineCode());
        } else if (magazineIssueType == 2) {
            category = "newspaper";
            builder.setCustomDimension(7, currentIssue.getMagazineCode());
        } else {
            if (magazineIssueType != 5) {
                return;
            }
            category = "disney";
        }
        if (currentIssue.getIssueCode() != null && currentIssue.getDisplayTitleReader() != null
                && pageListInfo != null && pageListInfo.getPage(pageIndex) != null) {
            builder.setCustomDimension(6, category);
            builder.setCustomDimension(8, currentIssue.getIssueCode());
            builder.setCustomDimension(12, currentIssue.getDisplayTitleReader());
            builder.setCustomDimension(9, String.valueOf(pageIndex));
            builder.setCustomDimension(17, pageListInfo.getPage(pageIndex).getPageName());
            tracker.send(builder.build());
        }
    }

    /**
     * Adds the seconds since the last resume to the running total and saves the current page
     * locally and to the server.
     */
    @Override
    protected void onPause() {
        imageLoader.pause();
        elapsedSeconds += (int) (System.currentTimeMillis() - lastResumeTime) / 1000;
        Logger.info("ice.tag", "onPause save time in sec" + elapsedSeconds);
        saveCurrentPage();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Position, thumbnail, orientation, overlay and brightness are saved only when there are
     * pages, since restoreState relies on them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        scrollPager.onSaveInstanceState();
        if (!pageInfoList.isEmpty()) {
            outState.putInt("AdapterPosition", scrollPager.getCurrentItem());
            outState.putInt("Thumbnail", thumbnailPageController.getSelectedItemPosition());
            outState.putBoolean("orient_land", isLandscapeMode);
            outState.putBoolean("maskVisible", overlayLayout.getVisibility() == View.VISIBLE);
            outState.putInt("CurrentBrightness", savedBrightness);
            ImageLoader.getInstance().clearMemoryCache();
        }
        outState.putString(TXT_PROGRESS_KEY, progressText.getText().toString());
        outState.putParcelable(PROGRESS_DOWNLOADS_KEY, progressBar.onSaveInstanceState());
        outState.putInt(PROGRESS_VISIBLE_KEY, progressLayout.getVisibility());
        // The loading dialog is dismissed so it does not outlive this window; its showing state is
        // saved so restoreState can show a new one.
        if (loadingDialog != null) {
            outState.putBoolean(LOADING_KEY, loadingDialog.isShowing());
            loadingDialog.dismiss();
        }
        // An open bookmark dialog is dismissed here, and its flag and blurred backdrop are saved
        // so onRestoreInstanceState can reopen it.
        if (bookmarkDialog != null && bookmarkDialog.getDialog().isShowing()) {
            isBookmarkDialogShown = true;
            bookmarkDialog.getDialog().dismiss();
            outState.putBoolean(BOOKMARK_DIALOG_KEY, isBookmarkDialogShown);
            outState.putParcelable(BOOKMARK_BLUR_KEY, blurredBitmap);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate has restored the pager, so reopening the bookmark dialog sees the
     * restored page.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isBookmarkDialogShown = savedInstanceState.getBoolean(BOOKMARK_DIALOG_KEY);
        if (isBookmarkDialogShown) {
            blurredBitmap = (Bitmap) savedInstanceState.getParcelable(BOOKMARK_BLUR_KEY);
            hideOverlay(isMenuOpen);
            scrollPager.buildDrawingCache();
            showBookmarkDialog(false);
        }
    }

    @Override
    protected void onStop() {
        imageLoader.clearMemoryCache();
        imageLoader.stop();
        // Puts the system brightness mode back to what initBrightness found, since the seek bar
        // may have switched it to manual; this needs the write-settings permission.
        if (canWriteSettings(false)) {
            if (isAutoBrightness) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        }
        // Ends the timer loop and stops the request manager when the reader is no longer visible.
        isTimerRunning = false;
        spiceManager.shouldStop();
        super.onStop();
    }

    /**
     * Reports whether the app may write system settings; with isRequest true and no permission it
     * also opens the system screen to grant it, but still returns false.
     */
    private boolean canWriteSettings(boolean isRequest) {
        WriteSettingsHelper writeSettingsHelper = new WriteSettingsHelper(this);
        boolean isCanWrite = writeSettingsHelper.hasWriteSettings();
        if (!isCanWrite && isRequest) {
            writeSettingsHelper.openWriteSettings();
        }
        return isCanWrite;
    }

    private void trackMagazineViewedALaCarte() {
        // Total reading time is the time since the last resume plus the seconds summed at each
        // onPause. Minutes truncate, so 125 s gives 2.
        int seconds = (int) (System.currentTimeMillis() - lastResumeTime) / 1000 + elapsedSeconds;
        int minutes = seconds / 60;
        Logger.info("ice.tag", "tagmagzineViewed a-la-cart sec" + seconds);
        Logger.info("ice.tag", "tagmagzineViewed a-la-cart minute" + minutes);
        String sectionName = currentIssue.getMagazineName() + " | " + currentIssue.getName();
        getTracker().trackMagazineViewed(currentIssue.getIssueCode(), sectionName, currentIssue.getMagazineCode(),
                currentIssue.getName(), "A-La-Carte", minutes, seconds);
        Logger.info("magview", "magazine viewed");
    }

    /**
     * Books and Disney books are tracked as books, newspapers and magazines as magazines, and
     * other kinds send nothing.
     */
    private void trackViewedALaCarte() {
        if (currentIssue.getKind() != ContentType.BOOK.getIntValue()
                && currentIssue.getKind() != ContentType.DISNEYBOOK.getIntValue()) {
            if (currentIssue.getKind() == ContentType.NEWSPAPER.getIntValue()
                    || currentIssue.getKind() == ContentType.MAGAZINE.getIntValue()) {
                trackMagazineViewedALaCarte();
            }
        } else {
            trackBookViewedALaCarte();
        }
    }

    /**
     * Kind 1 tracks a book, kinds 0 and 2 a magazine, and any other kind nothing.
     */
    private void trackViewedBuffet() {
        if (currentIssue.getKind() == 1) {
            trackBookViewedBuffet();
        } else if (currentIssue.getKind() == 2 || currentIssue.getKind() == 0) {
            trackMagazineViewedBuffet();
        }
    }

    private void trackMagazineViewedBuffet() {
        int seconds = (int) (System.currentTimeMillis() - lastResumeTime) / 1000 + elapsedSeconds;
        int minutes = seconds / 60;
        Logger.info("ice.tag", "tagmagzineViewed sec" + seconds);
        Logger.info("ice.tag", "tagmagzineViewed minute" + minutes);
        getTracker().trackMagazineViewed(currentIssue.getIssueCode(),
                currentIssue.getMagazineName() + " | " + currentIssue.getName(), currentIssue.getMagazineCode(),
                currentIssue.getName(), "Buffet", getTracker().getPlanType(), minutes, seconds);
        Logger.info("magview", "magazine viewed");
    }

    /**
     * Kinds 0 and 2 map to "Magazine", 1, 3 and 5 to "Book", and any other kind to an empty
     * string.
     */
    private String getCategoryName() {
        String category = "";
        switch (currentIssue.getKind()) {
            case 0:
                category = "Magazine";
                break;
            case 1:
                category = "Book";
                break;
            case 2:
                category = "Magazine";
                break;
            case 3:
            case 5:
                category = "Book";
                break;
            default:
                break;
        }
        return category;
    }

    private void trackBookViewedBuffet() {
        int seconds = (int) (System.currentTimeMillis() - lastResumeTime) / 1000 + elapsedSeconds;
        int minutes = seconds / 60;
        getTracker().trackBookViewed(currentIssue.getIssueCode(),
                currentIssue.getTitle() + " | " + currentIssue.getAuthor(), currentIssue.getAuthor(),
                currentIssue.getMagazineCode(), "Buffet", getTracker().getPlanType(), minutes, seconds);
    }

    private void trackBookViewedALaCarte() {
        int seconds = (int) (System.currentTimeMillis() - lastResumeTime) / 1000 + elapsedSeconds;
        int minutes = seconds / 60;
        getTracker().trackBookViewed(currentIssue.getIssueCode(),
                currentIssue.getTitle() + " | " + currentIssue.getAuthor(), currentIssue.getAuthor(),
                currentIssue.getMagazineCode(), "A-La-Carte", minutes, seconds);
    }

    private void trackMagazineOpened(String action) {
        getTracker().trackMagazineOpened(currentIssue.getIssueCode(),
                currentIssue.getMagazineName() + " | " + currentIssue.getName(), currentIssue.getMagazineCode(),
                currentIssue.getName(), action);
    }

    private void trackBookOpened(String action) {
        getTracker().trackBookOpened(currentIssue.getIssueCode(),
                currentIssue.getTitle() + " | " + currentIssue.getAuthor(), currentIssue.getAuthor(), action);
    }

    /**
     * Magazines and newspapers are tracked as magazine opens and every other kind as a book open,
     * with the buffet or a-la-carte label.
     */
    private void trackOpened(boolean isBuffet) {
        if (isBuffet) {
            if (currentIssue.getKind() != ContentType.MAGAZINE.getIntValue()
                    && currentIssue.getKind() != ContentType.NEWSPAPER.getIntValue()) {
                trackBookOpened("Buffet");
            } else {
                trackMagazineOpened("Buffet");
            }
        } else if (currentIssue.getKind() != ContentType.MAGAZINE.getIntValue()
                && currentIssue.getKind() != ContentType.NEWSPAPER.getIntValue()) {
            trackBookOpened("A-La-Carte");
        } else {
            trackMagazineOpened("A-La-Carte");
        }
    }

    @Override
    public void onBackPressed() {
        String borrowId = null;
        // Back presses are consumed in order: a pending share-skip flag first, then an open
        // overlay, and only then does the reader save and leave.
        if (isSkipped) {
            isSkipped = false;
        } else if (overlayLayout.isShown()) {
            hideOverlay(isMenuOpen);
        } else {
            // needsReload is set so the next opening of a reader loads bookmarks and the save
            // point again.
            isFirstOpen = false;
            needsReload = true;
            saveCurrentPage();
            ImageLoader.getInstance().clearMemoryCache();
            bookController.setDownloadListener(null);
            scrollPager.release();
            GestureStateHolder.getInstance().setIdle();
            ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Idle);
            if (bookController != null) {
                bookController.setOpened(false);
            }
            if (bookController.isTemporary()) {
                AppContext.getInstance().clear();
            }
            // A sample sets result 68 and calls finish, and the method still runs the tracking and
            // borrow steps below.
            if (currentIssue.isSample()) {
                setResult(68);
                finish();
            }
            if (isBuffetMode) {
                trackViewedBuffet();
            } else {
                trackViewedALaCarte();
            }
            // The shared download queue is stopped unless the downloader shows progress or is set
            // to keep downloading.
            if (!bookController.isShowProgress() && !bookController.isKeepDownloading()) {
                DownloadQueue.getInstance().stop();
            }
            // With tracking on, leaving waits for the borrow return, and its listener runs when
            // the request succeeds or fails.
            if (isTrackingEnabled) {
                if (bookController != null) {
                    returnBorrow(bookController.getIssue() instanceof UserLibraryInfo
                            ? ((UserLibraryInfo) bookController.getIssue()).getThumbnailUrl() : borrowId,
                            new ResultCallback<Boolean>() {

                                @Override
                                public void onResult(Boolean isSuccess) {
                                    ObViewerMainView.super.onBackPressed();
                                }
                            });
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * A display wider than tall counts as landscape, and a square one as portrait. Landscape
     * single-page mode sets the minimum page scale to 2 and every other layout to 1.
     */
    private void updateOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getWidth() > display.getHeight()) {
            isLandscapeMode = true;
        } else {
            isLandscapeMode = false;
        }
        boolean isSinglePage = ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE,
                ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
        if (isLandscapeMode && isSinglePage) {
            PageRenderView.minScale = 2.0F;
        } else {
            PageRenderView.minScale = 1.0F;
        }
    }

    private void showHint() {
    }

    /**
     * In landscape, item p bookmarks page 2p-1, clamped to 0 for the cover, with the next number
     * stored as the present index, so item 3 gives 5 and 6; in portrait item 4 gives 4 and 5. A
     * page already bookmarked is not added again, but the icon updates and the dialog opens
     * focused on bookmarks.
     */
    private void addBookmarkAtCurrentPage() {
        int currentItemPosition = scrollPager.getCurrentItem();
        String markName = currentIssue.getDisplayTitleReader();
        UserSyncBookMarkInfo bookmark;
        if (isLandscapeMode) {
            int pageIndex = currentItemPosition * 2 - 1;
            if (pageIndex <= 0) {
                pageIndex = 0;
                currentItemPosition = 0;
            } else {
                currentItemPosition = pageIndex;
            }
            pageIndex++;
            bookmark = new UserSyncBookMarkInfo(currentIssue.getIssueCode(), currentItemPosition, pageIndex, markName,
                    currentIssue.getMagazineIssueType(), pageListInfo.getPage(currentItemPosition).getPageName());
        } else {
            bookmark = new UserSyncBookMarkInfo(currentIssue.getIssueCode(), currentItemPosition,
                    currentItemPosition + 1, markName, currentIssue.getMagazineIssueType(),
                    pageListInfo.getPage(currentItemPosition).getPageName());
        }
        if (!hasBookmark(currentItemPosition)) {
            addBookmark(bookmark);
            ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                    .trackEventWithValue("reader-page", "bookmark", currentIssue.getDisplayTitleReader(),
                            (long) currentItemPosition);
        }
        updateBookmarkIcon(currentItemPosition);
        showBookmarkDialog(true);
    }

    /**
     * Linear scan by page index over the cached list, which it loads from preferences on first
     * use.
     */
    private boolean hasBookmark(int pageIndex) {
        for (UserSyncBookMarkInfo item : getBookmarks()) {
            if (pageIndex == item.getPageindex()) {
                return true;
            }
        }
        return false;
    }

    // Uploads local bookmarks missing from the given list and appends them to it.
    private ArrayList<UserSyncBookMarkInfo> mergeBookmarks(ArrayList<UserSyncBookMarkInfo> bookmarkList) {
        // When the server and local lists have the same size nothing is uploaded or appended and
        // the list is only sorted. With server [5] and local [5, 9], the 5 matches and is removed
        // from the temporary lists, 9 is uploaded and appended, giving [5, 9] before sorting
        // newest first.
        ArrayList<UserSyncBookMarkInfo> bookmarkLocalList = getBookmarks();
        ArrayList<UserSyncBookMarkInfo> remoteTmpList = new ArrayList<UserSyncBookMarkInfo>();
        remoteTmpList.addAll(bookmarkList);
        ArrayList<UserSyncBookMarkInfo> localTmpList = new ArrayList<UserSyncBookMarkInfo>();
        localTmpList.addAll(bookmarkLocalList);
        if (bookmarkList.size() != bookmarkLocalList.size()) {
            for (int i = 0; i < bookmarkLocalList.size(); i++) {
                int localPageIndex = bookmarkLocalList.get(i).getPageindex();
                boolean isExist = false;
                Iterator<UserSyncBookMarkInfo> iterator = remoteTmpList.iterator();
                while (iterator.hasNext()) {
                    UserSyncBookMarkInfo bookmarkInfo = iterator.next();
                    if (localPageIndex == bookmarkInfo.getPageindex()) {
                        // Removing the match from the temporary server list lets each server entry
                        // match at most one local bookmark; the break right after keeps the
                        // iterator from being used again.
                        remoteTmpList.remove(bookmarkInfo);
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    submitBookmark(bookmarkLocalList.get(i));
                } else {
                    localTmpList.remove(bookmarkLocalList.get(i));
                }
            }
            bookmarkList.addAll(localTmpList);
        }
        Collections.sort(bookmarkList, Collections.reverseOrder(bookmarkComparator));
        return bookmarkList;
    }

    /**
     * Stores the list as JSON under "keyuserbookmark" plus the issue code and makes it the cached
     * list, so later reads skip preferences.
     */
    private void saveBookmarks(ArrayList<UserSyncBookMarkInfo> bookmarkList) {
        SharedPreferences sharedPref = SharedPrefsHelper.getPreferences(appContext);
        String json = new Gson().toJson(bookmarkList);
        sharedPref.edit().putString("keyuserbookmark" + currentIssue.getIssueCode(), json).commit();
        cachedBookmarks = bookmarkList;
    }

    /**
     * Returns the cached list when present; otherwise it reads the JSON from preferences, falls
     * back to an empty list when the key is empty or parsing fails, sorts newest first and caches
     * the result.
     */
    private ArrayList<UserSyncBookMarkInfo> getBookmarks() {
        ArrayList<UserSyncBookMarkInfo> bookmarkList;
        if (cachedBookmarks != null) {
            bookmarkList = cachedBookmarks;
        } else {
            String strJson = SharedPrefsHelper.getPreferences(appContext)
                    .getString("keyuserbookmark" + currentIssue.getIssueCode(), "");
            bookmarkList = new ArrayList<UserSyncBookMarkInfo>();
            if (!strJson.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<UserSyncBookMarkInfo>>() {
                }.getType();
                try {
                    bookmarkList = gson.fromJson(strJson, type);
                } catch (Exception e) {
                }
            }
            Collections.sort(bookmarkList, Collections.reverseOrder(bookmarkComparator));
            cachedBookmarks = bookmarkList;
        }
        return bookmarkList;
    }

    /**
     * Uploads the bookmark, then inserts it at the front, which matches the newest-first order,
     * and saves the list.
     */
    private void addBookmark(UserSyncBookMarkInfo bookmark) {
        submitBookmark(bookmark);
        ArrayList<UserSyncBookMarkInfo> bookmarkList = getBookmarks();
        bookmarkList.add(0, bookmark);
        saveBookmarks(bookmarkList);
    }

    /**
     * Removes the first bookmark on that page; the server delete is sent only when its id is not
     * -1.
     */
    private void removeBookmark(int pageIndex) {
        ArrayList<UserSyncBookMarkInfo> bookmarkList = getBookmarks();
        for (int i = 0; i < bookmarkList.size(); i++) {
            if (bookmarkList.get(i).getPageindex() == pageIndex) {
                int bookmarkId = bookmarkList.get(i).getBookmarkID();
                if (bookmarkId != -1) {
                    deleteBookmark(bookmarkId);
                }
                bookmarkList.remove(i);
                saveBookmarks(bookmarkList);
                break;
            }
        }
    }

    /**
     * Copies the new name onto the first bookmark with the same page index, sends the update keyed
     * by page index and saves the list.
     */
    private void renameBookmark(UserSyncBookMarkInfo bookmark) {
        ArrayList<UserSyncBookMarkInfo> bookmarkList = getBookmarks();
        for (int i = 0; i < bookmarkList.size(); i++) {
            if (bookmarkList.get(i).getPageindex() == bookmark.getPageindex()) {
                bookmarkList.get(i).setMarkName(bookmark.getMarkName());
                updateBookmark(bookmark);
                saveBookmarks(bookmarkList);
                break;
            }
        }
    }

    /**
     * Moves to the thumbnail's page; the seek bar counts thumbnail rows of two pages, so page 7
     * sets progress 3.
     */
    private void onThumbnailSelected(ThumbnailInfo thumbnailInfo) {
        if (thumbnailInfo != null) {
            int pageIndex = thumbnailInfo.getSourcePageIndex();
            goToPage(thumbnailInfo.getPageInfo());
            updateBookmarkIcon(pageIndex);
            thumbnailSeekBar.setProgress(pageIndex / 2);
            trackThumbnailJump(pageIndex);
        }
    }

    private void trackThumbnailJump(int pageIndex) {
        ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                .trackEventWithValue("reader-thumbnail", "jump-to-page", currentIssue.getDisplayTitleReader(), pageIndex);
    }

    private void trackThumbnailListJump(int pageIndex) {
        ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                .trackEventWithValue("reader-thumbnail-list", "jump-to-page", currentIssue.getDisplayTitleReader(), pageIndex);
    }

    /**
     * Applies the saved reading theme to EpubConfiguation's shared instance; an unknown theme
     * value leaves its mode unchanged.
     */
    private void applyTheme() {
        int theme = ReadingSettings.getReadingInt(this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
        if (theme == ReadingTheme.THEME_NORMAL.getValue()) {
            EpubConfiguation.getInstant().setToDefaultMode();
        } else if (theme == ReadingTheme.THEME_NIGHT.getValue()) {
            EpubConfiguation.getInstant().setToNightMode();
        } else if (theme == ReadingTheme.THEME_SEPIA.getValue()) {
            EpubConfiguation.getInstant().setToSepiaMode();
        }
    }

    private void savePageLayout(int pageType) {
        if (pageType == ReadingTheme.SINGLE_PAGE.getValue()) {
            ReadingSettings.setReadingInt(this, ReadingTheme.SINGLE_PAGE, ReadingKey.KEY_LANDSCAPE);
        } else {
            ReadingSettings.setReadingInt(this, ReadingTheme.DOUBLE_PAGE, ReadingKey.KEY_LANDSCAPE);
        }
    }

    /**
     * Builds the reader in dependency order: thumbnails, then pageAdapter and pageMapper, which
     * the page provider uses, then the menu buttons, which start the timer thread, then the
     * overlay, progress views and pager. An issue without pages, or no issue, finishes with result
     * 0.
     */
    private void initViews() {
        if (currentIssue == null) {
            setResult(0);
            finish();
        } else {
            thumbnailPageController = (ScrollThumnailPageController) findViewById(R.id.thumbnails_page_controller);
            thumbnailPageController.setClickListener(thumbnailClickListener);
            thumbnailPageController.setPageListener(thumbnailCallbackListener);
            thumbnailListScrollBar = (LinearLayout) findViewById(R.id.thumbnail_list_scroll_bar);
            topLayout = (RelativeLayout) findViewById(R.id.tool_top_layout);
            // The stored direction for this issue wins over the issue's own isInvert default.
            boolean invert = invertPreferences.getBoolean(currentIssue.getIssueCode(), currentIssue.isInvert());
            if (!pageInfoList.isEmpty()) {
                setThumbnails(invert);
                pageAdapter = new ListLayoutState(this, pageInfoList);
                pageMapper = new GridIndexCalculator(pageAdapter);
                pageAdapter.setInverted(invert);
                initMenuButtons();
                TextView txtBundleTitle = (TextView) findViewById(R.id.book_title_text);
                if (currentIssue == null) {
                    finish();
                }
                if (currentIssue != null && currentIssue.getDisplayTitleReader() != null) {
                    txtBundleTitle.setText(currentIssue.getDisplayTitleReader());
                }
                overlayLayout = (RelativeLayout) findViewById(R.id.tool_top_relative_layout);
                overlayLayout.setLongClickable(false);
                btnMenuBase = (ImageView) overlayLayout.findViewById(R.id.btn_view_bar);
                btnMenu = (ImageView) findViewById(R.id.btn_menu_bar);
                btnMenu.setImageResource(R.drawable.ob_reader_bar_05);
                btnMenuBase.setOnClickListener(bookmarkClickListener);
                botLayout = (RelativeLayout) overlayLayout.findViewById(R.id.tool_bot_layout);
                ImageButton btnMenuBack = (ImageButton) botLayout.findViewById(R.id.img_skip_before);
                ImageButton btnContent = (ImageButton) botLayout.findViewById(R.id.img_contant);
                TextView txtThumbnail = (TextView) overlayLayout.findViewById(R.id.txt_thumbnail);
                TextView txtBookmark = (TextView) overlayLayout.findViewById(R.id.txt_bookmark);
                ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The overlay is hidden first, so this class's onBackPressed runs
                        // its steps for saving, tracking and returning and then leaves.
                        isSkipped = false;
                        hideOverlay(false);
                        onBackPressed();
                    }
                });
                pageCountLayout = (LinearLayout) findViewById(R.id.page_count_layout);
                pageCountText = (TextView) findViewById(R.id.page_count_text);
                totalPagesText = (TextView) findViewById(R.id.page_totalpages_text);
                if (isTester) {
                    txtThumbnail.setVisibility(View.INVISIBLE);
                    txtBookmark.setVisibility(View.INVISIBLE);
                }
                btnMenuBack.setOnTouchListener(touchListener);
                btnContent.setOnTouchListener(touchListener);
                txtThumbnail.setOnTouchListener(touchListener);
                btnMenuBack.setOnClickListener(controlListener);
                btnContent.setOnClickListener(controlListener);
                txtBookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideOverlay(isMenuOpen);
                        scrollPager.buildDrawingCache();
                        showBookmarkDialog(false);
                    }
                });
                txtThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideOverlay(isMenuOpen);
                        scrollPager.buildDrawingCache();
                        createThumbnailDialog().show();
                    }
                });
                progressLayout = (LinearLayout) overlayLayout.findViewById(R.id.download_progress_layout);
                progressBar = (ProgressBar) progressLayout.findViewById(R.id.download_progress);
                progressBar.setMax(100);
                bookController.setDownloadListener(this);
                progressText = (TextView) progressLayout.findViewById(R.id.txt_download_progress);
                // The pager keeps a low-quality drawing cache because the thumbnail and bookmark
                // dialogs blur it as their backdrop.
                scrollPager = (ScrollPager) findViewById(R.id.scroll_view);
                scrollPager.setDrawingCacheEnabled(true);
                scrollPager.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                if (pageListInfo.isSupportBackgroundColor()) {
                    backgroundColor = pageListInfo.getBackGroundColor();
                } else if (issueType != 0 && issueType != 2) {
                    backgroundColor = Color.WHITE;
                } else {
                    backgroundColor = Color.BLACK;
                }
                scrollPager.setBackgroundColor(backgroundColor);
                scrollPager.setLongClickable(false);
                scrollPager.setPageState(pageViewProvider);
                // Every touch is forwarded to the pager and consumed here, so the pager gets the
                // whole gesture.
                scrollPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        scrollPager.onTouchEvent(event);
                        return true;
                    }
                });
                // Needs the page provider set just above, since it resets the pager's item count.
                updatePageCount();
                ((ImageView) overlayLayout.findViewById(R.id.menu_overlay)).setOnClickListener(overlayToggleListener);
                txtBundleTitle.setOnClickListener(overlayToggleListener);
            } else {
                setResult(0);
                finish();
            }
        }
    }

    /**
     * Sets up the reading direction, share spinner, brightness, page mode, thumbnail seek bar,
     * lock and theme controls, and starts the tween timer thread.
     */
    private void initMenuButtons() {
        readingDirection = (ImageButton) findViewById(R.id.reading_direction_btn);
        readingDirectionText = (TextView) findViewById(R.id.reading_direction_text);
        readingDirection.setOnTouchListener(touchListener);
        readingDirection.setOnClickListener(controlListener);
        if (!invertPreferences.getBoolean(currentIssue.getIssueCode(), currentIssue.isInvert())) {
            readingDirection.setImageResource(R.drawable.object_viewer_swipe_07);
            readingDirectionText.setText(getResources().getString(R.string.reading_direction_text_1));
        } else {
            readingDirection.setImageResource(R.drawable.object_viewer_swipe_08);
            readingDirectionText.setText(getResources().getString(R.string.reading_direction_text_2));
        }
        createTimerThread().start();
        brightnessBtn = (ImageView) findViewById(R.id.btn_share);
        shareFacebookBtn = (ImageView) findViewById(R.id.share_facebook_btn);
        shareTwitterBtn = (ImageView) findViewById(R.id.share_twitter_btn);
        shareLineBtn = (ImageView) findViewById(R.id.share_line_btn);
        shareMessageBtn = (ImageView) findViewById(R.id.share_message_btn);
        shareFacebookBtn.setOnClickListener(shareListener);
        shareTwitterBtn.setOnClickListener(shareListener);
        shareLineBtn.setOnClickListener(shareListener);
        shareMessageBtn.setOnClickListener(shareListener);
        // Opens or closes the share spinner; the pager and buttons stay disabled until the
        // timeline's completion callback re-enables them.
        brightnessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPager.setClickable(false);
                scrollPager.setEnabled(false);
                brightnessBtn.setEnabled(false);
                setShareButtonsEnabled(false);
                if (isMenuOpen) {
                    createSpinnerAnimation(false).start(pageCallback);
                } else {
                    createSpinnerAnimation(true).start(pageCallback);
                }
            }
        });
        initBrightness();
        initPageModeButton();
        initThumbnailSeekBar();
        initLockButton();
        initThemeButton();
    }

    private void initBrightness() {
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekbar);
        brightnessSeekBar.getProgressDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        brightnessSeekBar.setMax(255);
        try {
            // A brightness of 0 means none was kept, so the system value is read; a kept value is
            // applied to this window only.
            if (savedBrightness == 0) {
                savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } else {
                lp.screenBrightness = savedBrightness / 255.0F;
                getWindow().setAttributes(lp);
            }
            if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                isAutoBrightness = true;
            } else {
                isAutoBrightness = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // The seek bar starts at the kept or system brightness on the same 0 to 255 scale.
        brightnessSeekBar.setProgress(savedBrightness);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the final value is applied even when it is not a multiple of 5, since
                // onProgressChanged only updates the window at those steps.
                if (canWriteSettings(false)) {
                    seekBar.setProgress(savedBrightness);
                    lp.screenBrightness = savedBrightness / 255.0F;
                    getWindow().setAttributes(lp);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // need to turn off auto
                if (canWriteSettings(true) && isAutoBrightness) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The window changes only at multiples of 5, with a floor of 10; progress 5 or 0
                // applies 10/255. The stored value is kept for every step, with the same floor, so
                // progress 128 leaves the window alone but stores 128 for the release handler.
                if (canWriteSettings(false)) {
                    if (progress % 5 == 0) {
                        if (progress < 10) {
                            progress = 10;
                        }
                        lp.screenBrightness = progress / 255.0F;
                        getWindow().setAttributes(lp);
                    }
                    if (progress < 10) {
                        savedBrightness = 10;
                    } else {
                        savedBrightness = progress;
                    }
                }
            }
        });
    }

    /**
     * Shown only on phones. A tap flips single and two-page mode, saves the current page and the
     * new setting, releases the pager and restarts this activity without animation; needsReload
     * makes the new instance open on the page just saved.
     */
    private void initPageModeButton() {
        final ImageButton btnViewMode = (ImageButton) findViewById(R.id.btn_page_type);
        final TextView pageModeText = (TextView) findViewById(R.id.page_mode_text);
        if (!AppUtils.isTablet(this)) {
            btnViewMode.setVisibility(View.VISIBLE);
            int curMode = ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE, ReadingKey.KEY_LANDSCAPE);
            btnViewMode.setOnTouchListener(touchListener);
            btnViewMode.setOnClickListener(controlListener);
            if (curMode == ReadingTheme.SINGLE_PAGE.getValue()) {
                btnViewMode.setImageResource(R.drawable.object_viewer_swipe_02);
                pageModeText.setText(getResources().getString(R.string.txt_menu_layout));
                layoutMode = ReadingTheme.SINGLE_PAGE.getValue();
            } else {
                btnViewMode.setImageResource(R.drawable.object_viewer_swipe_01);
                pageModeText.setText(getResources().getString(R.string.txt_menu_layout_2));
                layoutMode = ReadingTheme.DOUBLE_PAGE.getValue();
            }
            btnViewMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutMode == ReadingTheme.SINGLE_PAGE.getValue()) {
                        btnViewMode.setImageResource(R.drawable.object_viewer_swipe_01);
                        pageModeText.setText(getResources().getString(R.string.txt_menu_layout_2));
                        layoutMode = ReadingTheme.DOUBLE_PAGE.getValue();
                    } else if (layoutMode == ReadingTheme.DOUBLE_PAGE.getValue()) {
                        btnViewMode.setImageResource(R.drawable.object_viewer_swipe_02);
                        pageModeText.setText(getResources().getString(R.string.txt_menu_layout));
                        layoutMode = ReadingTheme.SINGLE_PAGE.getValue();
                    }
                    saveCurrentPage();
                    savePageLayout(layoutMode);
                    ImageLoader.getInstance().clearMemoryCache();
                    bookController.setDownloadListener(null);
                    scrollPager.release();
                    GestureStateHolder.getInstance().setIdle();
                    ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Idle);
                    Intent intent = getIntent();
                    intent.putExtra(changingPageLayoutKey, true);
                    needsReload = true;
                    getWindow().setWindowAnimations(0);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
        }
    }

    /**
     * The bar's maximum is the thumbnail count minus one; only user moves scroll the thumbnail
     * controller, while programmatic progress changes just record the value.
     */
    private void initThumbnailSeekBar() {
        thumbnailSeekBar = (SeekBar) findViewById(R.id.thumbnail_seekbar);
        thumbnailSeekBar.getProgressDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        thumbnailSeekBar.setMax(thumbnailPageController.getThumbnailCount() - 1);
        Logger.debug(TAG, "Max Seekbar Thumbnail setMAx :" + thumbnailPageController.getThumbnailCount());
        thumbnailSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int currentProgress;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setProgress(currentProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentProgress = progress;
                if (fromUser) {
                    thumbnailPageController.scrollToPosition(currentProgress);
                }
            }
        });
    }

    /**
     * A locked screen keeps the orientation given by AppUtils.getLockedOrientation and an unlocked
     * one follows the full sensor; each tap flips the stored setting and reports it.
     */
    private void initLockButton() {
        lockButton = (ImageButton) findViewById(R.id.lock_screen_btn);
        lockText = (TextView) findViewById(R.id.lock_screen_text);
        lockButton.setOnTouchListener(touchListener);
        if (!ReadingSettings.getReadingBoolean(this, ReadingKey.KEY_LOCK_SCREEN)) {
            lockButton.setImageResource(R.drawable.object_viewer_swipe_10);
            lockText.setText(getResources().getString(R.string.txt_menu_lock));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            lockButton.setImageResource(R.drawable.object_viewer_swipe_09);
            lockText.setText(getResources().getString(R.string.txt_menu_unlock));
            setRequestedOrientation(AppUtils.getLockedOrientation(this));
        }
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ReadingSettings.getReadingBoolean(ObViewerMainView.this, ReadingKey.KEY_LOCK_SCREEN)) {
                    ReadingSettings.setReadingBoolean(ObViewerMainView.this, true, ReadingKey.KEY_LOCK_SCREEN);
                    int orientation = AppUtils.getLockedOrientation(ObViewerMainView.this);
                    setRequestedOrientation(orientation);
                    lockButton.setImageResource(R.drawable.object_viewer_swipe_09);
                    lockText.setText(getResources().getString(R.string.txt_menu_unlock));
                    ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                            .trackEvent("reader-preference", "screen-rotation", "Lock");
                } else {
                    ReadingSettings.setReadingBoolean(ObViewerMainView.this, false, ReadingKey.KEY_LOCK_SCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    lockButton.setImageResource(R.drawable.object_viewer_swipe_10);
                    lockText.setText(getResources().getString(R.string.txt_menu_lock));
                    ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                            .trackEvent("reader-preference", "screen-rotation", "Unlock");
                }
            }
        });
    }

    /**
     * The theme popup dims the overlay with a translucent black while open and clears it on
     * dismiss. Choosing a theme that differs from the stored one updates the icon, label and
     * setting and applies its color filter to the pager, while Normal removes the filter.
     */
    private void initThemeButton() {
        final MenuDismissListener dismissListener = new MenuDismissListener() {
            @Override
            public void onDismiss() {
                overlayLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        };
        final PopupMenuHelper popupHelper = new PopupMenuHelper(this);
        final ImageView menuPage = (ImageView) findViewById(R.id.font_setting_image);
        final TextView textFont = (TextView) findViewById(R.id.txt_font_setting);
        menuPage.setOnTouchListener(touchListener);
        int theme = ReadingSettings.getReadingInt(this, ReadingTheme.THEME_NORMAL, ReadingKey.KEY_THEME);
        if (theme == ReadingTheme.THEME_SEPIA.getValue()) {
            menuPage.setImageResource(R.drawable.object_viewer_swipe_04);
            textFont.setText(getResources().getString(R.string.txt_menu_sepia));
        } else if (theme == ReadingTheme.THEME_NIGHT.getValue()) {
            menuPage.setImageResource(R.drawable.object_viewer_swipe_03);
            textFont.setText(getResources().getString(R.string.txt_menu_night));
        } else {
            menuPage.setImageResource(R.drawable.object_viewer_swipe_05);
            textFont.setText(getResources().getString(R.string.txt_menu_normal));
        }
        final ThemeSelectListener themeListener = new ThemeSelectListener() {

            @Override
            public void onNormalSelected() {
                if (ReadingSettings.getReadingInt(ObViewerMainView.this, ReadingTheme.THEME_NORMAL,
                        ReadingKey.KEY_THEME) != ReadingTheme.THEME_NORMAL.getValue()) {
                    menuPage.setImageResource(R.drawable.object_viewer_swipe_05);
                    textFont.setText(getResources().getString(R.string.txt_menu_normal));
                    ReadingSettings.setReadingInt(ObViewerMainView.this, ReadingTheme.THEME_NORMAL,
                            ReadingKey.KEY_THEME);
                    scrollPager.applyColorFilter((ColorMatrixColorFilter) null);
                    ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                            .trackEvent("reader-preference", "theme", "Normal");
                }
            }

            @Override
            public void onSepiaSelected() {
                if (ReadingSettings.getReadingInt(ObViewerMainView.this, ReadingTheme.THEME_NORMAL,
                        ReadingKey.KEY_THEME) != ReadingTheme.THEME_SEPIA.getValue()) {
                    menuPage.setImageResource(R.drawable.object_viewer_swipe_04);
                    textFont.setText(getResources().getString(R.string.txt_menu_sepia));
                    ReadingSettings.setReadingInt(ObViewerMainView.this, ReadingTheme.THEME_SEPIA,
                            ReadingKey.KEY_THEME);
                    scrollPager.applyColorFilter(AppUtils2.createGrayscaleFilter());
                    ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                            .trackEvent("reader-preference", "theme", "Sepia");
                }
            }

            @Override
            public void onNightSelected() {
                if (ReadingSettings.getReadingInt(ObViewerMainView.this, ReadingTheme.THEME_NORMAL,
                        ReadingKey.KEY_THEME) != ReadingTheme.THEME_NIGHT.getValue()) {
                    menuPage.setImageResource(R.drawable.object_viewer_swipe_03);
                    textFont.setText(getResources().getString(R.string.txt_menu_night));
                    ReadingSettings.setReadingInt(ObViewerMainView.this, ReadingTheme.THEME_NIGHT,
                            ReadingKey.KEY_THEME);
                    scrollPager.applyColorFilter(AppUtils2.createInvertFilter());
                    ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                            .trackEvent("reader-preference", "theme", "Night");
                }
            }
        };
        menuPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupHelper.setDismissListener(dismissListener);
                overlayLayout.setBackgroundColor(Color.parseColor("#33000000"));
                popupHelper.show(menuPage, themeListener,
                        ReadingSettings.getReadingInt(ObViewerMainView.this, ReadingTheme.THEME_NORMAL,
                                ReadingKey.KEY_THEME));
            }
        });
    }

    private void refreshPager() {
        updatePageCount();
        scrollPager.refresh();
    }

    public void setThumbnailProgress(int position) {
        thumbnailSeekBar.setProgress(position);
    }

    /**
     * Two-page landscape uses pages/2 + 1 items, a lone first item followed by pairs: 10 pages
     * give 6 items and 11 pages also 6. Other layouts use one item per page; an empty page list
     * leaves the count untouched.
     */
    private void updatePageCount() {
        int pageCount = pageInfoList.size();
        if (pageCount > 0) {
            boolean isSinglePage = ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE,
                    ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
            if (isLandscapeMode && !isSinglePage) {
                scrollPager.resetPages(pageCount / 2 + 1);
            } else {
                scrollPager.resetPages(pageCount);
            }
        }
    }

    /**
     * With reversed direction the cover is the last pager item, otherwise the first.
     */
    private boolean isCoverPosition(int position) {
        return pageAdapter.isInverted() ? scrollPager.getPageCount() - 1 == position : position == 0;
    }

    /**
     * Shows the bookmark marker for a bookmarked page; the base icon only changes, and the marker
     * only hides, while the base button is visible. Returns whether the page is bookmarked.
     */
    private boolean updateBookmarkIcon(int position) {
        boolean isBookmarked = false;
        if (hasBookmark(position)) {
            btnMenu.setVisibility(View.VISIBLE);
            if (btnMenuBase.getVisibility() == View.VISIBLE) {
                btnMenuBase.setImageResource(R.drawable.ob_reader_bar_05);
            }
            isBookmarked = true;
        } else if (btnMenuBase.getVisibility() == View.VISIBLE) {
            btnMenu.setVisibility(View.GONE);
            btnMenuBase.setImageResource(R.drawable.ob_reader_bar);
        }
        return isBookmarked;
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shows how many pages have been downloaded out of the total.
     */
    private void showPageCount() {
        pageCountLayout.setVisibility(View.VISIBLE);
        pageCountText.setText("" + bookController.getDownloadedPageCount());
        totalPagesText.setText("" + pageInfoList.size());
    }

    /**
     * Running tweens are cancelled first. After a 200 ms delay the button starts 1.5 button widths
     * beyond the screen's right edge and slides over 0.3 s to 1.5 widths inside it; a 1080 px
     * screen and a 120 px button give 1260 to 900. If the overlay was hidden within the delay, the
     * button is hidden instead.
     */
    private void showShareButton(boolean isShown) {
        pageCallback.killAll();
        if (isShown) {
            if (brightnessBtn == null) {
                initMenuButtons();
            }
            brightnessBtn.setEnabled(true);
            brightnessBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (overlayLayout.getVisibility() == View.VISIBLE) {
                        brightnessBtn.setX(AppUtils.dpToPx(AppUtils.getScreenWidthDp(appContext), appContext)
                                + brightnessBtn.getWidth() * 1.5F);
                        Tween.set(brightnessBtn, 1).target(AppUtils.dpToPx(AppUtils.getScreenWidthDp(appContext), appContext)
                                        + brightnessBtn.getWidth() * 1.5F).start(pageCallback);
                        brightnessBtn.setVisibility(View.VISIBLE);
                        Tween.to(brightnessBtn, 1, 0.3F).ease(Quad.OUT).target(AppUtils.dpToPx(AppUtils.getScreenWidthDp(appContext), appContext)
                                        - brightnessBtn.getWidth() * 1.5F).start(pageCallback);
                    } else {
                        showShareButton(false);
                    }
                }
            }, 200L);
        } else {
            brightnessBtn.setEnabled(false);
            brightnessBtn.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.animation_slide_out_right));
            brightnessBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each share button opens to a point on a circle around the main button. Tablets use a radius
     * of button width plus 15 dp at 90 to 270 degrees, phones 1.5 times that at 180 to 270
     * degrees; a 100 px button with 15 dp as 45 px gives 145 and 217.5. The close points are the
     * buttons' current positions, and the caller starts the returned timeline.
     */
    private Timeline createSpinnerAnimation(boolean isOpen) {
        spinnerInfos.clear();
        float transitionVel = brightnessBtn.getWidth() + AppUtils.dpToPx(15, appContext);
        float[] openPMessage;
        float[] openPLine;
        float[] openPTwitter;
        float[] openPFacebook;
        if (AppUtils.isTablet(appContext)) {
            openPFacebook = AppUtils.getPointOnCircle(90.0F, transitionVel, brightnessBtn.getX(), brightnessBtn.getY());
            openPTwitter = AppUtils.getPointOnCircle(150.0F, transitionVel, brightnessBtn.getX(), brightnessBtn.getY());
            openPLine = AppUtils.getPointOnCircle(210.0F, transitionVel, brightnessBtn.getX(), brightnessBtn.getY());
            openPMessage = AppUtils.getPointOnCircle(270.0F, transitionVel, brightnessBtn.getX(), brightnessBtn.getY());
        } else {
            float radius = transitionVel * 1.5F;
            openPFacebook = AppUtils.getPointOnCircle(180.0F, radius, brightnessBtn.getX(), brightnessBtn.getY());
            openPTwitter = AppUtils.getPointOnCircle(210.0F, radius, brightnessBtn.getX(), brightnessBtn.getY());
            openPLine = AppUtils.getPointOnCircle(240.0F, radius, brightnessBtn.getX(), brightnessBtn.getY());
            openPMessage = AppUtils.getPointOnCircle(270.0F, radius, brightnessBtn.getX(), brightnessBtn.getY());
        }
        float[] closePFacebook = {shareFacebookBtn.getX(), shareFacebookBtn.getY()};
        float[] closePTwitter = {shareTwitterBtn.getX(), shareTwitterBtn.getY()};
        float[] closePLine = {shareLineBtn.getX(), shareLineBtn.getY()};
        float[] closePMessage = {shareMessageBtn.getX(), shareMessageBtn.getY()};
        spinnerInfos.add(new TweenSpinnerInfo(shareMessageBtn, 270.0F,
                brightnessBtn.getWidth() + AppUtils.dpToPx(15, appContext), openPMessage, closePMessage));
        spinnerInfos.add(new TweenSpinnerInfo(shareLineBtn, 225.0F,
                brightnessBtn.getWidth() + AppUtils.dpToPx(15, appContext), openPLine, closePLine));
        spinnerInfos.add(new TweenSpinnerInfo(shareTwitterBtn, 180.0F,
                brightnessBtn.getWidth() + AppUtils.dpToPx(15, appContext), openPTwitter, closePTwitter));
        spinnerInfos.add(new TweenSpinnerInfo(shareFacebookBtn, 90.0F,
                brightnessBtn.getWidth() + AppUtils.dpToPx(15, appContext), openPFacebook, closePFacebook));
        if (animationHelper == null) {
            animationHelper = new SpinnerAnimator(appContext, pageCallback, spinnerInfos, brightnessBtn);
        }
        // isMenuOpen flips at once, before the animation ends; tween type 4 runs from 0 to 720
        // over 0.3 s when opening and back over 0.25 s when closing.
        if (isOpen) {
            Tween.set(brightnessBtn, 4).target(0.0F).start(pageCallback);
            Tween.to(brightnessBtn, 4, 0.3F).ease(Quad.OUT).target(720.0F).start(pageCallback);
            currentAnimator = animationHelper.open();
            isMenuOpen = true;
        } else {
            Tween.set(brightnessBtn, 4).target(720.0F).start(pageCallback);
            Tween.to(brightnessBtn, 4, 0.25F).ease(Quad.OUT).target(0.0F).start(pageCallback);
            currentAnimator = animationHelper.close();
            isMenuOpen = false;
        }
        currentAnimator.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int eventType, BaseTween<?> baseTween) {
                if (eventType == TweenCallback.COMPLETE) {
                    scrollPager.setEnabled(true);
                    scrollPager.setClickable(true);
                    brightnessBtn.setEnabled(true);
                    setShareButtonsEnabled(true);
                }
            }
        });
        return currentAnimator;
    }

    private void setShareButtonsEnabled(boolean isEnabled) {
        brightnessBtn.setEnabled(isEnabled);
        shareLineBtn.setEnabled(isEnabled);
        shareFacebookBtn.setEnabled(isEnabled);
        shareMessageBtn.setEnabled(isEnabled);
        shareTwitterBtn.setEnabled(isEnabled);
    }

    /**
     * With animation the open spinner closes first and the overlay hides only on completion, when
     * the controls are enabled again. Without animation the overlay hides at once and the share
     * buttons stay disabled until the overlay is shown again.
     */
    private void hideOverlay(boolean isAnimated) {
        if (overlayLayout.getVisibility() == View.VISIBLE) {
            scrollPager.setEnabled(false);
            scrollPager.setClickable(false);
            brightnessBtn.setEnabled(false);
            setShareButtonsEnabled(false);
            if (isAnimated) {
                pageCallback.killAll();
                ((Timeline) createSpinnerAnimation(false).setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int eventType, BaseTween<?> baseTween) {
                        if (overlayLayout.getVisibility() == View.VISIBLE && eventType == TweenCallback.COMPLETE) {
                            overlayLayout.startAnimation(AnimationUtils.loadAnimation(ObViewerMainView.this,
                                    R.anim.object_viewer_exit));
                            overlayLayout.setVisibility(View.INVISIBLE);
                            brightnessBtn.startAnimation(AnimationUtils.loadAnimation(appContext,
                                    R.anim.animation_slide_out_right));
                            brightnessBtn.setVisibility(View.INVISIBLE);
                            scrollPager.setEnabled(true);
                            scrollPager.setClickable(true);
                            brightnessBtn.setEnabled(true);
                            setShareButtonsEnabled(true);
                        }
                    }
                })).start(pageCallback);
            } else {
                pageCallback.killAll();
                overlayLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.object_viewer_exit));
                overlayLayout.setVisibility(View.INVISIBLE);
                if (brightnessBtn.getVisibility() == View.VISIBLE) {
                    brightnessBtn.startAnimation(AnimationUtils.loadAnimation(appContext,
                            R.anim.animation_slide_out_right));
                    brightnessBtn.setVisibility(View.INVISIBLE);
                }
                scrollPager.setEnabled(true);
                scrollPager.setClickable(true);
                brightnessBtn.setEnabled(false);
                setShareButtonsEnabled(false);
            }
        }
    }

    /**
     * Thumbnail rows hold two pages, so outside two-page landscape the row is the item index
     * halved, page 7 giving row 3; in two-page landscape the item index is used as is.
     */
    private void showOverlay() {
        scrollPager.setEnabled(true);
        scrollPager.setClickable(true);
        if (overlayLayout.getVisibility() == View.INVISIBLE || overlayLayout.getVisibility() == View.GONE) {
            if (btnMenu.getVisibility() == View.VISIBLE) {
                btnMenuBase.setImageResource(R.drawable.ob_reader_bar_05);
            } else {
                btnMenuBase.setImageResource(R.drawable.ob_reader_bar);
            }
            boolean isSinglePage = ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE,
                    ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
            if (isLandscapeMode && !isSinglePage) {
                int currentItemPos = scrollPager.getCurrentItem();
                thumbnailPageController.setSelection(currentItemPos);
            } else {
                int indexPage = scrollPager.getCurrentItem() / 2;
                thumbnailPageController.setSelection(indexPage);
            }
            overlayLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.object_viewer_enter));
            overlayLayout.setVisibility(View.VISIBLE);
            showShareButton(true);
        }
        setShareButtonsEnabled(true);
    }

    /**
     * A tap left of the edge goes back only from item 2 on, and a tap right of it advances up to
     * the last item; either edge counts as handled even when no move happens.
     */
    private boolean handleEdgeTap(float x) {
        boolean isTouched = true;
        if (x < scrollPager.getEdgeLeft()) {
            int currentItem = scrollPager.getCurrentItem();
            if (currentItem > 1) {
                scrollPager.setCurrentItem(currentItem - 1, true);
            }
        } else if (x > scrollPager.getEdgeRight()) {
            int currentItem = scrollPager.getCurrentItem();
            if (currentItem < scrollPager.getPageCount() - 1) {
                scrollPager.setCurrentItem(currentItem + 1, true);
            }
        } else {
            isTouched = false;
        }
        return isTouched;
    }

    @Override
    protected void onStart() {
        // lastResumeTime is also reset here so reading time counts from when the reader became
        // visible.
        super.onStart();
        spiceManager.start(this);
        getTracker().trackScreen("Reader");
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    public void onPageTouch(MotionEvent event) {
    }

    private void setThumbnails(boolean invert) {
        thumbnailPageController.addThumbnails(thumbnailList, invert);
    }

    private void setThumbnailsInverted(boolean invert) {
        thumbnailPageController.setReversed(invert);
    }

    @Override
    public void onCloseMenu() {
        hideOverlay(isMenuOpen);
    }

    /**
     * Reports a zoom action with the page, issue and screen orientation.
     */
    @Override
    public void onInteractiveAction(AnalyticsTracker.ZoomState action, PageInfo pageInfo) {
        String orientation = isLandscapeMode ? "Landscape" : "Portrait";
        getTracker().trackContentView(action, pageInfo.getSourcePageIndex(), currentIssue.getName(),
                currentIssue.getIssueCode(), pageInfo.getPageName(), currentIssue.getMagazineCode(), orientation,
                currentIssue.getTitle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The timer loop flag is set again, and orientation, item count and overlay are refreshed
        // for the returning screen.
        isTimerRunning = true;
        Logger.debug("ObViewerMainViewonactivityresult", "hello");
        Logger.debug("ObViewerMainView thread", "alive" + timerThread.isAlive());
        updateOrientation();
        updatePageCount();
        hideOverlay(true);
        // Result code 13 with a "position" extra jumps there, halved in two-page landscape;
        // request code 14 reapplies the current item and clears the share-skip flag.
        if (resultCode == 13) {
            if (data != null) {
                boolean isSinglePage = ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE,
                        ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
                int position = data.getIntExtra("position", 0);
                if (isLandscapeMode && !isSinglePage) {
                    scrollPager.setCurrentItem(position / 2);
                } else {
                    scrollPager.setCurrentItem(position);
                }
            }
        } else if (requestCode == 14) {
            scrollPager.setCurrentItem(scrollPager.getCurrentItem());
            isSkipped = false;
        }
    }

    public void goToPage(PageInfo pageInfo) {
        scrollToItem(pageAdapter.indexOf(pageInfo));
    }

    private void scrollToItem(int index) {
        setCurrentPage(index, true);
    }

    /**
     * Converts an adapter page index to a pager item. In two-page landscape, index 5 gives 1 + 2 =
     * 3 and index 6 gives 0 + 3 = 3, so both pages of a spread land on one item; with a separate
     * cover and reversed direction it is index/2, so 5 gives 2.
     */
    public void setCurrentPage(int index, boolean smoothScroll) {
        boolean isSinglePage = ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE,
                ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
        if (isLandscapeMode && !isSinglePage) {
            int odd = index % 2;
            if (pageAdapter.isCoverSeparated()) {
                if (pageAdapter.isInverted()) {
                    scrollPager.setCurrentItem(index / 2, smoothScroll);
                } else {
                    scrollPager.setCurrentItem(odd + index / 2, smoothScroll);
                }
            } else {
                scrollPager.setCurrentItem(odd + index / 2, smoothScroll);
            }
        } else {
            scrollPager.setCurrentItem(index, smoothScroll);
        }
    }

    /**
     * Looks up the first source page in the adapter and moves the pager to that index.
     */
    public void onClickGotoCover(View view) {
        PageInfo pageInfo = bookController.getSourcePages().get(0);
        int index = pageAdapter.indexOf(pageInfo);
        scrollPager.setCurrentItem(index);
        ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                .trackEventWithValue("reader-navigation", "cover", currentIssue.getDisplayTitleReader(), (long) index);
    }

    /**
     * Does nothing when the plist has no table-of-contents page, reported as -99.
     */
    public void goToTableOfContents() {
        int sourcePageIndex = pageListInfo.getSorcePageIndexFromPageName(pageListInfo.getTableOfContentPageName());
        if (sourcePageIndex == -99) {
            return;
        }
        PageInfo pageInfo = bookController.getSourcePages().get(sourcePageIndex);
        int index = pageAdapter.indexOf(pageInfo);
        scrollToItem(index);
        ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                .trackEventWithValue("reader-navigation", "toc", currentIssue.getDisplayTitleReader(), (long) index);
    }

    /**
     * Remembers the page under the current item, the right page in two-page mode, flips and stores
     * the direction, rebuilds the pager and thumbnails, then returns to that page at its new
     * position, halved for spreads.
     */
    public void toggleReadingDirection() {
        boolean oldInvertSettings = invertPreferences.getBoolean(currentIssue.getIssueCode(), currentIssue.isInvert());
        int currentItem = scrollPager.getCurrentItem();
        boolean isSinglePage = ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE,
                ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
        int pageIndex = isLandscapeMode && !isSinglePage ? currentItem * 2 : currentItem;
        PageInfo pageInfo = pageAdapter.getPage(pageIndex);
        pageAdapter.setInverted(!oldInvertSettings);
        scrollPager.resetPages(scrollPager.getPageCount());
        thumbnailPageController.notifyChanged();
        invertPreferences.edit().putBoolean(currentIssue.getIssueCode(), !oldInvertSettings).commit();
        String status;
        if (oldInvertSettings) {
            readingDirection.setImageResource(R.drawable.object_viewer_swipe_07);
            readingDirectionText.setText(getResources().getString(R.string.reading_direction_text_1));
            status = "LTR";
        } else {
            readingDirection.setImageResource(R.drawable.object_viewer_swipe_08);
            readingDirectionText.setText(getResources().getString(R.string.reading_direction_text_2));
            status = "RTL";
        }
        setThumbnailsInverted(!oldInvertSettings);
        int index = pageAdapter.indexOf(pageInfo);
        if (isLandscapeMode && !isSinglePage) {
            scrollPager.setScrollX(0);
            index /= 2;
        }
        scrollPager.setCurrentItem(index);
        ((AnalyticsApplication) AppConfig.getInstance().getAppContext())
                .trackEvent("reader-preference", "reading-direction", status);
    }

    private void sharePage(int position, String packageName, int channel) {
        PageInfo pageInfo = pageAdapter.getPage(position);
        if (pageInfo != null) {
            sharePageInfo(pageInfo, packageName, channel);
        } else {
            Toast.makeText(getApplicationContext(), "file not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the cached share link or fetches it first; a failed fetch is only logged and nothing is
     * shared.
     */
    private void shareWithKey(final String packageName, final int position, final String code, final int channel) {
        if (!TextUtils.isEmpty(viewerKey)) {
            shareWithViewerKey(packageName, position, code, channel);
        } else {
            AppUtils2.fetchRemoteData(this, code, issueType, new AppUtils2.RequestCallback() {
                @Override
                public void onSuccess(ItemResponse result) {
                    viewerKey = result.getUrl();
                    shareWithViewerKey(packageName, position, code, channel);
                }

                @Override
                public void onFailure(SpiceException spiceException) {
                    Logger.error(TAG, spiceException.getMessage());
                }
            });
        }
    }

    /**
     * Book issues, type 1, are looked up by issue code and others by magazine code.
     */
    private void loadShareKey() {
        AppUtils2.fetchRemoteData(this, issueType == 1 ? currentIssue.getIssueCode() : currentIssue.getMagazineCode(),
                issueType, new AppUtils2.RequestCallback() {
                    @Override
                    public void onSuccess(ItemResponse result) {
                        viewerKey = result.getUrl();
                    }

                    @Override
                    public void onFailure(SpiceException spiceException) {
                        Logger.error(TAG, spiceException.getMessage());
                    }
                });
    }

    /**
     * Channel 0 gets the link as a separate argument; other channels get it appended to the text
     * after a newline. Failures are swallowed.
     */
    private void shareWithViewerKey(String packageName, int position, String code, int channel) {
        try {
            if (channel == 0) {
                String shareText = "|P. " + position + " in " + currentIssue.getMagazineName() + " | "
                        + currentIssue.getName();
                AppUtils2.shareToApp(packageName, tempImagePath, shareText, viewerKey, this, channel);
            } else {
                String shareText = "|P. " + position + " in " + currentIssue.getMagazineName() + " | "
                        + currentIssue.getName() + " \n" + viewerKey;
                AppUtils2.shareToApp(packageName, tempImagePath, shareText, this, channel);
            }
        } catch (Exception ex) {
        }
    }

    private void shareWithIssueUrl(String packageName, int position, String code, int channel) {
        try {
            if (channel == 0) {
                String shareText = "|P. " + position + " in " + currentIssue.getMagazineName() + " | "
                        + currentIssue.getName();
                AppUtils2.shareToApp(packageName, tempImagePath, shareText, ISSUE_SHARE_URL + currentIssue.getIssueCode(),
                        this, channel);
            } else {
                AppUtils2.shareToApp(packageName, tempImagePath,
                        "|P. " + position + " in " + currentIssue.getMagazineName() + " | " + currentIssue.getName()
                                + " \n" + ISSUE_SHARE_URL + currentIssue.getIssueCode(), this, channel);
            }
        } catch (Exception ex) {
        }
    }

    private void trackShare(int pageIndex, String channel) {
        String userId = UserManager.getInstance().getUserKey();
        getTracker().trackEvent("Page Shared",
                PageEvent.create(currentIssue, pageIndex, isLandscapeMode, userId).setShareChannel(channel));
    }

    /**
     * Copies the page's cached background image to image.jpg in the same folder and shares it with
     * its position, which is item times 2 in two-page mode. An app name containing "me" shares the
     * issue link, others the fetched share link; a missing path, a missing file or an error ends
     * with a toast.
     */
    private void sharePageInfo(PageInfo pageInfo, String packageName, int channel) {
        if (pageInfo.getFilePath() != null) {
            File imageFile = PdfIssueLoader.getBgCacheFile(new File(pageInfo.getFilePath()));
            boolean isSinglePage = ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE,
                    ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
            int position;
            if (isLandscapeMode && !isSinglePage) {
                position = scrollPager.getCurrentItem() * 2;
                thumbnailPageController.setSelection(position);
            } else {
                position = scrollPager.getCurrentItem();
                thumbnailPageController.setSelection(position);
            }
            if (imageFile.exists()) {
                try {
                    tempImagePath = imageFile.getParent() + "/image.jpg";
                    new File(tempImagePath);
                    byte[] buf = AppUtils2.readFile(imageFile, false);
                    AppUtils2.writeFileAtomicMaybeEncrypted(new File(tempImagePath), buf, false, false);
                    String code;
                    if (issueType == 1) {
                        code = currentIssue.getIssueCode();
                    } else {
                        code = currentIssue.getMagazineCode();
                    }
                    if (AppConfig.getInstance().getAppName().toLowerCase().contains("me")) {
                        shareWithIssueUrl(packageName, position, code, channel);
                        return;
                    }
                    shareWithKey(packageName, position, code, channel);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), "error file occur", Toast.LENGTH_SHORT).show();
                }
            }
        }
        Toast.makeText(getApplicationContext(), "File not found, or this page might not be download complete.",
                Toast.LENGTH_SHORT).show();
    }

    // Joins the two pages of the current spread into one image and shares it.
    private void shareSpread(int pageIndex, String packageName, int channel) {
        // Item 0 holds only the cover, so pageIndex 0 shares that page alone; a spread with one
        // missing side shares the other.
        if (pageIndex - 1 < 0) {
            sharePage(0, packageName, channel);
        } else {
            PageInfo leftPage = pageAdapter.getPage(pageIndex - 1);
            PageInfo rightPage = pageAdapter.getPage(pageIndex);
            if (leftPage == null && rightPage != null) {
                sharePageInfo(rightPage, packageName, channel);
            } else if (leftPage != null && rightPage == null) {
                sharePageInfo(leftPage, packageName, channel);
            } else if (leftPage == null && rightPage == null) {
                Toast.makeText(getApplicationContext(), "file not found", Toast.LENGTH_SHORT).show();
            } else {
                File leftFile = PdfIssueLoader.getBgCacheFile(new File(leftPage.getFilePath()));
                File rightFile = PdfIssueLoader.getBgCacheFile(new File(rightPage.getFilePath()));
                try {
                    tempImagePath = leftFile.getParent() + "/image.jpg";
                    new File(tempImagePath);
                    byte[] leftData = AppUtils2.readFile(leftFile, false);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    Bitmap leftBitmap = BitmapFactory.decodeByteArray(leftData, 0, leftData.length, options);
                    byte[] rightData = AppUtils2.readFile(rightFile, false);
                    Bitmap rightBitmap = BitmapFactory.decodeByteArray(rightData, 0, rightData.length, options);
                    int width = leftBitmap.getWidth();
                    // The joined image is as wide as both pages together and as tall as the taller
                    // one, in RGB_565.
                    Bitmap spreadBitmap = Bitmap.createBitmap(rightBitmap.getWidth() + width,
                            leftBitmap.getHeight() > rightBitmap.getHeight() ? leftBitmap.getHeight()
                                    : rightBitmap.getHeight(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(spreadBitmap);
                    canvas.drawBitmap(leftBitmap, 0.0F, 0.0F, null);
                    canvas.drawBitmap(rightBitmap, leftBitmap.getWidth(), 0.0F, null);
                    FileOutputStream stream = new FileOutputStream(new File(tempImagePath));
                    boolean isSinglePage = ReadingSettings.getReadingInt(this, ReadingTheme.SINGLE_PAGE,
                            ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
                    int position;
                    if (isLandscapeMode && !isSinglePage) {
                        position = scrollPager.getCurrentItem() * 2;
                        thumbnailPageController.setSelection(position);
                    } else {
                        position = scrollPager.getCurrentItem();
                        thumbnailPageController.setSelection(position);
                    }
                    boolean isCompressed;
                    try {
                        isCompressed = spreadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    } finally {
                        stream.close();
                    }
                    // Channels 0 and 1 share the image with text but no link; channels 2 and 3 go
                    // through the same link choice as single pages. The bitmaps are recycled only
                    // when the JPEG was written.
                    if (isCompressed) {
                        if (channel != 0 && channel != 1) {
                            if (channel == 3) {
                                String code;
                                if (issueType == 1) {
                                    code = currentIssue.getIssueCode();
                                } else {
                                    code = currentIssue.getMagazineCode();
                                }
                                if (AppConfig.getInstance().getAppName().toLowerCase().contains("me")) {
                                    shareWithIssueUrl(packageName, position, code, channel);
                                } else {
                                    shareWithKey(packageName, position, code, channel);
                                }
                            } else if (channel == 2) {
                                String code;
                                if (issueType == 1) {
                                    code = currentIssue.getIssueCode();
                                } else {
                                    code = currentIssue.getMagazineCode();
                                }
                                if (AppConfig.getInstance().getAppName().toLowerCase().contains("me")) {
                                    shareWithIssueUrl(packageName, position, code, channel);
                                } else {
                                    shareWithKey(packageName, position, code, channel);
                                }
                            }
                        } else {
                            String shareText = "|P. " + position + " in " + currentIssue.getMagazineName() + " | "
                                    + currentIssue.getName();
                            AppUtils2.shareToApp(packageName, tempImagePath, shareText, this, channel);
                        }
                        leftBitmap.recycle();
                        rightBitmap.recycle();
                        spreadBitmap.recycle();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "error file occur", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The old drawing cache is destroyed so getDrawingCache builds a fresh snapshot of the current
     * page for the blurred backdrop. Tablets pass the item halved and its remainder, phones the
     * item itself.
     */
    private Dialog createThumbnailDialog() {
        scrollPager.destroyDrawingCache();
        thumbnailDialog = new ThumbnailDialog(this, new ThumbnailSelectListener() {
            @Override
            public void onThumbnailSelected(int itemIndex, int sourceIndex) {
                trackThumbnailListJump(itemIndex);
                jumpToThumbnail(itemIndex, sourceIndex);
            }
        }, thumbnailList);
        int page;
        int offset;
        if (!AppUtils.isTablet(this)) {
            page = scrollPager.getCurrentItem();
            offset = 0;
        } else {
            page = scrollPager.getCurrentItem() / 2;
            offset = scrollPager.getCurrentItem() % 2;
        }
        blurredBitmap = AppUtils.blur(this, scrollPager.getDrawingCache(), 10);
        thumbnailDialog.show(page, offset, blurredBitmap, savedBrightness);
        return thumbnailDialog.getDialog();
    }

    /**
     * Dialog titles depend on issue type: magazines and newspapers use magazine and issue names,
     * books their name, others empty strings. A backdrop kept from saved state is reused, and the
     * dialog is built once and then reused.
     */
    private void showBookmarkDialog(boolean isFocusBookmark) {
        scrollPager.destroyDrawingCache();
        ArrayList<UserSyncBookMarkInfo> bookmarkList = getBookmarks();
        bookmarkCopy.clear();
        bookmarkCopy.addAll(bookmarkList);
        String issueName;
        String magazineName;
        if (issueType != 0 && issueType != 2) {
            if (issueType == 1) {
                magazineName = currentIssue.getName();
                issueName = currentIssue.getName();
            } else {
                issueName = "";
                magazineName = "";
            }
        } else {
            magazineName = currentIssue.getMagazineName() + " | " + currentIssue.getName();
            issueName = currentIssue.getName();
        }
        if (blurredBitmap == null) {
            blurredBitmap = AppUtils.blur(this, scrollPager.getDrawingCache(), 10);
        }
        if (bookmarkDialog == null) {
            bookmarkDialog = new BookmarkDialog(this, scrollPager, pageCallback, pageInfoList, pageListInfo);
        }
        bookmarkDialog.show(magazineName, issueName, bookmarkCopy, blurredBitmap, cachedBookmarks, savedBrightness,
                isFocusBookmark);
        bookmarkDialog.getDialog().show();
        bookmarkDialog.setPageListener(new BookmarkListener() {
            @Override
            public void onDismiss() {
                // On dismiss the bookmark icon is refreshed for the page now shown, mapping a
                // spread to its left page as saveCurrentPage does.
                int pageIndex = 0;
                isBookmarkDialogShown = false;
                blurredBitmap = null;
                int currentItemPosition = scrollPager.getCurrentItem();
                if (currentItemPosition >= 0) {
                    boolean isSinglePage = ReadingSettings.getReadingInt(ObViewerMainView.this,
                            ReadingTheme.SINGLE_PAGE, ReadingKey.KEY_LANDSCAPE) == ReadingTheme.SINGLE_PAGE.getValue();
                    if (isLandscapeMode && !isSinglePage) {
                        int leftIndex = currentItemPosition * 2 - 1;
                        if (leftIndex > 0) {
                            pageIndex = leftIndex;
                        }
                    } else {
                        pageIndex = currentItemPosition;
                    }
                    updateBookmarkIcon(pageIndex);
                }
            }

            @Override
            public void onRename(UserSyncBookMarkInfo bookmark) {
                renameBookmark(bookmark);
            }

            @Override
            public void onRemove(int pageIndex) {
                removeBookmark(pageIndex);
            }
        });
    }

    /**
     * The download callbacks update views through runOnUiThread.
     */
    @Override
    public void onDownloadComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                if (bookController.isDownloading()) {
                    showPageCount();
                }
                dismissLoadingDialog();
            }
        });
    }

    @Override
    public void onPageDownloaded(PageInfo pageInfo, int position) {
        // The active view is refreshed only when it contains the downloaded page.
        if (currentPageView != null && currentPageView.containsPage(pageInfo)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentPageView.refreshPage();
                }
            });
        }
        if (!bookController.isShowProgress()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Once downloading is over, the counter hides and the shared download queue
                    // stops.
                    if (bookController.isDownloading()) {
                        showPageCount();
                    } else {
                        pageCountLayout.setVisibility(View.GONE);
                        DownloadQueue.getInstance().stop();
                    }
                }
            });
        }
    }

    @Override
    public void onDownloadStarted(double progressPercentage) {
    }

    @Override
    public void onDownloadProgress(double progressPercentage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar and text come from ProgressManager's entry for this issue rather than
                // from the callback's value.
                double percent = ProgressManager.getInstance().getProgress(issueKey).getPercent();
                String progressString = ProgressManager.getInstance().getProgress(issueKey).getPercentText();
                progressBar.setProgress((int) percent);
                progressText.setText(progressString);
            }
        });
    }

    @Override
    public void onDownloadFinished(double progressPercentage) {
    }

    /**
     * index is a source page index; goToPage maps it to its pager position.
     */
    public void jumpToThumbnail(int index, int position) {
        goToPage(pageInfoList.get(index));
        updateBookmarkIcon(index);
        thumbnailSeekBar.setProgress(index / 2);
    }

    private Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight, false);
    }

    /**
     * The sample size doubles while both halved sides stay at least the requested size: 2000x3000
     * for 400x600 stops at 4, decoding 500x750. isFullSize skips the bounds pass and decodes at
     * full size.
     */
    private Bitmap decodeBitmap(String path, int reqWidth, int reqHeight, boolean isFullSize) {
        int inSampleSize;
        if (!isFullSize) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inScaled = true;
            BitmapFactory.decodeFile(path, options);
            int width = options.outWidth;
            int height = options.outHeight;
            inSampleSize = 1;
            while (width / 2 >= reqWidth && height / 2 >= reqHeight) {
                width /= 2;
                height /= 2;
                inSampleSize *= 2;
            }
        } else {
            inSampleSize = 1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inScaled = true;
        options.inPurgeable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * In buffet mode no request is sent and the callback never runs.
     */
    private void requestLastPage(RequestListener<UserSyncLastPageCore> callback) {
        if (!isBuffetMode) {
            String token = AppContext.getInstance().getAccessToken();
            int userId = UserManager.getInstance().getSession().getUser().getProfile().getUserId();
            String userName = UserManager.getInstance().getSession().getUser().getProfile().getUserName();
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getLibraryApi()
                    .requestGetSyncLatestPage(AppConfig.getInstance().getAppId(), userId, token, currentIssue.getIssueCode());
            spiceManager.execute(request, callback);
        }
    }

    /**
     * Sends the last source page read, typed "Book" for issue type 1 and "Magazine" otherwise; the
     * reply is ignored.
     */
    private void submitLastPage(int lastPageIndex) {
        if (!isBuffetMode) {
            String token = AppContext.getInstance().getAccessToken();
            int userId = UserManager.getInstance().getSession().getUser().getProfile().getUserId();
            String userName = UserManager.getInstance().getSession().getUser().getProfile().getUserName();
            String typeStr = currentIssue.getMagazineIssueType() == 1 ? "Book" : "Magazine";
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getLibraryApi()
                    .requestSubmitSyncLatestPage(AppConfig.getInstance().getAppId(), userId, token, currentIssue.getIssueCode(), typeStr,
                            lastPageIndex);
            spiceManager.execute(request, new RequestListener<SuccessResponse>() {
                @Override
                public void onRequestSuccess(SuccessResponse successResponse) {
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                }
            });
        }
    }

    /**
     * In buffet mode no request is sent, so loadBookmarks' callback never runs and the cache fills
     * on first use.
     */
    private void requestBookmarks(RequestListener<UserSyncBookMarkCore> callback) {
        if (!isBuffetMode) {
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getLibraryApi()
                    .requestGetSyncBookmarkInfo(AppConfig.getInstance().getAppId(),
                            UserManager.getInstance().getSession().getUser().getProfile().getUserId(),
                            AppContext.getInstance().getAccessToken(),
                            currentIssue.getIssueCode());
            spiceManager.execute(request, callback);
        }
    }

    /**
     * Sets a missing type on the passed bookmark itself before sending; the reply is ignored.
     */
    private void submitBookmark(UserSyncBookMarkInfo bookmark) {
        if (!isBuffetMode) {
            String token = AppContext.getInstance().getAccessToken();
            int userId = UserManager.getInstance().getSession().getUser().getProfile().getUserId();
            String userName = UserManager.getInstance().getSession().getUser().getProfile().getUserName();
            if (bookmark.getType() == null) {
                if (currentIssue.getMagazineIssueType() == 1) {
                    bookmark.setType("Book");
                } else {
                    bookmark.setType("Magazine");
                }
            }
            SubmitSyncBookMarkRequestInfo submit = new SubmitSyncBookMarkRequestInfo(bookmark.getMarkName(),
                    bookmark.getPageindex(), bookmark.getChapterindex(), bookmark.getAmountpage(), bookmark.getType());
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getLibraryApi()
                    .requestSubmitSyncBookmark(AppConfig.getInstance().getAppId(), userId, token, currentIssue.getIssueCode(), submit);
            spiceManager.execute(request, new RequestListener<BooleanValueCore>() {
                @Override
                public void onRequestSuccess(BooleanValueCore valueBooleanCore) {
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                }
            });
        }
    }

    /**
     * Sends the new name keyed by page index; the reply is ignored.
     */
    private void updateBookmark(UserSyncBookMarkInfo bookmark) {
        if (!isBuffetMode) {
            String token = AppContext.getInstance().getAccessToken();
            int userId = UserManager.getInstance().getSession().getUser().getProfile().getUserId();
            String userName = UserManager.getInstance().getSession().getUser().getProfile().getUserName();
            UpdateSyncBookmarkRequestInfo submit = new UpdateSyncBookmarkRequestInfo(bookmark.getMarkName(),
                    bookmark.getPageindex());
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getLibraryApi()
                    .requestUpdateSyncBookmark(AppConfig.getInstance().getAppId(), userId, token, currentIssue.getIssueCode(), submit);
            spiceManager.execute(request, new RequestListener<BooleanValueCore>() {
                @Override
                public void onRequestSuccess(BooleanValueCore valueBooleanCore) {
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                }
            });
        }
    }

    private void deleteBookmark(int bookmarkId) {
        if (!isBuffetMode) {
            String token = AppContext.getInstance().getAccessToken();
            int userId = UserManager.getInstance().getSession().getUser().getProfile().getUserId();
            String userName = UserManager.getInstance().getSession().getUser().getProfile().getUserName();
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getLibraryApi()
                    .requestDeleteSyncBookmark(AppConfig.getInstance().getAppId(), userId, token, bookmarkId);
            spiceManager.execute(request, new RequestListener<BooleanValueCore>() {
                @Override
                public void onRequestSuccess(BooleanValueCore valueBooleanCore) {
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                }
            });
        }
    }

    /**
     * Logs the outcome only; a failed extension does not change the reader.
     */
    private void extendBorrow(String borrowId) {
        melnevex.lib.ookbeeme.service.userapi.AuthSession token = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ReadOnlineService.getInstance().extendBorrow(token, borrowId);
        spiceManager.execute(request, new ResponseCallback<BorrowExtendResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                Logger.info("readonline", "" + error.getCode());
            }

            @Override
            public void onSuccess(BorrowExtendResponse result) {
                Logger.info("readonline", "borrow extend success");
            }
        });
    }

    /**
     * The listener, which may be null, gets true on success and false on failure, so a caller
     * waiting on it resumes either way.
     */
    private void returnBorrow(String borrowId, final ResultCallback<Boolean> listener) {
        melnevex.lib.ookbeeme.service.userapi.AuthSession token = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ReadOnlineService.getInstance().returnBorrow(token, borrowId);
        spiceManager.execute(request, new ResponseCallback<LibraryPostResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                Logger.info("readonline", "" + error.getCode());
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
    public void onAttachedToWindow() {
        // Posting starts the report loop at once; it reschedules itself from then on.
        if (isTrackingEnabled) {
            Logger.info("readonline", "onAttachedToWindow");
            uiHandler.post(reportRunnable);
        } else {
            Logger.info("readonline_fromLib", "onAttachedToWindow");
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (isTrackingEnabled) {
            Logger.info("readonline", "onDetachedFromWindow");
            // Removing the pending runnable stops the borrow-extension loop.
            uiHandler.removeCallbacks(reportRunnable);
        } else {
            Logger.info("readonline_fromLib", "onDetachedFromWindow");
        }
        super.onDetachedFromWindow();
    }

    /**
     * Lets BookmarkDialog report dismissal, removal by page index and renaming back to this
     * activity, which updates storage and the server.
     */
    public interface BookmarkListener {
        void onDismiss();

        void onRemove(int pageIndex);

        void onRename(UserSyncBookMarkInfo bookmark);
    }

    /**
     * Gson form of the save point: a holds the source page index and b the last-save time string.
     */
    private class SavedPageState {
        // Field names are the keys of the saved JSON.
        public String b = "";
        public int a;

        public SavedPageState() {
        }

        private SavedPageState(int sourcePageIndex, String lastDate) {
            a = sourcePageIndex;
            b = lastDate;
        }

        private int getSourcePageIndex() {
            return a;
        }

        private String getLastDate() {
            return b;
        }
    }
}

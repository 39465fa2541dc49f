/*
 * Drives a paged reader in which each page shows one section of a lane: a decrypted local HTML
 * page, a zoomable photo with optional media, or a subscribe prompt for private sections the user
 * can't access. initialize sets up the window, pull-to-refresh bar, pager, audio bar and gesture
 * detectors, then restores the saved section and the bookmark and reading-progress maps.
 * ArticlePagerAdapter builds each page; if its file is not on disk yet, it starts a section
 * download whose callbacks reach the page through DownloadHandler on the main thread. Touches from
 * the pager, web views and photo views all go through onTouch, which records the touched view in
 * mTouchReceiver; the gesture callbacks then decide, based on that view, whether to zoom, turn
 * pages or toggle the action bar. AudioService broadcasts drive the bottom audio bar, and the
 * current section and element feed bookmarks, sharing and the synced reading position.
 */
package com.ixvavel.gapp.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.ixvavel.gapp.AppConstants;
import com.ixvavel.gapp.AppResources;
import com.ixvavel.gapp.audio.AudioPlayerView;
import com.ixvavel.gapp.audio.AudioReceiver;
import com.ixvavel.gapp.audio.AudioService;
import com.ixvavel.gapp.audio.model.AudioItem;
import com.ixvavel.gapp.app.AppContainer;
import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.download.DownloadManager;
import com.ixvavel.gapp.download.LaneDownload;
import com.ixvavel.gapp.concurrent.BackgroundExecutor;
import com.ixvavel.gapp.image.XorDecryptTransform;
import com.ixvavel.gapp.model.AudioSpot;
import com.ixvavel.gapp.model.Bookmark;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Progress;
import com.ixvavel.gapp.model.Section;
import com.ixvavel.gapp.sync.action.SaveRecentPositionAction;
import com.ixvavel.gapp.sync.action.SyncAction;
import com.ixvavel.gapp.offline.MediaDownloadTask;
import com.ixvavel.gapp.offline.ResourceDownloader;
import com.ixvavel.gapp.storage.ActionSyncer;
import com.ixvavel.gapp.storage.BookmarkStore;
import com.ixvavel.gapp.storage.XorCipher;
import com.ixvavel.gapp.ui.views.ArticleWebView;
import com.ixvavel.gapp.ui.views.GImageViewTouch;
import com.ixvavel.gapp.ui.views.ReadingSettingsView;
import com.ixvavel.gapp.ui.widget.ProgressWheel;
import com.ixvavel.gapp.ui.widget.ViewPager;
import com.ixvavel.gapp.m.Analytics;
import com.ixvavel.gapp.m.CommonUtils;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.m.FileUtils2;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class ArticleActivity extends BaseActivity
    implements
    GestureDetector.OnDoubleTapListener,
    GestureDetector.OnGestureListener,
    View.OnTouchListener    
{
    /**
     * Set true in onCreate and false in onDestroy; download state callbacks read it before posting
     * to the main thread, so it is volatile.
     */
    volatile boolean articleRunning;
    
    /**
     * Starts as the "laneInfo" extra but is swapped for the stored copy with the same isbn when
     * one exists, so lastPosition and access level come from the database.
     */
    private Lane mLaneInfo;
    private LaneIndex mLaneIndex;
    
    private ViewPager mViewPager;
    private ArticlePagerAdapter mPagerAdapter;
    private PageChangeListener mPagerListener;
    /**
     * The view that received the latest touch; every gesture callback below branches on its type,
     * so onTouch must set it before the detectors run.
     */
    private View mTouchReceiver;
    /**
     * Section whose media last went to the video player; -1 means none yet. It stops
     * onShowInfoContainer from starting the same video again, and it hides the microphone when
     * that photo page is rebuilt.
     */
    private int mPlayerSectionIndex = -1;
    private TextView mNoteTextView;
    private PullToRefreshLayout mPullToRefreshLayout;
    private ReadingSettingsView mSettingView;
    /**
     * Element id to scroll to once the current page finishes loading; -1 means nothing pending,
     * and it is reset to -1 after one use.
     */
    private int bookmarkElementId = -1;
    private String currentElementText;
    /**
     * Index of the section on screen, kept in step with the pager by handlePageSelected; -1 until
     * initialize sets it.
     */
    private int mCurrentPosition = -1;
    private FileManager mDataController;
    private Display mDisplay;
    private Handler mHandler;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * One list of http(s) resource URLs per section, indexed like mLaneIndex.sections and filled
     * as the web view loads them.
     */
    private ArrayList<String>[] mResourceUrls;
    /**
     * Bookmarks grouped by lane isbn, read from getUserBookmarkPath() and replaced with the map
     * returned by each toggle.
     */
    private Map<String, List<Bookmark>> bookmarkMap;
    /**
     * Per-section loading flag indexed like the sections; handlePageSelected treats a value of 1
     * or more as still loading and shows the refresh spinner for it.
     */
    private int[] mLoadingStatus;
    /**
     * Reading progress keyed by lane isbn, read from and written back to getUserRecentPath().
     */
    private Map<String, Progress> recentMap;
    private View audioPlayerView;
    private TextView audioTitle;
    private TextView audioTimer;
    private SeekBar audioSeek;
    private ImageButton playBtn;
    private AudioItem currentPlayingAudio;

    /**
     * True while the audio in AudioService belongs to this lane; only then do hideActionBar and
     * showActionBar move the bottom panel.
     */
    private boolean audioPlayerEnable;
    private View bottomPanel;
    /**
     * Starts true so the first showBottomPanel(false) really slides the panel out.
     */
    private boolean bottomPanelShown = true;

    private static final int DIRECTION_DOWN = 2;
    private static final int DIRECTION_UP = 1;
    private static final String TAG = Logger.makeLogTag(ArticleActivity.class);
    private static final String SCREEN_LABEL = "Section Screen";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_article);
        articleRunning = true;
        // Keeps the screen awake for the whole time this reader window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initialize();
	}

    // This is called after onCreate(Bundle)/onRestoreInstanceState(Bundle)
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final Toolbar actionBarToolbar = getActionBarToolbar();
        actionBarToolbar.setNavigationIcon(AppResources.DrawableIds.ic_back);
        actionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        registerHideableHeaderView(actionBarToolbar);
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes the visible page and both neighbours, because the pager may still hold them
        // and their layout depends on the new configuration. Lookups that return null are skipped.
        handleConfigurationChanged(findWebViewAtPosition(mCurrentPosition));
        handleConfigurationChanged(findWebViewAtPosition(mCurrentPosition-1));
        handleConfigurationChanged(findWebViewAtPosition(mCurrentPosition+1));
    }

    private void handleConfigurationChanged(final ArticleWebView webView) {
        if (webView == null)
            return;

        // Waits one second so the web view has re-laid out before it asks for visible images and
        // elements again and redraws its placeholders.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.requestVisibleImages();
                webView.requestVisibleElements();
                webView.writePlaceholderImages();
            }
        }, 1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The order matters: initializePersistence assigns mViewPager, which initializePager then
     * uses. The audio and reading-settings views must exist before any callback that shows or
     * hides the action bar.
     */
    private void initialize() {
        setupSystemVisibilityChangeListener();
        initializeDisplayWindow();
        initializePullToRefreshLayout();
        initializePersistence();
        initializeReadingSettingMenu();
        initializeAudioPlayer();

        bottomPanel = findViewById(AppResources.IdRes.bottom_panel);
        mNoteTextView = (TextView) findViewById(AppResources.IdRes.note_text);

        Bundle extras = getIntent().getExtras();

        // The lane and index come in as Serializable or Parcelable extras. A missing extras bundle
        // or index would throw here, since neither is null-checked before use.
        mLaneInfo = (Lane) extras.get("laneInfo");
        final Lane dbLaneInfo = DataStore.getInstance().getLaneByIsbn(mLaneInfo.isbn);
        if (dbLaneInfo != null) {
            mLaneInfo = dbLaneInfo;
        }
        mLaneIndex = (LaneIndex) extras.get("laneIndex");

        int position = extras.getInt("position", 0);
        bookmarkElementId = extras.getInt("startElementId", -1);

        // One slot per section, all starting at zero, meaning not loading.
        mLoadingStatus = new int[mLaneIndex.sections.size()];
        for (int i = 0; i < mLoadingStatus.length; i++) {
            mLoadingStatus[i] = 0;
        }

        // mLaneIndex is read before this point, so this guard only checks the lane and that
        // position is not negative.
        if (mLaneInfo != null && mLaneIndex != null && position >= 0) {
            setTitle(mLaneIndex.sections.get(position).title);
        }

        initializePager();

        // Reads the saved reading progress and records the starting section in it before the pager
        // switches to that page.
        recentMap = BookmarkStore.readProgress(getUserRecentPath());
        initializeRecent(position, null);

        mViewPager.setCurrentItem(position);
        mCurrentPosition = position;

        // Saves the lane only when the opened section differs from the stored last position, to
        // avoid an unneeded database write.
        if (mLaneInfo.lastPosition != position) {
            mLaneInfo.lastPosition = position;
            DataStore.getInstance().saveLane(mLaneInfo);
        }

        mGestureDetector = new GestureDetector(this, this);
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
        // Raw array of generic lists, one per section; handleOnLoadResource indexes it by page
        // position.
        mResourceUrls = new ArrayList[mLaneIndex.sections.size()];
        for (int i = 0; i < mResourceUrls.length; i++)
            mResourceUrls[i] = new ArrayList<>();

        bookmarkMap = BookmarkStore.readBookmarks(getUserBookmarkPath());
        // The current element starts at the bookmark target when one was passed in, otherwise at
        // 0, which stands for the top of the section.
        currentElementId = bookmarkElementId != -1 ? bookmarkElementId : 0;
    }

    /**
     * Records position (and a section title when given) in this lane's progress entry, but only if
     * the map already has one. The file is rewritten whenever the map is non-null. One second
     * later, on the main looper, the page at position gets the map and file path; if that page is
     * not attached by then, the lookup returns null and it gets nothing.
     */
    private void initializeRecent(int position, String sectionTitle) {
        if (this.recentMap != null) {
            if (this.recentMap.containsKey(this.mLaneInfo.isbn)) {
                this.recentMap.get(this.mLaneInfo.isbn).setPosition(position);

                if (sectionTitle != null) {
                    this.recentMap.get(this.mLaneInfo.isbn).setSectionTitle(sectionTitle);
                }
            }

            BookmarkStore.writeProgress(this.recentMap, getUserRecentPath());

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ArticleWebView view = findWebViewAtPosition(position);
                    if (view != null) {
                        view.setReadingProgress(recentMap);
                        view.setProgressFilePath(getUserRecentPath());
                    }
                }
            }, 1000);

        }
    }

    private void initializeAudioPlayer() {
        audioPlayerView = findViewById(AppResources.IdRes.audio_player);
        audioTitle = (TextView) audioPlayerView.findViewById(AppResources.IdRes.audio_title);
        audioTimer = (TextView) audioPlayerView.findViewById(AppResources.IdRes.audio_timer);
        audioSeek = (SeekBar) audioPlayerView.findViewById(AppResources.IdRes.audio_seek);
        playBtn = (ImageButton) audioPlayerView.findViewById(AppResources.IdRes.play_button);

        // The button does not control playback directly; it sends TOGGLE_PLAY to AudioService, and
        // the icon changes only when the service broadcasts Playing or Paused.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ArticleActivity.this, AudioService.class);
                intent.setAction("TOGGLE_PLAY");
                startService(intent);
            }
        });

        audioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user send SEEK. Progress set by the Playing broadcast also
                // fires this callback with fromUser false, and would otherwise bounce back to the
                // service.
                if (fromUser) {
                    Intent intent = new Intent(ArticleActivity.this, AudioService.class);
                    intent.setAction("SEEK");
                    intent.putExtra("ms", progress);
                    startService(intent);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    }

    private void initializeReadingSettingMenu() {
        mSettingView = new ReadingSettingsView(
                findViewById(AppResources.IdRes.reading_settings),
                getApplicationContext());
    }

    private void initializePager() {
        mPagerAdapter = new ArticlePagerAdapter();
        mPagerListener = new PageChangeListener();

        // mViewPager must already be set by initializePersistence. The activity also becomes the
        // pager's touch listener, so pager touches feed the shared gesture detectors.
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mPagerListener);

        mViewPager.setOnTouchListener(this);
    }

    private void initializePersistence() {
        mViewPager = (ViewPager) findViewById(AppResources.IdRes.view_pager);
        mDataController = new FileManager(this);
        mHandler = new Handler();
    }

    private void initializePullToRefreshLayout() {
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(AppResources.IdRes.pull_to_refresh);
        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(this)
                        // Mark All Children as pullable
                .allChildrenArePullable()
                .setup(mPullToRefreshLayout);

        ViewGroup group = (ViewGroup) mPullToRefreshLayout.getHeaderView().findViewById(AppResources.IdRes.header_content);
        group.setBackgroundColor(Color.TRANSPARENT);
        group.removeView(group.findViewById(AppResources.IdRes.header_text));
        registerForContextMenu(mPullToRefreshLayout);
        hideNavigationBar();
    }

    private void initializeDisplayWindow() {
        mDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Full screen hides the status bar; hideNavigationBar handles the navigation bar
        // separately on API 19 and up.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for the five AudioService broadcasts only between onStart and onStop. onStop
        // unregisters the receiver, so the audio bar is updated only while the activity is
        // started.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvavel.gapp.audio.broadcast.Started");
        filter.addAction("com.ixvavel.gapp.audio.broadcast.Playing");
        filter.addAction("com.ixvavel.gapp.audio.broadcast.Paused");
        filter.addAction("com.ixvavel.gapp.audio.broadcast.AudioChanged");
        filter.addAction("com.ixvavel.gapp.audio.broadcast.Closed");
        registerReceiver(audioReceiver, filter);

        AppContainer.getInstance().setStarted(true);
        Crashlytics.log("Starting ArticleActivity, position=" + mCurrentPosition);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(audioReceiver);
        AppContainer.getInstance().setStarted(false);
        Crashlytics.log("Stopping ArticleActivity, position=" + mCurrentPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContainer.getInstance().setResumed(true);
        // The inherited mIsRunning flag gates loadContent and handleError, so paused activities
        // neither load pages nor show timeout dialogs.
        mIsRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContainer.getInstance().setResumed(false);
        mIsRunning = false;
    }

    @Override
    protected void onDestroy() {
        // Saves the lane before teardown so its last position survives. articleRunning is then
        // cleared so later download state callbacks stop posting to the UI.
        DataStore.getInstance().saveLane(mLaneInfo);
        super.onDestroy();
        articleRunning = false;
    }

    /**
     * Only animates when the requested state differs from bottomPanelShown, so repeated calls
     * don't replay the slide.
     */
    private void showBottomPanel(boolean shown) {
        if (bottomPanelShown != shown) {
            bottomPanelShown = shown;
            if (shown)
                CommonUtils.slideIn(bottomPanel);
            else
                CommonUtils.slideOut(bottomPanel);
        }
    }

    private void setTitle(String title) {
    	if (title == null)
    		title = "";
        getActionBarToolbar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuIds.article, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after every invalidateOptionsMenu. The bookmark icon is reset to empty, then filled if
     * any stored bookmark for this lane equals one built from the current section file and
     * currentElementId. The subscribe item is hidden once the lane's access level is above 0.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.log(TAG, "prepare option menu");
        MenuItem bookmarkItem = menu.findItem(AppResources.IdRes.action_bookmark);
        // Indexes by mCurrentPosition, so this assumes initialize has already set it to a valid
        // section.
        Section section = mLaneIndex.sections.get(mCurrentPosition);

        bookmarkItem.setIcon(AppResources.DrawableIds.ic_bookmark_empty);

        if (bookmarkMap != null && bookmarkMap.containsKey(mLaneInfo.isbn)) {
            List<Bookmark> bookmarks = bookmarkMap.get(mLaneInfo.isbn);

            if (bookmarks != null) {
                for (Bookmark b : bookmarks) {
                    if (b.equals(
                            new Bookmark(mLaneInfo.isbn, section.fileName, currentElementId))) {
                        bookmarkItem.setIcon(AppResources.DrawableIds.ic_bookmark_filled);
                    }
                }
            }
        }

        MenuItem freeSubscription = menu.findItem(AppResources.IdRes.action_subscribe);
        if (mLaneInfo.getAccessLevel() > 0) {
            freeSubscription.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == AppResources.IdRes.action_share) {
            doSharing();
        } else if (item.getItemId() == AppResources.IdRes.action_subscribe) {
            onBuySubscribeClicked();
        } else if (item.getItemId() == AppResources.IdRes.action_reading_settings) {
            mSettingView.setOffset(getSupportActionBar().getHeight());
            mSettingView.toggle();
        } else if (item.getItemId() == AppResources.IdRes.action_bookmark) {
            Section section = mLaneIndex.sections.get(mCurrentPosition);
            Bookmark bookmark = new Bookmark(mLaneInfo.isbn, section.fileName, currentElementId);
            bookmark.setText(currentElementText);

            bookmark.setText(currentElementText);
            bookmarkMap = BookmarkStore.toggleBookmark(bookmarkMap, bookmark, getUserBookmarkPath());

            invalidateOptionsMenu();
        } else if (item.getItemId() == AppResources.IdRes.action_bookmarks && mLaneInfo != null && mLaneIndex != null) {
            Analytics.trackScreen("Bookmark Screen");
            Intent detail = new Intent(ArticleActivity.this, getBookmarkActivity());
            detail.putExtra("LaneInfo", mLaneInfo);
            detail.putExtra("LaneIndex", mLaneIndex);
            // REQUEST_CODE_111 pairs with onActivityResult, which moves the pager to the bookmark
            // the user picked.
            startActivityForResult(detail, AppConstants.REQUEST_CODE_111);
            overridePendingTransition(AppResources.AnimIds.open_enter, AppResources.AnimIds.open_exit);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Queues the current lane, section file and element id for syncing before the activity
        // finishes. Both the toolbar back arrow and the home menu item come through here.
        SaveRecentPositionAction action = new SaveRecentPositionAction();
        action.setIsbn(mLaneInfo.isbn);
        action.setSection(mLaneIndex.sections.get(mCurrentPosition).fileName);
        action.setPosition(currentElementId);
        ActionSyncer.enqueue(Arrays.asList((SyncAction) action));

        finish();
        overridePendingTransition(AppResources.AnimIds.close_enter, AppResources.AnimIds.close_exit);
    }

    @TargetApi(11)
    private void setupSystemVisibilityChangeListener() {
        // The listener is only installed on API 19 and up, matching hideNavigationBar. Whenever
        // the system brings the navigation bar back while the action bar is hidden, it is hidden
        // again.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().
                    setOnSystemUiVisibilityChangeListener(
                            new View.OnSystemUiVisibilityChangeListener() {
                                @Override
                                public void onSystemUiVisibilityChange(int visibility) {
                                    if (!getSupportActionBar().isShowing())
                                        hideNavigationBar();
                                }
                            });
        }
    }
    
    @TargetApi(11)
    private void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            // Immersive mode with a hidden navigation bar; the bar comes back on a user swipe, and
            // the listener above hides it again.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @TargetApi(11)
    private void showNavigationBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            // Replaces the flags with fullscreen only, which clears the navigation-bar hiding
            // while keeping the status bar hidden.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void openImage(String url) {
        Intent intent = new Intent(this, getImageViewActivity());
        intent.putExtra("url", url);
        startActivity(intent);
    }
    
    private void onBuySubscribeClicked() {
    }

    private void doSharing() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        Section section = mLaneIndex.sections.get(mCurrentPosition);
        // The shared link is the lane's baseUrl joined directly to the section file name, with no
        // separator added.
        String path = mLaneInfo.baseUrl + section.fileName;
        intent.putExtra(Intent.EXTRA_SUBJECT, mLaneInfo.title);
        intent.putExtra(Intent.EXTRA_TEXT, section.title + "\n" + path);

        // Opens the chooser only if some app can handle a plain-text send, because startActivity
        // would throw when none can.
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(Intent.createChooser(intent, "Share via"));
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
        	if (requestCode == AppConstants.REQUEST_CODE_100) {
        		
        	} else if (requestCode == AppConstants.REQUEST_CODE_107) {
        		
        	} else if (requestCode == AppConstants.REQUEST_CODE_111) {
                // Result from the bookmarks screen. The page switch is delayed 500 ms, and
                // bookmarkElementId is set as well as scrolling now. If the page is not attached
                // yet, handleOnWebPageFinished still scrolls to the element once the page loads.
                final Bookmark bookmark = (Bookmark) data.getExtras().get("bookmark");
                final int sectionPosition = findSectionPosition(bookmark.getSectionName());
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(sectionPosition, true);
                        mCurrentPosition = sectionPosition;
                        bookmarkElementId = bookmark.getElementId();
                        currentElementId = bookmarkElementId;
                        ArticleWebView webView = findWebViewAtPosition(sectionPosition);
                        if (webView != null)
                            webView.scrollToElementId(bookmarkElementId);
                    }
                }, 500);
        	}
        }
    }

    /**
     * Linear search by file name; returns the first matching index, or -1 when no section has that
     * file name.
     */
    private int findSectionPosition(String fileName) {
        int position = -1;
        for (int i = 0; i < mLaneIndex.sections.size(); i++) {
            if (mLaneIndex.sections.get(i).fileName.equals(fileName)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Page views are found by their Integer tag equal to the page position. setupWebView tags the
     * web view itself, and findViewById also matches the view it is called on, so a web page
     * lookup returns the web view. A photo page tag returns its container, which holds no web
     * view, so the result there is null.
     */
    private ArticleWebView findWebViewAtPosition(int position) {
        View itemView = mViewPager.findViewWithTag(position);

        if (itemView != null) {
            return (ArticleWebView) itemView.findViewById(AppResources.IdRes.article_web_view);
        }

        return null;
    }

    private int currentElementId = 0;

    private void loadContent(final ArticleWebView webView, final int position) {
        if (!mIsRunning) return;

        Section section = mLaneIndex.sections.get(position);
        String path = mLaneInfo.localDir + "/" + section.fileName;
        
        if (FileUtils2.hasHtmlFile(path)) {
            Logger.log(TAG, "Content local path found: " + path);
            String key = XorCipher.deviceKey(mLaneInfo.isbn);
            mDataController.decryptFileOnExecutor(path, key, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        webView.loadDataWithBaseURL(
                                "file://" + mLaneInfo.localDir + "/",
                                response, "text/html", "utf-8", null);
                        webView.setPageHtml(response);
                    }
                }
            });
        } else {
            // The file is not there yet, so this checks again every 500 ms. The chain ends once
            // the file shows up, or when a retry finds mIsRunning false.
            Logger.log(TAG, "Content local path not found");

            // Retrying
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadContent(webView, position);
                }
            }, 500);

        }
    }

    private void handleError(VolleyError error) {
        // Compares exact classes, so only a plain TimeoutError shows the dialog; other Volley
        // errors and subclasses are ignored.
        if (error != null && mIsRunning && error.getClass().equals(com.android.volley.TimeoutError.class)) {
            DialogFactory.showAlert(this, getString(AppResources.StringIds.error_title), getString(AppResources.StringIds.error_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    private void handleOnLoadResource(String url, int position) {
        Logger.log(TAG, "handle on load resource at position " + position);
        // Keeps each remote resource URL once per page. Local file loads are skipped, and
        // duplicates are found by a linear contains check.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (!mResourceUrls[position].contains(url))
                mResourceUrls[position].add(url);
        }
    }

    /**
     * Runs when a page finishes loading. It reports the section as opened, performs a pending
     * bookmark scroll on the current page only, clears the page's loading flag and hides the bar.
     * For remote pages, public sections or URLs with ".html.private?" past their first character
     * also pass the collected resource URLs to a ResourceDownloader on a new executor.
     */
    private void handleOnWebPageFinished(WebView view, String url, int position) {
        Logger.log(TAG, "handle on web page finished at position " + position);
    	if (mLaneInfo != null)
    		onSectionOpened(mLaneInfo.title, position);
        // The pending bookmark is used once: after scrolling, -1 stops later page loads from
        // jumping back to it.
        if (bookmarkElementId > -1 && position == mCurrentPosition) {
            ((ArticleWebView) view).scrollToElementId(bookmarkElementId);
            bookmarkElementId = -1;
        }

        mLoadingStatus[position] = 0;
        // Brings the inherited mActionBarShown flag in line with the bar's real state, so
        // toggleActionBar does the right thing after hideActionBar.
        if (getSupportActionBar().isShowing() != mActionBarShown)
        	mActionBarShown = getSupportActionBar().isShowing();
        hideActionBar();
        if ((url.startsWith("http://") || url.startsWith("https://"))
                && (!mLaneIndex.sections.get(position).isPrivate() || url.indexOf(".html.private?") > 0)) {
            BackgroundExecutor backgroundExecutor = new BackgroundExecutor(1, 1, 1L, TimeUnit.SECONDS);
            backgroundExecutor.submit(new ResourceDownloader(this, mLaneInfo, url, mResourceUrls[position]));
        }
    }

    /**
     * Only the current page drives the header. Below 90 percent the bar and spinner are shown; at
     * 90 or above both are hidden. For example, a background page at 50 percent changes nothing.
     */
    private void handleProgressChanged(WebView view, int newProgress, int position) {
        if (position == mCurrentPosition) {
            if (newProgress < 90) {
                if (!getSupportActionBar().isShowing()) {
                    showActionBar();
                }
                if (!mPullToRefreshLayout.isRefreshing()) {
                    mPullToRefreshLayout.setRefreshing(true);
                }
            } else {
                mPullToRefreshLayout.setRefreshing(false);
                hideActionBar();
            }
        }
    }

    /**
     * Returns null unless the tagged page is a RelativeLayout holding an ImageViewTouch with the
     * photo view id.
     */
    private ImageViewTouch findImageViewAtPosition(int position) {
        View itemView = mViewPager.findViewWithTag(position);

        if (itemView == null) return null;
        if (!(itemView instanceof RelativeLayout)) return null;

        View content = itemView.findViewById(AppResources.IdRes.photo_view);
        if (content == null || !(content instanceof ImageViewTouch)) return null;

        return (ImageViewTouch) content;
    }

    /**
     * Decodes at up to twice the screen width and the full screen height; a 1080x1920 screen gives
     * an override of 2160x1920. The extra width leaves room for the 2x zoom that createPhotoView
     * applies to wide images. The disk cache is off, so decoded files are not cached by Glide.
     */
    private void loadHeroPhoto(final ImageViewTouch imageView, int position) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels * 2;

        Section section = mLaneIndex.sections.get(position);
        Logger.log(TAG, "Loading hero photo: " + section.fileName);
        // Private photos on a lane with access level 0 are not loaded at all, and the view stays
        // empty.
        if (mLaneInfo.getAccessLevel() == 0 && section.isPrivate()) {
            // Cancel loading private image when accessLevel == 0
        } else {
            String path = mLaneInfo.localDir + "/" + section.imageFileName;
            if (FileUtils2.hasImageFile(path)) {
                Logger.log(TAG, "Hero local path found: " + path);
                // Clears the loading flag as soon as the file exists, before Glide has finished.
                mLoadingStatus[position] = 0;
                if (section.isPrivate()) {
                    // Private images are decrypted by XorDecryptTransform with a key from
                    // encodeValue, not the deviceKey used for HTML in loadContent.
                    String key = XorCipher.encodeValue(mLaneInfo.isbn);
                    Logger.log(TAG, "XO decrypt key obtained");
                    com.bumptech.glide.Glide.with(getApplicationContext())
                            .using(new XorDecryptTransform(key))
                            .load(path)
                            .override(screenWidth, screenHeight)
                            .fitCenter()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .into(imageView);
                } else {
                    com.bumptech.glide.Glide.with(getApplicationContext()).load(path).override(screenWidth, screenHeight).fitCenter()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(imageView);
                }
            }
        }
    }

    /**
     * Starts the current photo section's media when its info panel opens. It exits early if the
     * section has no media name, is private on an access level of 0, or is already the playing
     * audio. Private media files carry an extra ".private" suffix on disk.
     */
    private void onShowInfoContainer(View container) {
        Section section = mLaneIndex.sections.get(mCurrentPosition);
        if (section.mediaFileName == null || section.mediaFileName.trim().length() == 0) return;
        if (section.isPrivate() && mLaneInfo.getAccessLevel() == 0) return;
        if (currentPlayingAudio != null && currentPlayingAudio.getSectionName().equals(section.fileName)) return;

        final int position = mCurrentPosition;

        String path;
        if (section.isPrivate()) {
            path = mLaneInfo.localDir + "/" + section.mediaFileName + ".private";
        } else {
            path = mLaneInfo.localDir + "/" + section.mediaFileName;
        }

        // The file is neither on disk nor in flight, so the status line starts at 0% and the
        // download begins.
        if (!(new File(path).isFile()) &&
                !MediaDownloadTask.activeDownloads.containsKey(path)) {
            TextView playerStatus = (TextView) container.findViewById(AppResources.IdRes.player_status);
            playerStatus.setVisibility(View.VISIBLE);
            if (CommonUtils.isVideoFile(path)) {
                playerStatus.setText(getString(AppResources.StringIds.downloading_video) + " 0%");
            } else {
                playerStatus.setText(getString(AppResources.StringIds.downloading_audio) + " 0%");
            }

            // the real downloading goes here
            downloadMedia(position, path);

        } else if (new File(path).isFile() &&
                !MediaDownloadTask.activeDownloads.containsKey(path) &&
                mPlayerSectionIndex != mCurrentPosition) {
            if (CommonUtils.isVideoFile(path)) {
                final String videoPath = path;
                // Posted to mHandler rather than called directly, so the video activity starts
                // after the current tap handling finishes.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playVideo(position, videoPath);
                    }
                });
            } else {
                playAudio(position, path, section.title);
            }
        }
    }
    
    private void downloadMedia(final int position, final String path) {
        final Section section = mLaneIndex.sections.get(position);
        // The task's result and progress arrive through these overrides. The path is removed from
        // activeDownloads before the result is checked, so a failed download can be retried on the
        // next tap.
        MediaDownloadTask task = new MediaDownloadTask(this, mLaneInfo, section) {
            @Override
            public void onPostExecute(Object result) {
                handleResult((Integer) result);
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                handleProgress((Integer[]) values);
            }

            protected void handleProgress(Integer... values) {
                handleMediaDownloadProgress(position, values[0]);
            }

            public void handleResult(Integer result) {
                activeDownloads.remove(path);
                // A positive result counts as success; zero or negative stops quietly, since any
                // limit or restriction is reported through the error listener.
                if (result > 0) {
                    handleMediaDownloadCompleted(position, path, section.title);
                }
            }
        };
        
        task.setErrorListener(new MediaDownloadTask.ErrorListener() {
            @Override
            public void onLimitReached() {
                DialogFactory.showReachLimitDialog(ArticleActivity.this);
            }

            @Override
            public void onRestricted() {
                DialogFactory.showRestrictedDialog(ArticleActivity.this);
            }
        });
        
        // Registered before execute, so a second tap during the download finds the path in flight
        // and does not start another task.
        MediaDownloadTask.activeDownloads.put(path,  task);
        task.execute();

    }

    private void handleMediaDownloadProgress(int position, int progress) {
        Logger.log(TAG, "handle media download progress at position " + position + ": " + progress);
        // Updates only if the page is still attached. Pages dropped by the pager are skipped, and
        // the next progress event finds the rebuilt page.
        View container = mViewPager.findViewWithTag(position);
        if (container != null) {
            Section section = mLaneIndex.sections.get(position);
            TextView playerStatus = (TextView) container.findViewById(AppResources.IdRes.player_status);
            if (playerStatus != null) {
                if (playerStatus.getVisibility() != View.VISIBLE) {
                    playerStatus.setVisibility(View.VISIBLE);
                }
                // Progress text reads, for example, "<downloading audio label> 42%". Video versus
                // audio is chosen from the section's media file name.
                if (CommonUtils.isVideoFile(section.mediaFileName)) {
                    playerStatus.setText(getString(AppResources.StringIds.downloading_video) + " " + progress + "%");
                } else {
                    playerStatus.setText(getString(AppResources.StringIds.downloading_audio) + " " + progress + "%");
                }
            }
        }
    }

    /**
     * Runs only when the page is still attached. In that case the status line is hidden and
     * playback starts: video in its own activity, audio after the inline player layout is
     * revealed.
     */
    private void handleMediaDownloadCompleted(int position, String path, String title) {
        View container = mViewPager.findViewWithTag(position);

        if (container != null) {
            TextView playerStatus = (TextView) container.findViewById(AppResources.IdRes.player_status);
            if (playerStatus != null) {
                playerStatus.setVisibility(View.GONE);
            }
            if (CommonUtils.isVideoFile(path)) {
                playVideo(position, path);
            } else {
                LinearLayout audioPlayer = (LinearLayout) container.findViewById(AppResources.IdRes.audio_player_layout);
                if (audioPlayer != null) {
                    audioPlayer.setVisibility(View.VISIBLE);
                }
                playAudio(position, path, title);
            }
        }
    }

    /**
     * Builds the AudioItem that AudioService plays. Paths ending in ".private" are marked private
     * and get the isbn-derived key. The method always returns true.
     */
    private boolean playAudio(int position, String path, String title) {
        Section section = mLaneIndex.sections.get(position);
        AudioItem item = new AudioItem();
        item.setIsbn(mLaneInfo.isbn);
        item.setSectionName(section.fileName);
        item.setAutoPlay(true);
        item.setPath(path);
        item.setTitle(title);
        if (path.endsWith(".private")) {
            item.setPrivate(true);
            item.setKey(XorCipher.encodeValue(mLaneInfo.isbn));
        }

        Intent intent = new Intent(this, AudioService.class);
        intent.setAction("START");
        intent.putExtra("audio", item);
        startService(intent);

        return true;
    }

    private void playVideo(int position, String path) {
        // Recorded before launch so onShowInfoContainer and createPhotoView treat this section as
        // already played.
        mPlayerSectionIndex = position;
        Intent intent = new Intent(this, VideoViewActivity.class);
        intent.putExtra("isbn", mLaneInfo.isbn);
        intent.putExtra("path", path);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_108);
    }

    /**
     * Plays a remote video inside the web view. Without a network it only shows the network
     * dialog. Otherwise it logs the event, tears down players on both neighbouring pages, and
     * starts an AudioPlayerView on the shared player from AppContainer.
     */
    private void playVideo(WebView view, AudioSpot audioSpot) {
        if (view == null || audioSpot == null) return;
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNetworkDialog(this);
        } else {
            if (mCurrentPosition != -1 && mLaneIndex != null) {
            	String message = mLaneInfo.title + ": " + mLaneIndex.sections.get(mCurrentPosition).title + ": " + audioSpot.getUrl();
            	Analytics.trackEvent("", "PLAY_VIDEO", message);
            	
            	onVideoPlay(mLaneInfo.title, audioSpot.getUrl());
            }
            stopTwoSidePlaying();
            AudioPlayerView audioPlayerView = new AudioPlayerView(AppContainer.getInstance().getPlayer(), view, mLaneInfo.isbn, audioSpot);
            audioPlayerView.setActivity(this);
            audioPlayerView.start();
        }
    }

    /**
     * Only neighbours inside the adapter's range are visited, so page 0 has no left side and the
     * last page no right side.
     */
    private void stopTwoSidePlaying() {
        if (mViewPager != null) {
            if (mViewPager.getCurrentItem() > 0) {
                stopSidePlaying(findWebViewAtPosition(mViewPager.getCurrentItem() - 1));
            }
            if (mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount() - 1) {
                stopSidePlaying(findWebViewAtPosition(mViewPager.getCurrentItem() + 1));
            }
        }
    }
    
    /**
     * For each spot with a non-empty URL, removes its player view from the web view and shows its
     * placeholder image again, returning the page to its unplayed look.
     */
    private void stopSidePlaying(ArticleWebView webView) {
        if (webView != null) {
            AudioSpot[] audioSpots = webView.getLazyElements();
            if (audioSpots != null) {
                for (int i = 0; i < audioSpots.length; i++) {
                    if (audioSpots[i].getUrl() != null && !audioSpots[i].getUrl().equals("")) {
                        // player views use the "2222" id prefix, their placeholder images "1111"
                        AudioPlayerView audioPlayerView = (AudioPlayerView) webView.findViewById(Integer.parseInt("2222" + audioSpots[i].getId()));
                        if (audioPlayerView != null) {
                            webView.removeView(audioPlayerView);
                            ImageView imageView = (ImageView) webView.findViewById(Integer.parseInt("1111" + audioSpots[i].getId()));
                            if (imageView != null) {
                                imageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does the work only when the page really changes. It resets the current element to the
     * section top, uses the section title as element text for bookmarks, and saves the lane's last
     * position. The header is then set to suit an image page or a web page still loading or done.
     */
    private void handlePageSelected(int position) {
        Logger.log(TAG, String.format("handlePageSelected(%d)", position));
        if (position != mCurrentPosition) {
            mCurrentPosition = position;
            currentElementId = 0;
            currentElementText = mLaneIndex.sections.get(position).title;
            invalidateOptionsMenu();

            // update lane last position
            if (mLaneInfo.lastPosition != position) {
                mLaneInfo.lastPosition = position;
                DataStore.getInstance().saveLane(mLaneInfo);
            }

            Section section = mLaneIndex.sections.get(mCurrentPosition);
            if (section.isImageSection()) {
                mPullToRefreshLayout.setRefreshComplete();
                hideActionBar();
            } else {
                setTitle(section.title);

                if (mLoadingStatus[position] >= 1) {
                    if (!getSupportActionBar().isShowing()) {
                        showActionBar();
                    }
                    if (!mPullToRefreshLayout.isRefreshing()) {
                        mPullToRefreshLayout.setRefreshing(true);
                    }
                } else {
                    mPullToRefreshLayout.setRefreshComplete();
                    hideActionBar();
                }
            }

            // Called on every real page change; it builds the section URL from baseUrl and the
            // file name.
            sendArticleReadEvent();
        }
    }

    private void sendArticleReadEvent() {
        String url = mLaneInfo.baseUrl + mLaneIndex.sections.get(mCurrentPosition).fileName;
    }

    /**
     * Shared entry point for pager, web view and photo view touches. The scale detector sees each
     * event first, and the gesture detector's verdict is returned to the caller.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mTouchReceiver = v;
        Section section = mLaneIndex.sections.get(mCurrentPosition);
        mScaleGestureDetector.onTouchEvent(event);
        return mGestureDetector.onTouchEvent(event);
    }


    /**
     * Zooms the web view in fixed steps, not smoothly. A pinch counts only when the span moves by
     * 170 px or more in one event; previous 300 and current 500 differ by 200 and zoom in, while
     * 300 to 400 is ignored.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 170.0f) {
                return false;
            }
            if (detector.getPreviousSpan() < detector.getCurrentSpan()) {
                // zoom in
                if (mTouchReceiver instanceof ArticleWebView) {
                    ((ArticleWebView)mTouchReceiver).zoomIn();
                }
            } else if (detector.getPreviousSpan() > detector.getCurrentSpan()) {
                // zoom out
                if (mTouchReceiver instanceof ArticleWebView) {
                    ((ArticleWebView)mTouchReceiver).zoomOut();
                }
            }
            return true;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Photo views and paginated web views pan on their own, so the pager is told not to steal
        // the gesture; onScroll hands it back at the edges. Returns false so the detector keeps
        // tracking the gesture.
        if (mTouchReceiver != null
            && (
                mTouchReceiver instanceof ImageViewTouch
                || ((mTouchReceiver instanceof ArticleWebView) && ((ArticleWebView)mTouchReceiver).getReadingMode().equals(ArticleWebView.ReadingMode.PAGINATION))
                )
            )
        {
            mViewPager.requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A horizontal drag of more than 20 px on the pager hides the action bar and ends the
        // refresh spinner.
        if(mTouchReceiver == mViewPager){
            if (getSupportActionBar().isShowing()) {
                if (Math.abs(distanceX) > 20) {
                    mPullToRefreshLayout.setRefreshComplete();
                    hideActionBar();
                }
            }
        } else if (mTouchReceiver instanceof ArticleWebView) {
            // At a horizontal edge the web view lets the pager take over and turn the page; the
            // vertical scroll is still checked for hiding the bar.
            if (((ArticleWebView) mTouchReceiver).isAtHorizontalEdge(distanceX, distanceY)) {
                mViewPager.requestDisallowInterceptTouchEvent(false);
            }
            handleWebViewScroll(e1, e2, distanceX, distanceY);
        } else if (mTouchReceiver instanceof ImageViewTouch) {
            ImageViewTouch photoView = (ImageViewTouch) mTouchReceiver;
            // canScroll gets the negated distance. When the image can't pan further that way, the
            // pager may intercept and swipe to the next page.
            if ( ! photoView.canScroll((-(int)distanceX))) {
                mViewPager.requestDisallowInterceptTouchEvent(false);
            }
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * The web view decides whether it consumes the fling. Separately, a downward fling faster than
     * 3000 px/s always brings the action bar back.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean webHandle = false;
        if (mTouchReceiver instanceof ArticleWebView) {
        	webHandle = ((ArticleWebView)mTouchReceiver).shouldHandleFling(e1, e2, velocityX, velocityY);
        }

        if(velocityY > 3000) {
            showActionBar();
        }

        return webHandle;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
    	boolean handled = false;
    	
    	// A double tap on an image opens it in the image activity; anywhere else on a web view it
    	// toggles the bars. Other views leave the event unhandled.
    	if (mTouchReceiver instanceof WebView) {
            WebView webView = (WebView) mTouchReceiver;
            WebView.HitTestResult hr = webView.getHitTestResult();
            if (hr != null && hr.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                openImage(hr.getExtra());
            } else {
                toggleActionBar();
            }
            handled = true;
        }
    	
        return handled;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Single taps go by view type: web views may turn pages at the edges, photo views toggle their
     * info panel, and anything else toggles the bars. Returns false in all cases.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mTouchReceiver instanceof WebView) {
            handleWebViewTap(e);
        } else if (mTouchReceiver instanceof ImageViewTouch)  {
            handlePhotoViewTap();
        } else {
            toggleActionBar();
        }

        return false;
    }

    /**
     * Only for sections that have a photo view. The microphone hint is hidden on the first tap.
     * The info panel then alternates: closing it hides the bar and shows the note view; opening it
     * hides the note, slides the panel in unless the bottom audio bar is active, starts the
     * section media and shows the bar.
     */
    private void handlePhotoViewTap() {
        Section section = mLaneIndex.sections.get(mCurrentPosition);
        if (section.hasPhotoView()) {
            ImageViewTouch photoView = (ImageViewTouch) mTouchReceiver;
            ViewGroup container = (ViewGroup) photoView.getParent();
            View microphone = container.findViewById(AppResources.IdRes.microphone);
            View noteView = container.findViewById(AppResources.IdRes.note_view);

            if (microphone != null && microphone.getVisibility() == View.VISIBLE) {
                microphone.setVisibility(View.GONE);
            }

            View infoContainer = container.findViewById(AppResources.IdRes.info_container);
            int visibility = infoContainer.getVisibility();
            if (visibility == View.VISIBLE) {
                CommonUtils.slideOut(infoContainer);
                hideActionBar();
                if (noteView != null && noteView.getVisibility() != View.VISIBLE) {
                    noteView.setVisibility(View.VISIBLE);
                }
            } else {
                if (noteView != null && noteView.getVisibility() == View.VISIBLE) {
                    noteView.setVisibility(View.GONE);
                }
                
                if (!audioPlayerEnable) {
                    CommonUtils.slideIn(infoContainer);
                }
                onShowInfoContainer(infoContainer);
                showActionBar();
            }
        }
    }

    /**
     * Taps within the edge band (80 px on tablets, 50 px otherwise) turn the page; other taps
     * toggle the bars. The direction depends on the tap's height. On a 1080x1800 view, a tap at x
     * 1050, y 700 is inside the right band (1050 > 1030) and below the top third (700 > 600), so
     * it sends DIRECTION_DOWN.
     */
    private void handleWebViewTap(MotionEvent event) {
        int arrowEdge;
        if (isTablet()) {
            arrowEdge = 80;
        } else {
            arrowEdge = 50;
        }

        ArticleWebView webView = (ArticleWebView) mTouchReceiver;
        int height = webView.getHeight();
        int width = webView.getWidth();

        int direction = 0;
        if (event.getY() > height / 3) {
            direction = DIRECTION_DOWN;
        } else {
            direction = DIRECTION_UP;
        }

        if (event.getX() > (width - arrowEdge) ||
            event.getX() < arrowEdge) {
            hideActionBar();
            webView.handleReadabilitySwipe(direction);
        } else {
            toggleActionBar();
        }
    }

    /**
     * Hides the settings panel, action bar, navigation bar and note together. The bottom panel
     * goes only when this lane's audio is active, so an unrelated player is left alone.
     */
    private void hideActionBar() {
        mSettingView.hide();
        autoShowOrHideActionBar(false);
        hideNavigationBar();
        hideNoteTextView();

        if (audioPlayerEnable) {
            showBottomPanel(false);
        }
    }

    private void showActionBar() {
        autoShowOrHideActionBar(true);
        // The settings panel is placed below the bar using its current height.
        int actionBarHeight = getSupportActionBar().getHeight();
        mSettingView.setOffset(actionBarHeight);
        showNavigationBar();

        if (audioPlayerEnable) {
            showBottomPanel(true);
        }
    }

    /**
     * Decides from the inherited mActionBarShown flag, which handleOnWebPageFinished keeps in line
     * with the bar's real visibility.
     */
    private void toggleActionBar() {
        if (mActionBarShown)
            hideActionBar();
        else
            showActionBar();
    }


    /**
     * Scrolling down more than 20 px hides the bar only if content is left below. With content
     * height 5000, view height 1800, scrollY 1000 and distanceY 30, 5000 > 2830, so the bar hides.
     * Near the end the bar stays.
     */
    private void handleWebViewScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        ArticleWebView webView = (ArticleWebView) mTouchReceiver;
        webView.checkReadabilityEnd();
        // getContentHeight is in CSS pixels, so it is multiplied by the scale to compare with
        // on-screen heights.
        int contentHeight = (int) (webView.getScale() * webView.getContentHeight());
        int scrollHeight = webView.getScrollY();

        if (getSupportActionBar().isShowing() && distanceY > 20 &&
                    contentHeight > (webView.getHeight() + scrollHeight + distanceY)) {
            mPullToRefreshLayout.setRefreshing(false);
            hideActionBar();
        }
    }

    /**
     * Events from off-screen pages are ignored. The current page's element id and text feed
     * bookmarks, the back-press sync and the bookmark icon refreshed here.
     */
    private void handleWebViewElementChanged(int position, int elementId, String elementText) {
        if (mCurrentPosition == position) {
            Section section = mLaneIndex.sections.get(position);
            currentElementId = elementId;
            currentElementText = elementText;
            invalidateOptionsMenu();
        }
    }

    /**
     * The Integer tag is how findWebViewAtPosition finds this view, and the callback carries the
     * position so events map back to the right section. Pages before the current one are set to
     * scroll to their end once loaded; the current one is marked current.
     */
    private void setupWebView(ArticleWebView webview, final int position) {
        webview.setArticle(mLaneInfo);
        webview.setLaneIndex(mLaneIndex);
        webview.setPosition(position);
        webview.setDataStore(DataStore.getInstance());
        webview.setTag(position);
        webview.setListener(new WebViewCallback(position));
        webview.clearCache(true);

        if (position == mCurrentPosition) {
            webview.setCurrent(true);
        } else if (position < mCurrentPosition) {
            webview.scrollToEndWhenLoaded();
        }
    }

    /**
     * Shows the decoded note text; hideActionBar hides it again.
     */
    private void displayNote(String notePairs) {
        mNoteTextView.setText(notePairs);
        if (mNoteTextView.getVisibility() == View.GONE) {
            mNoteTextView.setVisibility(View.VISIBLE);
        }
    }

    private void hideNoteTextView() {
        mNoteTextView.setVisibility(View.GONE);
    }

    /**
     * The call order matters: onSectionTapped gets the new index while mCurrentPosition still
     * holds the old one, then handlePageSelected moves to the new section and initializeRecent
     * stores it. Image sections with a media file report as media screens.
     */
    class PageChangeListener extends ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            onSectionTapped(position);
            handlePageSelected(position);
            initializeRecent(position, null);
            Section section = mLaneIndex.sections.get(position);
            
            if (section.isImageSection()) {
                Analytics.trackEvent(
                		"Lane",
                		"OPEN_IMAGE_SECTION",
                		mLaneInfo.title + ": " + section.title);

                if (hasCaption(section)) {
                    Analytics.trackScreen("Media Screen");
                } else {
                    Analytics.trackScreen("Image Screen");
                }
            } else {
                Analytics.trackEvent(
                		"Lane",
                		"OPEN_SECTION",
                		mLaneInfo.title + ": " + section.title);
                Analytics.trackScreen("Section Screen");
            }

            // Static field shared with ArticleWebView, so web views can tell whether they are on
            // the visible page.
            ArticleWebView.activePosition = position;
        }

        private boolean hasCaption(final Section section) {
            return section.mediaFileName != null && section.mediaFileName.trim().length() > 0;
        }
    }

    /**
     * Closed clears the player state and disables the button. Every other action expects an
     * "audio" extra, and the bar is shown only when that audio's isbn matches this lane. Started
     * enables the button, Playing updates title, time and seek bar, and Paused swaps the icon.
     */
    AudioReceiver audioReceiver =
        new AudioReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if (intentAction.equals("com.ixvavel.gapp.audio.broadcast.Closed")) {
                    showBottomPanel(false);
                    currentPlayingAudio = null;
                    audioPlayerEnable = false;
                    audioTitle.setText("");
                    audioTimer.setText("00:00");
                    audioSeek.setProgress(0);
                    playBtn.setImageResource(android.R.drawable.ic_media_play);
                    playBtn.setEnabled(false);
                } else {
                    Bundle b = intent.getExtras();
                    currentPlayingAudio = (AudioItem) b.get("audio");
                    if (currentPlayingAudio.getIsbn().equals(mLaneInfo.isbn)) {
                        audioPlayerEnable = true;
                        audioPlayerView.setVisibility(View.VISIBLE);

                    } else {
                        audioPlayerEnable = false;
                        audioPlayerView.setVisibility(View.GONE);
                    }

                    if (intentAction.equals("com.ixvavel.gapp.audio.broadcast.Started")) {
                        playBtn.setEnabled(true);
                        if (audioPlayerEnable) {
                            showBottomPanel(true);
                        }
                    } else if (intentAction.equals("com.ixvavel.gapp.audio.broadcast.Playing")) {
                        int playpos = intent.getExtras().getInt("current_position");
                        int duration = intent.getExtras().getInt("duration");

                        audioTitle.setText(currentPlayingAudio.getTitle());
                        // Minutes are not wrapped at 60: 125000 ms shows 02:05, while 3725000 ms
                        // shows 62:05.
                        audioTimer.setText(String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(playpos),
                                TimeUnit.MILLISECONDS.toSeconds(playpos) % 60));
                        audioSeek.setMax(duration);
                        audioSeek.setProgress(playpos);
                        playBtn.setImageResource(android.R.drawable.ic_media_pause);

                    } else if (intentAction.equals("com.ixvavel.gapp.audio.broadcast.Paused")) {
                        playBtn.setImageResource(android.R.drawable.ic_media_play);
                    }
                }
            }
        };

    /**
     * Binds one page position to the web view's events, so each callback reaches the activity with
     * the section it came from.
     */
    class WebViewCallback extends ArticleWebView.ArticleWebViewListener {
        private int position;

        public WebViewCallback(int position) {
            this.position = position;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            handleOnLoadResource(url, position);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            handleOnWebPageFinished(view, url, position);
        }

        @Override
        public void onCurrentElementChanged(int elementId, String elementText) {
            Logger.log(TAG, String.format("On element changed, id: %d, text: %s", elementId, elementText));
            handleWebViewElementChanged(position, elementId, elementText);
        }

        @Override
        public void onOverrideUrlLoading(WebView view, String url, AudioSpot audioSpot) {
            // Local links to another section file jump to that page. The file name is everything
            // after the last slash, and a name not in the index leaves the pager where it is.
            if (url.startsWith("file://")) {
                Analytics.trackScreen("TOC Screen");
                int ind = url.lastIndexOf("/");
                if (ind >= 0) {
                    String fileName = url.substring(ind + 1);
                    ind = mLaneIndex.indexOfSection(fileName);
                    if (ind >= 0) {
                        mViewPager.setCurrentItem(ind); // change current pane index
                    }
                }
           	} else if (url.startsWith(mLaneInfo.baseUrl)) {
                // Absolute links under the lane's baseUrl are turned into section file names by
                // cutting the prefix. Unknown names are ignored.
                String fileName = url.substring(mLaneInfo.baseUrl.length());
                int index = mLaneIndex.indexOfSection(fileName);
                if (index >= 0) {
                    mViewPager.setCurrentItem(index); // change current pane index
                }
            } else if (url.startsWith("http")) {
                // Only the text after the last dot is tested, so ".mp4?t=1" still counts as video.
                // Other remote links open in an external viewer.
                String extension = url.substring(url.lastIndexOf(".") + 1);
                if (extension != null && !extension.isEmpty() &&
                        (extension.startsWith("mp4") || extension.startsWith("m3u8"))) {
                    playVideo(view, audioSpot);
                } else {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(viewIntent);
                }
            } else if (url.startsWith("call:") && url.contains("call:doViewNote")) {
                Analytics.trackScreen("Note Screen");
                // Keeps the text between the 16-character "call:doViewNote(" prefix and the last
                // character, then URL-decodes it. "call:doViewNote(a%20b)" becomes "a b".
                String encodedNotes = url.substring("call:doViewNote(".length(), url.length() - 1);
                String decodedNotes = CommonUtils.urlDecode(encodedNotes);
                displayNote(decodedNotes);
            }

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            handleProgressChanged(view, newProgress, position);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return ArticleActivity.this.onTouch(view, motionEvent);
        }

        @Override
        public void onReadingModeChanged(ArticleWebView webView, ArticleWebView.ReadingMode readingMode, ArticleWebView.ReadingMode lastReadingMode) {
            // Switching into pagination reloads the section content after giving the view the lane
            // again.
            if (readingMode == ArticleWebView.ReadingMode.PAGINATION) {
                webView.setArticle(mLaneInfo);
                loadContent(webView, position);
            }
        }

        @Override
        public void onQuotePressed(final String quoteText) {
            String path = mLaneInfo.localDir + "/" + mLaneInfo.coverFileName;
            Intent intent = new Intent(ArticleActivity.this, getQuoteActivity());
            intent.putExtra("quote", quoteText);
            intent.putExtra("author", mLaneInfo.title);
            intent.putExtra("imageUrl", "file://" + path);
            startActivity(intent);
            ArticleActivity.this.overridePendingTransition(AppResources.AnimIds.open_enter, AppResources.AnimIds.open_exit);
        }
    }

    /**
     * Subclasses supply the storage paths, target activities, analytics hooks and private URL
     * signing that this reader uses.
     */
    protected abstract String getUserBookmarkPath();
    protected abstract String getUserRecentPath();
    protected abstract Class getBookmarkActivity();
    protected abstract Class getQuoteActivity();
    protected abstract Class getImageViewActivity();
    protected abstract void onSectionTapped(int position);
    protected abstract void onSectionOpened(String laneTitle, int position);
    protected abstract void onVideoPlay(String laneTitle, String videoUrl);
    protected abstract void getPrivateUrl(String sourceUrl, PrivateUrlCallback callback);

    /**
     * Result of signing a private URL, given to startSectionDownload's downloader.
     */
    public interface PrivateUrlCallback {
        void onSuccess(String url);
        void onError(String message);
    }

    /**
     * Builds one page per section. instantiateItem puts the page at child index 0, and
     * isViewFromObject uses identity because the page view itself is the key object.
     */
    class ArticlePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mLaneIndex.sections.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {	
            View itemView = createItemView(container, position);
            container.addView(itemView, 0);

            return itemView;
        }

        public View createItemView(ViewGroup container, int position) {
            Section section = mLaneIndex.sections.get(position);

            // Private sections on an access level of 0 always get the subscribe page, even for
            // image sections.
            if (section.isPrivate() && mLaneInfo.getAccessLevel() == 0) {
                return createPrivateContentView(section);
            } else if (section.isImageSection()) {
            	return createPhotoView(position);
            } else {
            	return createWebPageView(position);
            }
        }

        /**
         * For text sections, the web view stops being current and its section listener is removed
         * from the download task before the page is dropped. Only web page containers carry a
         * DownloadHolder tag, and the subscribe page has no web view, so both are skipped safely.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Section section = mLaneIndex.sections.get(position);
            if (!section.isImageSection()) {
                ArticleWebView webView = (ArticleWebView) ((View) object).findViewById(AppResources.IdRes.article_web_view);
                if (webView != null) {
                    webView.setCurrent(false);
                    DownloadHolder holder = (DownloadHolder) ((View) object).getTag();
                    if (holder != null && holder.downloadTask != null && holder.downloadTask.get() != null) {
                        holder.downloadTask.get().removeSectionListener(
                                holder.callback.get(), section.fileName);
                    }
                }
            }
            container.removeView((View) object);
        }

        /**
         * Installs a global downloader that signs each URL through getPrivateUrl; a signing error
         * goes to the listener and, one second later, appears on this page. It then either joins
         * an existing lane download at concurrency 1 with high priority, or starts a download of
         * just this section at concurrency 0.
         */
        private void startSectionDownload(final DownloadHolder holder, int position) {
            Logger.log(TAG, "initialize for section download");
            Section section = mLaneIndex.sections.get(position);
            LaneDownload downLoader = DownloadManager.getInstance().getLane(mLaneInfo.isbn);

            // Set downloader to set signUrl for private section
            DownloadManager.getInstance().setDownloader(new DownloadManager.Downloader() {
                @Override
                public void download(String url, final DownloadManager.DownloadListener listener) {
                    getPrivateUrl(url, new PrivateUrlCallback() {
                        @Override
                        public void onSuccess(String url) {
                            listener.onSuccess(url);
                        }

                        @Override
                        public void onError(String message) {
                            listener.onError(message);
                            DownloadHandler downloadHandler = new DownloadHandler(holder);
                            downloadHandler.setErrorMessage(message);
                            downloadHandler.obtainMessage(DownloadHandler.MSG_ERROR_DELAY).sendToTarget();
                        }
                    });
                }
            });

            if (downLoader != null) {
                DownloadManager.getInstance().setConcurrency(1);
                Logger.log(TAG, "section download manager found");
                downLoader.addSectionListener(holder.callback.get(), section.fileName);
                holder.downloadTask = new WeakReference<>(downLoader);
                DownloadManager.getInstance().activateHighPriority(mLaneInfo.isbn);
            } else {
                DownloadManager.getInstance().setConcurrency(0);
                Logger.log(TAG, "section download manager not found");
                downLoader = DownloadManager.getInstance().startSectionWithListener(
                    getApplicationContext(), mLaneInfo, section, holder.callback.get());
                holder.downloadTask = new WeakReference<>(downLoader);
            }
        }

        private View createPrivateContentView(Section section) {
            Logger.log(TAG, "Creating private content view");
            View privateContainer = getLayoutInflater().inflate(AppResources.LayoutIds.page_private_content, null);
            TextView privateTitle = (TextView) privateContainer.findViewById(AppResources.IdRes.private_title);
            privateTitle.setText(section.title);

            Button subscribeButton = (Button) privateContainer.findViewById(AppResources.IdRes.subscribe_button);
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuySubscribeClicked();
                }
            });

            return privateContainer;
        }

        /**
         * When the section HTML is on disk, it is shown and loaded straight away. Otherwise the
         * page shows its progress layout, a DownloadHolder is stored as the container tag for
         * destroyItem, and a section download starts.
         */
        private View createWebPageView(int position) {
            Section section = mLaneIndex.sections.get(position);
            View contentView = getLayoutInflater().inflate(AppResources.LayoutIds.page_article, null);
            ArticleWebView content = (ArticleWebView) contentView.findViewById(AppResources.IdRes.article_web_view);
            setupWebView(content, position);
            LinearLayout progressLayout = (LinearLayout) contentView.findViewById(AppResources.IdRes.progress_layout);
            String path = mLaneInfo.localDir + "/" + section.fileName;
            if (FileUtils2.hasHtmlFile(path)) {
                content.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                loadContent(content, position);
            } else {
                Logger.log(TAG, "Creating section downloading page:" + section.fileName);
                DownloadHolder holder = new DownloadHolder();
                contentView.setTag(holder);
                initDownloadingView(content, content, progressLayout, holder, position);
                startSectionDownload(holder, position);
            }

            return contentView;
        }

        /**
         * Fills the holder with weak references to the page's views and its download listener, and
         * puts the section title and description on the progress screen. The listener's events are
         * posted to a new main-looper DownloadHandler, so the view updates run on the UI thread
         * whatever thread reports them.
         */
        private void initDownloadingView(final Object content, final ViewGroup container, final LinearLayout progressLayout, final DownloadHolder holder, final int position) {
            Logger.log(TAG, "initialize downloading view");
            String fontPath = "fonts/GuardianEgyp.ttf";
            Typeface typeface = Typeface.createFromAsset(getApplication().getAssets(), fontPath);

            holder.contentRef = new WeakReference<>(content);
            holder.container = new WeakReference<>(container);
            holder.progressLayout = new WeakReference<>(progressLayout);
            holder.progressWheel = new WeakReference<>((ProgressWheel) progressLayout.findViewById(AppResources.IdRes.progress_wheel));
            holder.titleView = new WeakReference<>((TextView) progressLayout.findViewById(AppResources.IdRes.progress_title));
            holder.titleView.get().setTypeface(typeface);
            holder.titleView.get().setText(mLaneIndex.sections.get(position).title);
            holder.messageView = new WeakReference<>((TextView) progressLayout.findViewById(AppResources.IdRes.progress_message));
            holder.messageView.get().setTypeface(typeface);
            holder.messageView.get().setText(mLaneIndex.sections.get(position).description);
            holder.position = position;
            holder.callback = new WeakReference<LaneDownload.LaneStateListener>(
                new LaneDownload.LaneStateListener() {
                    @Override
                    public void onStateChanged(int state) {
                        Logger.log(ArticleActivity.TAG, "handing download state change: " + state + "-" + articleRunning);
                        // State events are dropped once the activity is destroyed. Progress and
                        // limit events are not checked against this flag.
                        if (articleRunning) {
                            new DownloadHandler(holder).obtainMessage(DownloadHandler.MSG_STATE, state).sendToTarget();
                        }
                    }

                    @Override
                    public void onProgressChanged(float progress) {
                        new DownloadHandler(holder).obtainMessage(DownloadHandler.MSG_PROGRESS, progress).sendToTarget();
                    }

                    @Override
                    public void onResumed() {
                        Logger.log(ArticleActivity.TAG, "on read permission not allowed exception");
                        DialogFactory.showRestrictedDialog(ArticleActivity.this);
                    }

                    @Override
                    public void onPaused() {
                        Logger.log(ArticleActivity.TAG, "on reach limited membership items exception");
                        new DownloadHandler(holder).obtainMessage(DownloadHandler.MSG_MEMBERSHIP_LIMIT).sendToTarget();
                    }
                });
        }

        /**
         * Builds a photo page tagged with its position. The photo is loaded when it is on disk;
         * otherwise a download screen is shown. Title, caption and microphone hint are hidden when
         * the section has no text or media for them, and the microphone is also hidden when this
         * section already went to the video player.
         */
        private View createPhotoView(final int position) {
            Logger.log(TAG, "creating photo view page");

            Section section = mLaneIndex.sections.get(position);
            View photoContainer = getLayoutInflater().inflate(AppResources.LayoutIds.page_photo, null);
            photoContainer.setTag(position);
            final ViewGroup webProgressContainer = (ViewGroup) photoContainer.findViewById(AppResources.IdRes.content_container);
            final LinearLayout progressLayout = (LinearLayout) photoContainer.findViewById(AppResources.IdRes.progress_layout);
            final GImageViewTouch imageView = (GImageViewTouch) photoContainer.findViewById(AppResources.IdRes.photo_view);
            imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            imageView.setOnLayoutChangeListener(new ImageViewTouchBase.OnLayoutChangeListener() {
                @Override
                public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
                    // Runs after layout. Nothing happens when the bitmap already fills the height
                    // within 1 px. Otherwise, images wider than 1.3:1 are zoomed 2x, and the image
                    // is scrolled right by offset. For a 1000 px high view and a 1600x800 bitmap,
                    // the ratio is 2, so it zooms, and offset = (1000/800 - 1) * 1600 / 2 = 200.
                    RectF bitmapRect = imageView.getBitmapRect();
                    if (bitmapRect != null) {
                        int height = bottom - top;
                        float bitmapHeight = bitmapRect.bottom - bitmapRect.top;
                        float bitmapWidth = bitmapRect.right - bitmapRect.left;
                        boolean wide = bitmapWidth / bitmapHeight > 1.3f;
                        if (Math.abs(height - bitmapHeight) <= 1.0f) return;

                        final float offset = ((height / bitmapHeight) - 1) * bitmapWidth / 2;
                        if (wide) {
                            imageView.zoomTo(2, 1);
                        }
                        // The scroll is posted so it runs after the zoom and current layout pass
                        // finish.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.scrollBy(offset, 0);
                            }
                        });
                    }
                }
            });
            imageView.setOnTouchListener(ArticleActivity.this);

            TextView title = (TextView) photoContainer.findViewById(AppResources.IdRes.photo_title);
            if (section.title != null && section.title.trim().length() > 0) {
                title.setText(section.title);
            } else {
                title.setVisibility(View.GONE);
            }

            TextView caption = (TextView) photoContainer.findViewById(AppResources.IdRes.photo_caption);
            if (section.description != null && section.description.trim().length() > 0) {
                caption.setText(section.description);
            } else {
                caption.setVisibility(View.GONE);
            }

            ImageView microphone = (ImageView) photoContainer.findViewById(AppResources.IdRes.microphone);
            CommonUtils.setImageAlphaCompat(microphone, 200);
            if (section.mediaFileName == null || section.mediaFileName.trim().length() == 0 ||
                mPlayerSectionIndex == position) {
            	microphone.setVisibility(View.GONE);
            }
            String path = mLaneInfo.localDir + "/" + section.imageFileName;
            
            if (FileUtils2.hasImageFile(path)) {
                Logger.log(TAG, "Loading photo from local: " + path);
                loadHeroPhoto(imageView, position);
                webProgressContainer.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            } else {
                Logger.log(TAG, "Creating section downloading page: " + section.imageFileName);
                DownloadHolder holder = new DownloadHolder();
                initDownloadingView(imageView, webProgressContainer, progressLayout, holder, position);
                startSectionDownload(holder, position);
            }

            return photoContainer;
        }

        /**
         * Weak references let the pager discard a page while its download is still reporting. Each
         * handler step checks get() or instanceof before using a view.
         */
        class DownloadHolder {
            public WeakReference<LaneDownload.LaneStateListener> callback;
            public WeakReference<Object> contentRef;
            public WeakReference<ViewGroup> container;
            public WeakReference<LinearLayout> progressLayout;
            public WeakReference<TextView> titleView;
            public WeakReference<TextView> messageView;
            public WeakReference<ProgressWheel> progressWheel;
            public WeakReference<TextView> statusView;
            public WeakReference<LaneDownload> downloadTask;
            public int position;
        }
    }

    /**
     * Shared by every DownloadHandler, so the membership-limit dialog appears at most once per
     * activity instance.
     */
    boolean membershipRestrictionShowed = false;
    /**
     * Runs download events on the main looper for a single page's holder. Error messages wait one
     * second before the error screen appears.
     */
    class DownloadHandler extends Handler {
        public static final int MSG_ERROR_DELAY = 0;
        public static final int MSG_STATE = 1;
        public static final int MSG_PROGRESS = 2;
        public static final int MSG_MEMBERSHIP_LIMIT = -1;
        private ArticlePagerAdapter.DownloadHolder holder;
        private String errorMessage = "Something went wrong when trying to sign private url";

        public DownloadHandler(ArticlePagerAdapter.DownloadHolder holder) {
            super(Looper.getMainLooper());
            this.holder = holder;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ERROR_DELAY:
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDownloadError(errorMessage);
                        }
                    }, 1 * 1000);
                    break;
                case MSG_STATE:
                    handleDownloadState((Integer) msg.obj);
                    break;
                case MSG_PROGRESS:
                    updateProgress((Float) msg.obj);
                    break;
                case MSG_MEMBERSHIP_LIMIT:
                    if (!membershipRestrictionShowed) {
                        membershipRestrictionShowed = true;
                        DialogFactory.showReachLimitDialog(ArticleActivity.this);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        private void updateProgress(Float progress) {
            if (holder != null && holder.progressWheel != null && holder.progressWheel.get() != null) {
                final float fullCircle = 360f;
                final float total = 100f;
                // Converts percent to degrees for the wheel: 25 percent gives 25 * 360 / 100 = 90
                // and the label "25%".
                holder.progressWheel.get().setProgress((int) (progress * fullCircle / total));
                holder.progressWheel.get().setLabel(progress.intValue() + "%");
            }
        }
        
        /**
         * Only STATE_COMPLETE is acted on. The page's content is loaded and the progress layout is
         * swapped for it, as long as its view has not been collected; a collected view fails
         * instanceof and nothing happens.
         */
        private void handleDownloadState(Integer state) {
            if (state.equals(LaneDownload.STATE_COMPLETE)) {
                Logger.log(TAG, "Content download completed");
                if (holder.contentRef.get() instanceof WebView) {
                    ArticleWebView content = (ArticleWebView) holder.contentRef.get();
                    if (content != null) {
                        loadContent(content, holder.position);
                        holder.container.get().setVisibility(View.VISIBLE);
                        holder.progressLayout.get().setVisibility(View.GONE);
                    }
                } else if (holder.contentRef.get() instanceof ImageViewTouch) {
                    ImageViewTouch content = (ImageViewTouch) holder.contentRef.get();
                    if (content != null) {
                        loadHeroPhoto(content, holder.position);
                        holder.container.get().setVisibility(View.VISIBLE);
                        holder.progressLayout.get().setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Puts the progress screen back with an error title, the message and a wheel reset to 0%.
         * The image branch also tries loadHeroPhoto before hiding the image container.
         */
        private void showDownloadError(String message) {
            if (holder.contentRef.get() instanceof WebView) {
                ArticleWebView content = (ArticleWebView) holder.contentRef.get();
                if (content != null) {
                    holder.container.get().setVisibility(View.GONE);
                    holder.progressLayout.get().setVisibility(View.VISIBLE);
                    holder.titleView.get().setText("Error signing url");
                    holder.messageView.get().setText(message);
                    holder.progressWheel.get().setLabel("0%");
                    holder.progressWheel.get().setProgress(0);
                }

            } else if (holder.contentRef.get() instanceof ImageViewTouch) {
                ImageViewTouch content = (ImageViewTouch) holder.contentRef.get();
                if (content != null) {
                    loadHeroPhoto(content, holder.position);
                    holder.container.get().setVisibility(View.GONE);
                    holder.progressLayout.get().setVisibility(View.VISIBLE);
                    holder.titleView.get().setText("Error signing url");
                    holder.messageView.get().setText(message);
                    holder.progressWheel.get().setLabel("0%");
                    holder.progressWheel.get().setProgress(0);
                }
            }
        }

    }

    /**
     * True for large and extra-large screen layouts, decided by the size bits of screenLayout;
     * handleWebViewTap uses it to widen the page-turn edge to 80 px.
     */
    public boolean isTablet() {
        return (getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

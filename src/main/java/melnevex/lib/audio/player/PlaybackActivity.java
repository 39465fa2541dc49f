/*
 * Runs the audiobook player screen on top of a bound, started MusicService. onCreate sets the
 * layout and, on phones, locks portrait. onResume waits for storage permission, and
 * initAfterPermission then binds views and connects to the service. When the service connects,
 * serviceConnection registers listeners and callbacks, and serviceCallback wires the buttons and
 * starts progressRunnable, which polls position and buffering about once a second through
 * uiHandler. The fields musicService and playerViews are shared by every listener; playerViews
 * mirrors the controls inside the chapter list dialog while it is open. In read-online mode a
 * borrow is renewed every four minutes while the window is attached, and returned when the user
 * leaves.
 */
package melnevex.lib.audio.player;

import readonline.api.BorrowExtendResponse;
import readonline.api.ReadOnlineService;
import melnevex.lib.ookbeeme.callbacks.ResultCallback;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import static melnevex.lib.audio.player.ListeningTracker.getInstanceOrNull;

import AppLog.Logger;
import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.analytic.ObMeFragmentActivity;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.request.ProductData;
import melnevex.lib.ookbeeme.service.request.ProductResponse;
import melnevex.lib.runtime.permission.PermissionResult;
import melnevex.lib.runtime.permission.RuntimePermissionHelper;
import melnevex.lib.share.ShareHelper;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.touch.AnalyticListener;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.model.ObAudioBookmark;
import melnevex.lib.v3.audio.model.ObAudioLastseen;
import melnevex.lib.v3.audio.player.download.AudioDownload;
import melnevex.lib.v3.audio.util.CallReceiver;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.storage.AppSettings;
import melnevex.lib.v3.storage.StorageUtils;
import melnevex.lib.v3.ui.custom.action.ActionDialog;
import melnevex.lib.v3.ui.custom.action.ActionItem;
import k.library.LibraryPostResponse;

/**
 * Also listens for system settings changes through volumeObserver, and onContentChanged re-reads
 * the music stream volume. Permission results and next or previous events reach this screen as
 * AnalyticEvent objects in update().
 */
public class PlaybackActivity extends ObMeFragmentActivity implements ContentChangeObserver.ChangeListener {

    /**
     * Built in the constructor rather than inline because its body re-posts the same field to keep
     * renewing the borrow.
     */
    final Runnable userLibraryRunnable;
    /**
     * Carries only userLibraryRunnable; progress polling uses uiHandler, so removing one runnable
     * does not cancel the other.
     */
    Handler handler;
    public static final boolean DEBUG = false;
    public static final int REQUEST_CODE = 101;
    /**
     * Compared with Arrays.equals in update() to tell a phone-permission answer from a storage
     * one, because both use the same request code.
     */
    private static final String[] PHONE_PERMISSIONS = {android.Manifest.permission.READ_PHONE_STATE};
    /**
     * Boolean intent extra read in onCreate; when it is absent, readOnline stays false and the
     * borrow renewal and return paths are skipped.
     */
    public static final String READ_ONLINE_KEY = "tk_readonline";
    private final String noNetworkMessage = "No network connection ";
    private final String chapterNotDownloadedMessage = "Chapter is not downloaded";
    // states
    private boolean readOnline;
    /**
     * True when no service instance existed or the running one held another audiobook.
     * onServiceConnected uses it to decide whether the ready callbacks wait for preparation or run
     * at once.
     */
    private boolean newSession = true;
    /**
     * Set when back is pressed before the service has connected, so that a connection arriving
     * later stops the service instead of wiring up the screen.
     */
    private boolean stopRequested = false;
    /**
     * Filled by userLibraryRunnable from the library entry's getThumbnailUrl value. While it is
     * null, read-online back presses skip returnBorrow and go through handleBackPressed.
     */
    private String libraryId;
    private SleepTimerDialog sleepTimerDialog;
    // service
    private MusicService musicService;
    /**
     * Started in onStart and told to stop in onStop; the product, borrow extend and borrow return
     * requests all run through it.
     */
    private CallbackSpiceManager spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * bufferedPosition is refreshed from getCurrentDuration and also feeds getSeekLimit.
     * previousChapterIndex is -1 when no chapter download is in progress. seekValue holds the last
     * value the seek bar reported.
     */
    private int bufferedPosition = 0, previousChapterIndex = -1, seekValue;
    /**
     * currentSpeed is only shown in the label, as "Speed 1x" by default.
     */
    private String coverUrl, authorName, currentSpeed = "1x";
    private Context context;
    /**
     * Raised by the play/pause button and lowered again when stateListener reports a play.
     */
    private boolean playPauseRequested = false;
    private boolean pendingStart = true;
    private ImageLoader imageLoader;
    private TimeFormatter timeFormatter;
    private AudioManager audioManager;

    // views
    private ImageView backgroundView, shareButton, volumeButton, repeatButton, coverView, playPauseButton, nextButton, prevButton, rewindButton, forwardButton,
            backButton;
    private View overlayView;
    /**
     * Handed to ChapterListDialog, which reports taps, deletes and download requests on list rows
     * through it.
     */
    ChapterSelectListener chapterSelectListener = new ChapterSelectListener() {
        @Override
        public void onChapterSelected(final int index) {
            // A tap on the chapter whose download is still running is ignored. onChapterProgress
            // records that row in previousChapterIndex until its progress reaches 100. Example:
            // chapter 3 at 40% sets the field to 3, so a tap on row 3 does nothing.
            if (musicService != null
                    && index != previousChapterIndex) {
                // Stores the current position before switching, so the chapter being left can be
                // resumed later.
                musicService.saveLastSeen();
                if (!musicService.isShowLoading()) {
                    setControlsVisible(true);
                    // When no chapter is loading, the loading view is shown first, and 1800 ms
                    // later the bars are cleared, autoplay is set, the chapter is selected and
                    // polling is restarted.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetProgress();
                            musicService.setAutoPlay(true);
                            musicService.selectChapter(index);
                            uiHandler.post(progressRunnable);
                        }
                    }, 1800);
                }
            }
        }

        @Override
        public void onChapterDelete(final int i) {
            if (musicService != null) {
                // The file is kept only when it belongs to the chapter that is selected and
                // playing; any other chapter, or the current one while paused, has its file
                // deleted.
                if (musicService.getChapterIndex() != i
                        || !musicService.isMediaPlaying()) {
                    final AudioDownload player = musicService.getChapterPlayers().get(i);
                    File file = player.getFile();
                    if (file.exists()) {
                        file.delete();
                    }
                }
                // List row refresh and download state updates happen only while the dialog is on
                // screen. After a delete, the downloading flag is cleared, and
                // checkDownloadProgress runs when there is no current chapter.
                if (chapterListDialog != null) {
                    if (chapterListDialog.isShowing()) {
                        if (playerViews != null) {
                            playerViews.adapter.notifyItemChanged(i);
                        }
                        musicService.setDownloading(false);
                        if (!musicService.hasCurrentChapter()) {
                            musicService.checkDownloadProgress();
                        }
                    }
                }
            }
        }

        @Override
        public void onChapterDownload(int i) {
            if (musicService != null) {
                // Starts the download in the service and redraws the whole list so the row shows
                // its new state.
                musicService.downloadChapter(i);
                if (playerViews != null) {
                    playerViews.adapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Added to the service with addObserver when it connects and removed in onDestroy. Only the
     * callbacks with bodies act; the empty ones leave the screen unchanged.
     */
    PlayerEventListener playerEventListener = new PlayerEventListener() {

        @Override
        public void onStateChanged(MusicService.PlayerState state) {
        }

        @Override
        public void onProgressUpdated() {
        }

        @Override
        public void onPrevious() {
        }

        @Override
        public void onChapterChanged(int percent, int chapterIndex) {
        }

        @Override
        public void onNext() {
        }

        @Override
        public void onBufferingStarted() {
        }

        @Override
        public void onPositionChanged(long current, long duration) {
        }

        @Override
        public void onPreparing() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onStarted() {
            setControlsVisible(false);
        }

        @Override
        public void onPaused() {
            setControlsVisible(false);
        }

        @Override
        public void onTrackCompleted() {
            // Without a service the screen shows loading and binds again. Otherwise the remaining
            // time is cleared, and only the last chapter toggles play/pause. Example: with 5
            // chapters, index 4 is last, so it toggles; indexes 0 to 3 show the loading view
            // instead.
            if (musicService == null) {
                setControlsVisible(true);
                bindPlaybackService();
            } else {
                int chapterCount = musicService.getChapterPlayers().size();
                int chapterIndex = musicService.getChapterIndex();
                remainingTimeView.setText("-0.00");
                if (chapterIndex != chapterCount - 1) {
                    setControlsVisible(true);
                } else {
                    musicService.togglePlayPause();
                }
            }
        }

        @Override
        public void onBufferingFinished() {
            // After buffering, the loading view follows isShowLoading, and a lost service triggers
            // a rebind.
            if (musicService == null) {
                reconnectService();
            } else {
                if (!musicService.isShowLoading()) {
                    setControlsVisible(false);
                } else {
                    setControlsVisible(true);
                }
            }
        }

        @Override
        public void onError(final int errorCode) {
            // Toasts and view updates are posted to the main thread. Error code 9 shows the
            // not-downloaded message, and every other code shows the no-network message; both then
            // hide the loading view and refresh the screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (9 == errorCode) {
                        Toast.makeText(PlaybackActivity.this, chapterNotDownloadedMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PlaybackActivity.this, noNetworkMessage, Toast.LENGTH_SHORT).show();
                    }
                    setControlsVisible(false);
                    updateUi();
                }
            });
        }

        @Override
        public void onExit() {
            closePlayer();
        }

        @Override
        public void onRunRequested(Runnable r) {
            // Lets the service run a block on this screen's main thread.
            runOnUiThread(r);
        }

        @Override
        public void onChapterDownloaded() {
            if (chapterListDialog != null) {
                chapterListDialog.setSelectable(true);
            }
        }

        @Override
        public void onChapterProgress(final AudioDownload player, int position, final int progress) {
            // A chapter below 100% is recorded as in progress; at 100 or more, the marker is
            // cleared back to -1.
            previousChapterIndex = progress >= 100 ? -1 : position;
            if (chapterListDialog != null) {
                if (chapterListDialog.isShowing()) {
                    // A row is redrawn only when the percent differs from the last one seen.
                    // Example: reports of 40, 40 and 41 redraw twice, and a report of 100 resets
                    // lastBufferPercent to 0 without a redraw.
                    if (lastBufferPercent != progress) {
                        if (progress >= 100) {
                            lastBufferPercent = 0;
                            previousChapterIndex = -1;
                        } else {
                            lastBufferPercent = progress;
                            playerViews.adapter.notifyItemChanged(position);
                        }
                    }
                }
            }
        }

        @Override
        public void onDownloadCompleted() {
            // The whole list is redrawn on the main thread; any exception from the adapter is
            // caught and ignored.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (chapterListDialog != null) {
                            if (chapterListDialog.isShowing()) {
                                playerViews.adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

    };
    /**
     * Seeks to a bookmarked chapter ("STOP") and position ("PAUSE").
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for "ACTION_PLAYBOOKMARK" once the service connects. When the bookmark
            // points to another chapter, the loading view is shown and a one-shot callback seeks
            // to the play position once that chapter is ready. seekChapter runs in both cases.
            if (intent.getExtras().containsKey("STOP")) {
                if (musicService.getChapterIndex() != intent.getExtras().getInt("STOP")) {
                    setControlsVisible(true);
                    musicService.addServiceCallback(new MusicService.ServiceCallback() {
                        @Override
                        public void onServiceReady() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    musicService.seekToPlayPosition();
                                }
                            });
                            // Removing itself makes this callback fire for a single readiness
                            // event only.
                            musicService.removeServiceCallback(this);
                        }
                    });
                }
                // PAUSE is read as a long; Bundle.getLong returns 0 when the key is missing, so a
                // bookmark without it starts at the beginning of the chapter.
                musicService.seekChapter(intent.getExtras().getInt("STOP"), intent.getExtras().getLong("PAUSE"));
                uiHandler.post(progressRunnable);
                updateUi();
            }
        }
    };
    /**
     * Set just before registerReceiver, so that onDestroy only unregisters stopReceiver after the
     * service has connected.
     */
    private boolean receiverRegistered;
    /**
     * Does the first setup once the service is ready: it wires the controls, makes the sleep timer
     * dialog, starts polling and fills the screen. One second later it seeks to the saved position
     * if nothing is playing and syncs both seek bars. It then removes itself, so this setup runs
     * once for each time it is registered.
     */
    private MusicService.ServiceCallback serviceCallback = new MusicService.ServiceCallback() {
        @Override
        public void onServiceReady() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (musicService != null) {
                            setupPlayerControls();
                            sleepTimerDialog = new SleepTimerDialog(context, musicService, PlaybackActivity.this);
                            progressRunnable.run();
                            updateUi();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (musicService == null) {
                                        reconnectService();
                                    } else {
                                        if (!musicService.isMediaPlaying()) {
                                            musicService.seekToPlayPosition();
                                        }
                                        seekBar.setProgress((int) musicService.getPlayPosition());
                                        if (playerViews != null) {
                                            playerViews.seekBar.setProgress((int) musicService.getPlayPosition());
                                        }
                                    }
                                }
                            }, 1000);

                            if (serviceCallback != null) {
                                if (musicService != null) {
                                    musicService.removeServiceCallback(serviceCallback);
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    };
    /**
     * Only refreshes progress and the screen. It does not remove itself; onDestroy removes it from
     * the service.
     */
    private MusicService.ServiceCallback resumeCallback = new MusicService.ServiceCallback() {
        @Override
        public void onServiceReady() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressRunnable.run();
                    updateUi();
                }
            });
        }
    };
    /**
     * Installed through setPlaybackListener when the service connects, and cleared in onDestroy.
     */
    private StateListener stateListener = new StateListener() {
        @Override
        public void onPause(boolean userAction) {
            // A pause that did not come from the user refreshes the screen; a user pause skips
            // this refresh.
            if (!userAction) {
                updateUi();
            }

            try {
                // Listening is tracked only when a ListeningTracker instance exists. The chapter
                // number comes from the book's chapter at the current index, and getPlayPauseTime
                // is passed as both time arguments. Any exception is swallowed, so a tracking
                // failure does not reach playback.
                if (getInstanceOrNull() != null
                        && musicService != null) {
                    AudioBookIssue bookIssue =
                            musicService.getAudioBookSession();
                    if (bookIssue != null) {
                        // Buffet mode
                        if (isBuffetMode()) {
                            // The buffet variant also sends the user key and whether parental
                            // control is on.
                            String userKey = UserManager.getInstance().getSession().getUser().getProfile().getUserKey();
                            boolean kidModeIsEnabled = AppSettings.isParentalControlEnabled(context);
                            Logger.log("ice.tag.audio", "tag mStartTime Buffet " + musicService.getPlayPauseTime());
                            getInstanceOrNull().trackBuffetListening("" + bookIssue.getAudioId(), bookIssue.getName(),
                                    "" + bookIssue.getChapters().get(musicService.getChapterIndex())
                                            .getNumber(), kidModeIsEnabled, userKey, musicService.getPlayPauseTime(), musicService.getPlayPauseTime(), getPlaybackMode());
                        }
                        // Ala-Carte mode
                        else {
                            Logger.log("ice.tag.audio", "tag mStartTime alacart " + musicService.getPlayPauseTime());
                            getInstanceOrNull().trackListening("" + bookIssue.getAudioId(), bookIssue.getName(), ""
                                    + bookIssue.getChapters().get(musicService.getChapterIndex())
                                    .getNumber(), musicService.getPlayPauseTime(), musicService.getPlayPauseTime(), getPlaybackMode());
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPlay() {
            if (playPauseRequested) {
                playPauseRequested = false;
            }

            // Restarts polling, because progressRunnable may have stopped rescheduling while
            // playback was paused.
            progressRunnable.run();

            updateUi();
        }
    };
    private TextView chapterCountView, chapterNumberView, chapterNameView, titleView,
            authorView, narratorView, currentTimeView, remainingTimeView, messageView, speedView,
            bookmarkListButton, bookmarkButton, chapterListButton;
    private SeekBar seekBar;
    private SeekBar.OnSeekBarChangeListener seekListener;
    private Dialog bookmarkDialog;
    /**
     * initialized stops setup from running twice. forcedPortrait marks phones locked to portrait.
     * The two requested flags stop permissions from being asked for again, and
     * phoneReceiverRegistered guards unregistering.
     */
    private boolean initialized, forcedPortrait, storagePermissionRequested, phonePermissionRequested,
            phoneReceiverRegistered;
    /**
     * savedVolume is the music stream level read by refreshVolume, and the volume button sets it
     * again. originalOrientation is restored in onPause on phones.
     */
    private int savedVolume = 0, originalOrientation;
    private ChapterListDialog chapterListDialog;
    /**
     * Registered on Settings.System in setupPlayerControls and removed in onDestroy; its changes
     * reach onContentChanged.
     */
    private ContentChangeObserver volumeObserver = new ContentChangeObserver(new Handler(), this);
    /**
     * Non-null only while the chapter list dialog is open: it is set in onViewsReady and cleared
     * on dismiss. Every mirrored update checks it for null first.
     */
    private ChapterListDialog.PlayerViews playerViews;
    private AlertDialog exitDialog;
    /**
     * Last download percent drawn, used to skip redraws when the percent has not changed.
     */
    private int lastBufferPercent = 0;
    /**
     * Passed to the service in registerChapterChangeListener; each chapter change sends an
     * analytics screen view.
     */
    private AnalyticListener chapterChangeListener = new AnalyticListener() {
        @Override
        public void onChapterChanged(int chapterIndex) {
            trackChapterEvent(chapterIndex);
        }
    };
    /**
     * fetchProduct builds one share request and keeps the first successful response in
     * cachedProduct, so later share taps are answered from memory without another call.
     */
    private com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<ProductResponse> activeRequest = null;
    private ProductResponse cachedProduct = null;
    /**
     * Builds a popup with two entries: sleep timer (id 5) and share (id 1). The share entry holds
     * back (-1), Facebook (7), Twitter (8), Mail (9) and Message (10) as sub-items. Only ids 5, 7,
     * 8, 9 and 10 have a case below; the others fall to default, which does nothing.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ActionItem back = new ActionItem(-1, getResources().getString(
                    AppResources.StringIds.back),
                    getResources()
                            .getDrawable(AppResources.DrawableIds.ic_back));
            ActionItem sleepTimer = new ActionItem(5,
                    getResources().getString(
                            AppResources.StringIds.sleep_timer),
                    getResources()
                            .getDrawable(
                                    AppResources.DrawableIds.ic_sleep_timer));
            ActionItem share = new ActionItem(
                    1, getResources().getString(
                    AppResources.StringIds.share),
                    getResources().getDrawable(AppResources.DrawableIds.ic_share));
            ActionItem facebook = new ActionItem(7, "Facebook",
                    getResources().getDrawable(AppResources.DrawableIds.ic_facebook));
            ActionItem twitter = new ActionItem(8, "Twitter",
                    getResources().getDrawable(AppResources.DrawableIds.ic_twitter));
            ActionItem mail = new ActionItem(9, "Mail",
                    getResources().getDrawable(AppResources.DrawableIds.ic_mail));
            ActionItem message = new ActionItem(10, "Message",
                    getResources().getDrawable(AppResources.DrawableIds.ic_message));


            List<ActionItem> sharingOptions = new ArrayList<>();
            sharingOptions.add(back);
            sharingOptions.add(facebook);
            sharingOptions.add(twitter);
            sharingOptions.add(mail);
            sharingOptions.add(message);
            share.setSubItems(sharingOptions);

            List<ActionItem> shareItems = new ArrayList<>();
            shareItems.add(sleepTimer);
            shareItems.add(share);

            ActionDialog dialog = new ActionDialog(context,
                    1, AppResources.Layout2.action_popup);
            dialog.setCancelable(false);
            dialog.setOnItemClickListener(new ActionDialog.OnItemClickListener() {

                @Override
                public void onItemClick(ActionDialog dialog, int position, int actionId, List<ActionItem> items) {
                    switch (actionId) {
                        case 5:
                            // A new SleepTimerDialog replaces the one made in serviceCallback each
                            // time this item is chosen.
                            sleepTimerDialog = new SleepTimerDialog(context, musicService, PlaybackActivity.this);
                            sleepTimerDialog.show();
                            sleepTimerDialog.showDialog();
                            uiHandler.post(progressRunnable);
                            break;
                        case 8:
                            // Twitter sharing first targets the app package. If no activity
                            // handles that, ActivityNotFoundException leads to a web tweet intent,
                            // with the share text URL-encoded as both the text and t parameters.
                            fetchProduct(new ResponseCallback<ProductResponse>() {

                                @Override
                                public void onSuccess(ProductResponse data) {
                                    // Concatenating with "" turns a null share text into the
                                    // string "null".
                                    String text = "" + data.getData().getShareText();
                                    Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                                    tweetIntent.putExtra(Intent.EXTRA_TITLE, text);
                                    tweetIntent.putExtra(Intent.EXTRA_TEXT, text);
                                    tweetIntent.setType("text/plain");
                                    tweetIntent.setPackage("com.twitter.android");
                                    try {
                                        context.startActivity(tweetIntent);

                                    } catch (ActivityNotFoundException ex) {
                                        Intent shareIntent = null;
                                        try {
                                            shareIntent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://twitter.com/intent/tweet?text="
                                                            + URLEncoder.encode(text, "UTF-8")
                                                            + "&t="
                                                            + URLEncoder.encode(String.valueOf(text),
                                                            "UTF-8")));
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        context.startActivity(shareIntent);
                                    }
                                }

                                @Override
                                public void onFailure(ServiceError error) {

                                }
                            });

                            break;
                        case 7:
                            // Facebook shares the product's title, cover URL and id through
                            // ShareHelper; the share callback has empty bodies, so success, cancel
                            // and error all leave the screen unchanged.
                            fetchProduct(new ResponseCallback<ProductResponse>() {

                                @Override
                                public void onSuccess(ProductResponse productResponse) {
                                    ProductData product = productResponse.getData();
                                    ShareHelper sharehelper = new ShareHelper(
                                            PlaybackActivity.this, 999);
                                    Uri mImage = Uri.parse(product.getCoverUrl());
                                    FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
                                        @Override
                                        public void onSuccess(Sharer.Result result) {
                                        }

                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onError(FacebookException e) {
                                        }
                                    };
                                    sharehelper.share(product.getTitle(), product.getCoverUrl(), product.getId(), mImage,
                                            callback);
                                }

                                @Override
                                public void onFailure(ServiceError error) {
                                }
                            });
                            break;

                        // Mail and Message build the same plain ACTION_SEND intent with title and
                        // share text. Neither sets a package or a chooser, so the system picks how
                        // to resolve it.
                        case 9:
                            fetchProduct(new ResponseCallback<ProductResponse>() {

                                @Override
                                public void onSuccess(ProductResponse data) {
                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.setType("text/plain");
                                    emailIntent.putExtra(Intent.EXTRA_TITLE, data.getData().getTitle());
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, data.getData().getShareText());
                                    context.startActivity(emailIntent);
                                }

                                @Override
                                public void onFailure(ServiceError error) {

                                }
                            });
                            break;
                        case 10:
                            fetchProduct(new ResponseCallback<ProductResponse>() {

                                @Override
                                public void onSuccess(ProductResponse data) {
                                    Intent smsIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    smsIntent.setType("text/plain");
                                    smsIntent.putExtra(Intent.EXTRA_TITLE, data.getData().getTitle());
                                    smsIntent.putExtra(Intent.EXTRA_TEXT, data.getData().getShareText());
                                    context.startActivity(smsIntent);
                                }

                                @Override
                                public void onFailure(ServiceError error) {
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            });

            dialog.setItems(shareItems);
            dialog.show(v);
        }
    };
    /**
     * Connects the bound service to this screen; a disconnect clears musicService, which later
     * checks use to decide on a rebind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Starting the service as well as binding it keeps it running after this screen
            // unbinds; it ends only through the stop calls in closePlayer and the back handling.
            startService(new Intent(PlaybackActivity.this, MusicService.class));
            musicService = ((MusicService.LocalBinder) service).getService();
            musicService.setReadOnline(readOnline);
            if (musicService == null) {
                reconnectService();
            } else {
                musicService.resumeNotifications();

                musicService.addObserver(playerEventListener);

                // A back press before connection asks the service to stop itself, and none of the
                // listeners below are attached.
                if (stopRequested) {
                    musicService.stopSelf();
                } else {
                    musicService.setPlaybackListener(stateListener);

                    // For a new session whose player is not prepared, both callbacks wait for the
                    // service. Otherwise they run now. Example: reopening the screen while the
                    // same book is playing gives newSession false, so the controls are set up at
                    // once.
                    if (newSession && !musicService.isPrepared()) {
                        musicService.addServiceCallback(serviceCallback);
                        musicService.addServiceCallback(resumeCallback);
                    } else {
                        serviceCallback.onServiceReady();
                        resumeCallback.onServiceReady();
                    }
                    musicService.setChangeListener(PlaybackActivity.this);
                    // The bookmark receiver is registered only here, after the service exists,
                    // because its handler calls the service directly.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("ACTION_PLAYBOOKMARK");
                    receiverRegistered = true;
                    registerReceiver(stopReceiver, filter);

                    registerChapterChangeListener();
                }
            }
        }
    };
    /**
     * Polls the service on uiHandler. It stops without rescheduling when there is no service or
     * audio player. While not playing, it re-posts every 1000 ms. While playing, it updates both
     * bars and pauses playback offline once the position passes the buffered part.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (musicService == null
                    || musicService.getAudioPlayer() == null) return;
            if (!musicService.isPlaying()) {
                uiHandler.postDelayed(this, 1000);
            } else {
                updateProgress();
                updateBufferedPosition();
                seekBar.setSecondaryProgress(bufferedPosition);
                if (playerViews != null) {
                    playerViews.seekBar.setSecondaryProgress(bufferedPosition);
                }
                // Example: with bufferedPosition 700, getSeekLimit gives 600. At position 610,
                // while offline and with 700 below the bar's max, playback is paused and the
                // no-network toast is shown.
                if ((musicService.getCurrentPosition() > bufferedPosition
                        || musicService.getCurrentPosition() >= getSeekLimit()) &&
                        bufferedPosition != seekBar.getMax() && !StorageUtils.isNetworkAvailable(PlaybackActivity.this)) {
                    try {
                        if (musicService.isMediaPlaying()) {
                            musicService.togglePlayPause();
                            Toast.makeText(PlaybackActivity.this, noNetworkMessage, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {}
                }

                // While playing, polling continues only if the service was started without a
                // player, or keepAlive is set; the seek listener turns keepAlive off on touch and
                // back on when released.
                if (musicService.isStarted() && musicService.hasPlayer() == false) {
                    uiHandler.postDelayed(this, 1000);
                } else {
                    if(musicService.isKeepAlive())
                        uiHandler.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity, which
     * Android does on the main thread.
     */
    private final Handler uiHandler;

    /**
     * Builds the renewal runnable and both handlers before any lifecycle call, because
     * onAttachedToWindow may post userLibraryRunnable.
     */
    public PlaybackActivity() {
        handler = new Handler();
        userLibraryRunnable = new Runnable() {
            @Override
            public void run() {
                // Renewal needs a current audiobook and a matching library entry; without the
                // entry nothing is re-posted, and the loop ends. The borrow is extended only in
                // read-online mode with a non-null id. The runnable repeats every 240000 ms, which
                // is four minutes.
                if (AudioBookIssue.getCurrentAudiobook() != null) {
                    OrmUserLibraryDatabaseManager mOrmUserLibraryDatabaseManager = OrmUserLibraryDatabaseManager.getInstance(PlaybackActivity.this,
                            melnevex.lib.ookbeeme.service.UserManager.getInstance().getUserKey());
                    UserLibraryInfo userLibraryInfo = mOrmUserLibraryDatabaseManager.getUserLibraryInfo(AudioBookIssue.getCurrentAudiobook().getAudioId());
                    if (userLibraryInfo != null) {
                        libraryId = userLibraryInfo.getThumbnailUrl();
                        if (libraryId != null) {
                            if (readOnline) {
                                extendBorrow(libraryId);
                            }
                        }
                        handler.postDelayed(userLibraryRunnable, 240000L);
                    }
                }
            }
        };
        context = this;
        uiHandler = new Handler();
    }

    /**
     * Shows the loading indicators.
     */
    private void showControls() {
        // With the dialog open, its controls become visible and both loading views are hidden, but
        // only if the controls were not already visible. Without the dialog, the loading view and
        // overlay are shown.
        if (playerViews != null) {
            if (playerViews.controls.getVisibility() != View.VISIBLE) {
                playerViews.controls.setVisibility(View.VISIBLE);
                findViewById(AppResources.Id.loading_view).setVisibility(View.GONE);
                findViewById(AppResources.Id.loading_overlay).setVisibility(View.GONE);
            }
        } else {
            findViewById(AppResources.Id.loading_view).setVisibility(View.VISIBLE);
            findViewById(AppResources.Id.loading_overlay).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both loading views and the dialog controls; any exception from the lookups is
     * swallowed.
     */
    private void hideControls() {
        try {
            findViewById(AppResources.Id.loading_view).setVisibility(View.GONE);
            findViewById(AppResources.Id.loading_overlay).setVisibility(View.GONE);
            if (playerViews != null) {
                playerViews.controls.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    private void updateBufferedPosition() {
        // The buffered limit is taken from the service's current duration, and getSeekLimit and
        // the forward and seek checks read it.
        bufferedPosition = musicService.getCurrentDuration();
    }

    @Override
    protected void onStart() {
        super.onStart();
        spiceManager.start(this);
    }

    /**
     * The request is built at most once, and only while a current audiobook exists. Failures are
     * dropped without calling the callback, so a share tap with a failed fetch does nothing
     * visible.
     */
    public void fetchProduct(final ResponseCallback<ProductResponse> callback) {
        if (activeRequest == null) {
            if (AudioBookIssue.getCurrentAudiobook() != null) {
                activeRequest = UserManager.getInstance().getApi().getBgApi()
                        .getAudioShare("" + AudioBookIssue.getCurrentAudiobook().getAudioId(), AppConfig.FolderName);
            }
        }

        if (cachedProduct == null) {
            spiceManager.execute(activeRequest, new ResponseCallback<ProductResponse>() {

                @Override
                public void onSuccess(ProductResponse response) {
                    cachedProduct = response;
                    callback.onSuccess(response);
                }

                @Override
                public void onFailure(ServiceError error) {
                }
            });
        } else {
            callback.onSuccess(cachedProduct);
        }
    }

    /**
     * Runs on the main thread: true shows the loading state through showControls, false hides it
     * through hideControls.
     */
    public void setControlsVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    showControls();
                } else {
                    hideControls();
                }
            }
        });
    }

    /**
     * When a running service holds a different audiobook, this sets a one-shot listener on it and
     * stops the service; the listener binds and starts the service again, then clears itself.
     * Example: the service on book 12 while book 15 is current gives a new session. Otherwise
     * newSession is true only when no instance exists.
     */
    private void bindPlaybackService() {
        final Intent serviceIntent = new Intent(this, MusicService.class);

        if (MusicService.getInstance() != null
                && AudioBookIssue.getCurrentAudiobook() != null
                && MusicService.getInstance().getAudioBook() != null) {

            if (AudioBookIssue.getCurrentAudiobook().getAudioId() != MusicService.getInstance().getAudioBook()
                    .getAudioId()) {
                newSession = true;

                MusicService.getInstance().setServiceListener(new ServiceConsumer() {
                    @Override
                    public void onServiceConnected(MusicService service) {
                        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

                        startService(serviceIntent);
                        service.setServiceListener(null);
                    }

                });
                stopService(serviceIntent);
                return;
            }
        }

        if (MusicService.getInstance() != null) {
            newSession = false;
        } else if (MusicService.getInstance() == null) {
            newSession = true;
        }

        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        startService(serviceIntent);
    }

    /**
     * Releases the player and stops the service only if the service reports that it was started.
     */
    private void stopPlaybackService() {
        if (musicService.isStarted()) {
            musicService.releasePlayer();
            stopService(new Intent(this, MusicService.class));
        }
    }

    /**
     * Both states use the same icon: repeat on clears the tint, repeat off tints it with
     * 0xFF888888.
     */
    public void updateRepeatIcon(boolean repeatMode) {
        if (repeatMode) {

            repeatButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_repeat));
            repeatButton.setColorFilter(null);
        } else {
            repeatButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_repeat));
            repeatButton.setColorFilter(0xFF888888);
        }
    }

    /**
     * Shows play while paused and pause while playing, on the main button and on the dialog button
     * when it is open.
     */
    public void updatePlayPauseIcon(boolean playing) {
        if (!playing) {

            playPauseButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_play));
            if (playerViews != null) {
                playerViews.playPauseButton.setImageDrawable(getResources().getDrawable(
                        AppResources.DrawableIds.ic_play));
            }
        } else {
            playPauseButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_pause));
            if (playerViews != null) {
                playerViews.playPauseButton.setImageDrawable(getResources().getDrawable(
                        AppResources.DrawableIds.ic_pause));
            }
        }
    }

    /**
     * Reads the state from the service, and updates only the main button, not the dialog's button.
     */
    public void refreshPlayPauseIcon() {
        if (!musicService.isMediaPlaying()) {

            playPauseButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_play));
        } else {
            playPauseButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_pause));
        }
    }

    /**
     * Reads a boolean resource; non-tablets are locked to portrait in onCreate and onResume.
     */
    private static boolean isTablet(Context context) {
        return (context.getResources().getBoolean(AppResources.ResourceIds.is_tablet));
    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "reader";
    }

    /**
     * The screen name is set on the tracker even when the service is missing. A hit is sent only
     * for a nonzero audio id with a title, carrying custom dimensions 6, 8, 12 and 9 as "audio",
     * the id, the title and the zero-based chapter index.
     */
    private void trackChapterEvent(int chapterIndex) {
        com.google.android.gms.analytics.Tracker t = ((AnalyticsApplication) getApplication())
                .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        t.setScreenName(getGoogleAnalyticsScreenName());
        com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder managerDimensionBuilder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();

        if (musicService == null) return;
        if (musicService.getAudioBookSession().getAudioId() != 0
                && musicService.getAudioBookSession().getTitle() != null) {
            managerDimensionBuilder.setCustomDimension(6, "audio");
            managerDimensionBuilder.setCustomDimension(8, String.valueOf(musicService.getAudioBookSession().getAudioId()));
            managerDimensionBuilder.setCustomDimension(12, musicService.getAudioBookSession().getTitle());
            managerDimensionBuilder.setCustomDimension(9, String.valueOf(chapterIndex));
            t.send(managerDimensionBuilder.build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are not bound here; bindViews waits for storage permission in initAfterPermission,
        // so fields used before that are still null.
        super.onCreate(savedInstanceState);
        if (AudioBookIssue.getCurrentAudiobook() != null)
            Crashlytics.setString("AudioBook onCreate", "Book Name : " + AudioBookIssue.getCurrentAudiobook().getName());
        Intent intent = getIntent();
        if (intent != null) {
            readOnline = intent.getBooleanExtra(READ_ONLINE_KEY, false);
        }

        if (!isTablet(this)) {
            forcedPortrait = true;
            // The current orientation is saved before locking portrait, so onPause can put it
            // back.
            originalOrientation = AppUtils.getScreenOrientation(PlaybackActivity.this);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(AppResources.Layout2.activity_playback);
        if (imageLoader == null)
            imageLoader = ImageLoader.getInstance();
    }

    /**
     * Registered in onResume and unregistered in onPause, so network changes are handled only
     * while the screen is in front.
     */
    protected final IntentFilter connectivityFilter = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);
    protected final ConnectionDetector connectionDetector = new ConnectionDetector();

    @Override
    protected void onResume() {
        super.onResume();
        if (!isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
        // once; firstEvent makes the receiver skip that first delivery.
        connectionDetector.firstEvent = true;
        try {
            registerReceiver(connectionDetector, connectivityFilter);

        } catch (Exception e) {

        }
        if (musicService != null) {
            // Matches the loading view to the service's state when coming back to the screen.
            setControlsVisible(musicService.isShowLoading());
        }
        if (imageLoader == null)
            imageLoader = ImageLoader.getInstance();
        imageLoader.resume();
        // About 1400 ms after resuming, phone permission is checked if the screen is not closing
        // and the permission has neither been asked for nor led to a registered receiver.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (!phonePermissionRequested
                            && !phoneReceiverRegistered) {
                        checkPhonePermission();
                    }
                }
            }
        }, 1400);

        // Until setup has run, every resume goes through the storage permission check.
        if (!initialized) {
            checkStoragePermission();
        }
    }

    private CallReceiver phoneCallReceiver;

    /**
     * Listens for outgoing calls and phone state changes; one CallReceiver instance is reused on
     * later calls.
     */
    private void registerPhoneReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        if (phoneCallReceiver == null) {
            phoneCallReceiver = new CallReceiver();
        }
        registerReceiver(phoneCallReceiver, intentFilter);
        phoneReceiverRegistered = true;
    }

    /**
     * phonePermissionRequested is set before asking, so the delayed check in onResume does not ask
     * again after a denial.
     */
    private void checkPhonePermission() {
        if (!phoneReceiverRegistered) {
            RuntimePermissionHelper runtimePermissionRequest = new RuntimePermissionHelper(this, getString(AppResources.StringIds.phone_permission_rationale),
                    PHONE_PERMISSIONS);
            if (runtimePermissionRequest.hasPermissions()) {
                registerPhoneReceiver();
            } else {
                phonePermissionRequested = true;
                // Phone and storage requests share one request code. update() tells them apart by
                // the permission array.
                runtimePermissionRequest.request();
            }
        }
    }

    /**
     * With permission, setup runs. Without it, the first pass asks and the next pass closes the
     * screen. Example: if the user denies the request, the following call finds
     * storagePermissionRequested true and calls finish.
     */
    private void checkStoragePermission() {
        RuntimePermissionHelper runtimePermissionRequest = new RuntimePermissionHelper(this, getString(AppResources.StringIds.storage_permission_rationale),
                RuntimePermissionHelper.STORAGE_PERMISSIONS);
        if (runtimePermissionRequest.hasPermissions()) {
            initAfterPermission();
        } else if (storagePermissionRequested) {
            finish();
        } else {
            runtimePermissionRequest.request();
            storagePermissionRequested = true;
        }
    }

    private void initAfterPermission() {
        // Set first so that a resume or configuration change arriving during setup does not run
        // setup a second time.
        initialized = true;
        findViewById(AppResources.Id.permission_placeholder).setVisibility(View.GONE);
        showControls();
        bindViews();
        updateUi();
        bindPlaybackService();
        if (timeFormatter == null) {
            timeFormatter = new TimeFormatter();
        }
    }

    private void registerChapterChangeListener() {
        musicService.setChapterChangeListener(chapterChangeListener);
    }

    private void loadLastSeenRecords() {
        List<ObAudioLastseen> seenList = ObAudioLastseen.findAll(context);

        for (ObAudioLastseen last : seenList) {

        }
    }

    private void showBookmarkDialog() {
        bookmarkDialog = new Dialog(context);
        bookmarkDialog.setTitle("Select Bookmark");

        ObAudioBookmark.findAll(context);
    }

    private void loadBookmarks() {
        List<ObAudioBookmark> bookmarks = ObAudioBookmark.findAll(context);

        for (ObAudioBookmark bookmark : bookmarks) {

        }
    }

    /**
     * Every view field used by the listeners, updateUi and updateProgress is assigned here, so
     * this must run before those.
     */
    private void bindViews() {
        bookmarkButton = (TextView) findViewById(AppResources.Id.bookmark_button);
        bookmarkListButton = (TextView) findViewById(AppResources.Id.bookmark_list_button);
        shareButton = (ImageView) findViewById(AppResources.Id.share_button);

        playPauseButton = (ImageView) findViewById(AppResources.Id.play_pause_button);
        nextButton = (ImageView) findViewById(AppResources.Id.next_button);
        prevButton = (ImageView) findViewById(AppResources.Id.prev_button);
        rewindButton = (ImageView) findViewById(AppResources.Id.rewind_button);
        forwardButton = (ImageView) findViewById(AppResources.Id.forward_button);
        backButton = (ImageView) findViewById(AppResources.Id.back_button);

        speedView = (TextView) findViewById(AppResources.Id.speed_text);
        chapterListButton = (TextView) findViewById(AppResources.Id.chapter_list_button);
        volumeButton = (ImageView) findViewById(AppResources.Id.volume_button);
        overlayView = findViewById(AppResources.Id.overlay);
        messageView = (TextView) findViewById(AppResources.Id.message_text);
        coverView = (ImageView) findViewById(AppResources.Id.cover_image);

        seekBar = (SeekBar) findViewById(AppResources.Id.seek_bar);
        // The custom progress drawable is applied only on Lollipop and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setProgressDrawable(ContextCompat.getDrawable(this, AppResources.DrawableIds.seekbar_progress));
        }
        repeatButton = (ImageView) findViewById(AppResources.Id.repeat_button);
        currentTimeView = (TextView) findViewById(AppResources.Id.current_time_text);

        remainingTimeView = (TextView) findViewById(AppResources.Id.remaining_time_text);
        chapterNumberView = (TextView) findViewById(AppResources.Id.chapter_number_text);
        chapterCountView = (TextView) findViewById(AppResources.Id.chapter_count_text);
        titleView = (TextView) findViewById(AppResources.Id.title_text);
        chapterNameView = (TextView) findViewById(AppResources.Id.chapter_name_text);
        authorView = (TextView) findViewById(AppResources.Id.author_text);
        narratorView = (TextView) findViewById(AppResources.Id.narrator_text);

        backgroundView = (ImageView) findViewById(AppResources.Id.background_image);

        // The overlay shown by showOverlay is dismissed by tapping it.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overlayView.setVisibility(View.GONE);
            }
        });
        // The cover URL is read from getCoverUrl and loaded only when it is non-empty. The same
        // URL goes to the chapter list dialog.
        if (AudioBookIssue.getCurrentAudiobook() != null) if (AudioBookIssue.getCurrentAudiobook().getCoverUrl() != null && !AudioBookIssue.getCurrentAudiobook().getCoverUrl().equals("")) {
            coverUrl = AudioBookIssue.getCurrentAudiobook().getCoverUrl();

            loadCover(coverUrl);
        }
    }

    /**
     * The background gets the cover with brightness -0.5 and blur radius 25. Once that loads, the
     * plain cover goes into coverView. Both listener methods return false, so Glide still sets the
     * result; after a load error, coverView is not filled.
     */
    private void loadCover(final String url) {
        com.bumptech.glide.Glide.with(PlaybackActivity.this).load(url).bitmapTransform(new com.bumptech.glide.load.Transformation[] {
                new jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation(this, -0.5f),
                new jp.wasabeef.glide.transformations.BlurTransformation(this, 25)}).listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model,
                    com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model,
                    com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache,
                    boolean isFirstResource) {

                com.bumptech.glide.Glide.with(PlaybackActivity.this).load(url).into(coverView);
                return false;
            }
        }).into(backgroundView);

    }

    /**
     * Called from serviceCallback and from onConfigurationChanged, and needs bound views and a
     * connected musicService, because the listeners call the service without null checks.
     */
    private void setupPlayerControls() {
        SleepTimerHandler.getInstance(context, musicService, PlaybackActivity.this);
        final Intent resultIntent = new Intent();
        // Positive returns "stop" with RESULT_CANCELED and closes the player. Negative returns
        // "play" with RESULT_OK and leaves if the service can play; otherwise it goes through the
        // positive branch. Neutral only closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        resultIntent.putExtra("result", "stop");
                        setResult(RESULT_CANCELED, resultIntent);
                        closePlayer();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        resultIntent.putExtra("result", "play");
                        setResult(RESULT_OK, resultIntent);
                        if (musicService.canPlay()) {
                            PlaybackActivity.super.onBackPressed();
                        } else {
                            onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        break;

                }
            }
        };
        exitDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(AppResources.StringIds.exit_player_message))
                .setPositiveButton(getResources().getString(AppResources.StringIds.stop_player), dialogClickListener)
                .setNegativeButton(getResources().getString(AppResources.StringIds.keep_playing), dialogClickListener)
                .setNeutralButton(getResources().getString(AppResources.StringIds.cancel), dialogClickListener).create();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Unregistering first means a repeated setup leaves a single observer registered.
        getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        getApplicationContext()
                .getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true,
                        volumeObserver);
        // Runs after audioManager is assigned, so savedVolume holds the real stream level.
        refreshVolume();

        final View.OnClickListener nextListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setControlsVisible(true);
                resetProgress();
                playNextChapter();
            }
        };
        final View.OnClickListener prevListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setControlsVisible(true);
                resetProgress();
                playPreviousChapter();
            }
        };
        // Position, chapter index, chapter title and audio id are captured at tap time, so the
        // bookmark marks where the user tapped and not where playback is when Save is pressed. The
        // title stays empty if the index is out of range.
        final View.OnClickListener bookmarkListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final long timer = musicService.getCurrentPosition();
                final int chapterIndex = musicService.getChapterIndex();
                String chapName = "";
                if (chapterIndex < musicService.getChapterPlayers().size()) {
                    AudioDownload player = musicService.getChapterPlayers().get(chapterIndex);
                    chapName = player.getTitle();
                }
                final String chapterName = chapName;
                final int audioId = musicService.getAudioBookSession().getAudioId();
                String title = getResources().getString(AppResources.StringIds.add_bookmark);
                String label = chapterName + " " + getResources().getString(AppResources.StringIds.bookmark_at) + " " + timeFormatter.formatDuration(1000L * timer);

                DialogHelper.showInputDialogWithLabelAndThreeButtons(PlaybackActivity.this,
                        title, label,
                        getResources().getString(AppResources.StringIds.cancel),
                        getResources().getString(AppResources.StringIds.save), "",

                        new DialogHelper.OnFirstInputClickListener() {
                            @Override
                            public void onFirstAction(final EditText editText, final Dialog dialog) {
                                dialog.dismiss();
                            }
                        }, new DialogHelper.OnSecondInputClickListener() {
                            @Override
                            public void onSecondAction(final EditText editText, final Dialog dialog) {
                                dialog.dismiss();

                                // The bookmark is saved on a new thread, and the saved toast
                                // appears right away without waiting for it.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        new ObAudioBookmark(audioId, chapterIndex, timer, editText
                                                .getText().toString()).save(context);
                                    }
                                }).start();

                                Toast.makeText(context, getResources().getString(AppResources.StringIds.bookmark_saved),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }, null, isTablet(PlaybackActivity.this), "");

            }
        };
        final View.OnClickListener bookmarkListListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(new Intent(context, BookmarkActivity.class));
            }
        };
        final View.OnClickListener playPauseListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                playPauseRequested = true;
                musicService.togglePlayPause();
                uiHandler.post(progressRunnable);
            }
        };
        // Acts only while playing, with a playable service and a position within the total
        // duration; it steps back 30 in seek bar units. Example: at 100 it seeks to 70.
        final View.OnClickListener rewindListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (musicService.canPlay() && musicService.getCurrentPosition() <= musicService.getTotalDuration()
                        && musicService.isPlaying()) {
                    musicService.seekTo(musicService.getCurrentPosition() - 30, false);
                    updateProgress();
                }
            }
        };
        // Example with duration 1000, buffered 700, limit 600: from 500 it seeks to 530. From 590
        // the target 620 reaches the limit and the tap is ignored. From 980 the target 1010 passes
        // the end, so it seeks to 999 and toggles play/pause.
        final View.OnClickListener forwardListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (musicService.canPlay() && musicService.getCurrentPosition() <= musicService.getTotalDuration()
                        && musicService.isPlaying()) {
                    long seekTimer = musicService.getCurrentPosition() + 30;
                    int seekLimit = getSeekLimit();
                    musicService.setAutoPlay(true);
                    if (musicService.getDuration() <= seekTimer) {
                        musicService.seekTo((long) (musicService.getDuration() - 1), false);
                        musicService.togglePlayPause();
                    } else if (seekTimer <= bufferedPosition
                            && seekTimer < seekLimit
                            || bufferedPosition == musicService.getDuration()) {
                        musicService.seekTo(seekTimer, false);
                    } else {
                        return;
                    }

                    updateProgress();
                }
            }
        };
        // Shared by the main seek bar and the dialog's seek bar, so both behave alike and update
        // each other.
        seekListener = new SeekBar.OnSeekBarChangeListener() {

            int lastProgress = 0;

            @Override
            public void onStopTrackingTouch(final SeekBar bar) {

                int progress = bar.getProgress();
                if (progress <= musicService.getTotalDuration()
                        && musicService.isPlaying()) {
                    updateBufferedPosition();

                    int seekTarget = getSeekLimit();
                    // A drop is kept when it lies within the buffered part and below the seek
                    // limit, or when everything is buffered. Otherwise the target becomes the
                    // limit and both bars snap to it. Example: max 1000, buffered 700, drop at 650
                    // snaps to 600.
                    if (progress <= bufferedPosition
                            && progress < seekTarget
                            || bufferedPosition == bar.getMax()) {
                        seekTarget = progress;
                    } else {
                        // Restrict the seek to the buffered part
                        if (seekTarget < 0) seekTarget = 0;
                        seekBar.setProgress(seekTarget);
                        if (playerViews != null) {
                            playerViews.seekBar.setProgress(seekTarget);
                        }
                    }

                    // A target at or past the end seeks and makes sure playback runs. A target
                    // while playing and not loading just seeks. Otherwise playback is paused if it
                    // runs, then it seeks.
                    if (seekTarget >= bar.getMax()) {
                        musicService.seekTo((long) seekTarget, false);
                        if (!musicService.isMediaPlaying()) {
                            musicService.togglePlayPause();
                        }
                    } else if (!musicService.isChapterLoading()
                            && musicService.isMediaPlaying()) {
                        musicService.seekTo((long) seekTarget, false);
                    } else {
                        if (musicService.isMediaPlaying()) {
                            musicService.togglePlayPause();
                        }
                        musicService.seekTo((long) seekTarget, false);
                    }

                    uiHandler.post(progressRunnable);
                    // Turning keepAlive back on lets progressRunnable keep rescheduling after the
                    // drag.
                    musicService.setKeepAlive(true);
                }
            }


            @Override
            public void onStartTrackingTouch(final SeekBar bar) {

                // Polling is stopped during a drag so the runnable does not move the thumb under
                // the user's finger.
                uiHandler.removeCallbacks(progressRunnable);
                musicService.setKeepAlive(false);
            }

            @Override
            public void onProgressChanged(final SeekBar bar, int progress,
                                          final boolean fromUser) {

                // Updates both time labels and both bars while the user drags. Remaining time is
                // the gap to the duration times 1000. Example: seekValue 90 and duration 300 give
                // 210000, shown after a minus sign.
                if (bar.getProgress() <= musicService.getTotalDuration()
                        && musicService.isPlaying()) {
                    lastProgress = progress;
                    seekValue = progress;

                    String time = timeFormatter.formatDuration((long) (seekValue * 1000));
                    currentTimeView.setText(time);

                    long timer = Math.abs((seekValue - musicService.getDuration()) * 1000);
                    String remainingTime = timeFormatter.formatDuration(timer);
                    remainingTimeView.setText("-" + remainingTime);
                    seekBar.setProgress(seekValue);
                    if (playerViews != null) {
                        playerViews.currentTimeView.setText(time);
                        playerViews.totalTimeView.setText("-" + remainingTime);
                        playerViews.seekBar.setProgress(seekValue);
                    }
                }

            }
        };
        // Sets the music stream back to the last saved level, and FLAG_SHOW_UI shows the system
        // volume panel.
        final View.OnClickListener volumeListener = new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(final View v) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                        AudioManager.FLAG_SHOW_UI);
            }
        };
        final View.OnClickListener repeatListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Flips the service's repeat flag, then reads it back for the icon.
                musicService.setRepeatMode(!musicService.isRepeatMode());
                updateRepeatIcon(musicService.isRepeatMode());
            }
        };
        final View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        // The dialog is built on the first tap and reused afterwards. Its play, previous and next
        // buttons call performClick on the main buttons, so both sets run the same listeners.
        // Dismissing it clears playerViews and restores the loading state.
        final View.OnClickListener chapterListListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (chapterListDialog == null) {
                    chapterListDialog = new ChapterListDialog(context, musicService,
                            chapterSelectListener, coverUrl) {
                        @Override
                        public void onViewsReady(final ChapterListDialog.PlayerViews views) {
                            PlaybackActivity.this.playerViews = views;
                            PlaybackActivity.this.playerViews.playPauseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    PlaybackActivity.this.playPauseButton.performClick();
                                }
                            });
                            PlaybackActivity.this.playerViews.prevButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    PlaybackActivity.this.prevButton.performClick();
                                }
                            });
                            PlaybackActivity.this.playerViews.nextButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    PlaybackActivity.this.nextButton.performClick();
                                }
                            });

                            if (PlaybackActivity.this.playerViews != null) {
                                PlaybackActivity.this.playerViews.seekBar.setOnSeekBarChangeListener(PlaybackActivity.this.seekListener);
                            }

                            PlaybackActivity.this.updateUi();
                        }
                    };
                    chapterListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            playerViews = null;
                            if (musicService.isShowLoading()) {
                                showControls();
                            } else {
                                hideControls();
                            }
                        }
                    });
                }

                chapterListDialog.show();
            }
        };

        bookmarkButton.setOnClickListener(bookmarkListener);
        bookmarkListButton.setOnClickListener(bookmarkListListener);

        shareButton.setOnClickListener(shareClickListener);

        playPauseButton.setOnClickListener(playPauseListener);
        nextButton.setOnClickListener(nextListener);
        prevButton.setOnClickListener(prevListener);
        rewindButton.setOnClickListener(rewindListener);
        forwardButton.setOnClickListener(forwardListener);
        repeatButton.setOnClickListener(repeatListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
        if (playerViews != null) {
            playerViews.seekBar.setOnSeekBarChangeListener(seekListener);
        }
        backButton.setOnClickListener(backListener);
        chapterListButton.setOnClickListener(chapterListListener);
        volumeButton.setOnClickListener(volumeListener);

        currentTimeView.setText("00:00");
        seekBar.setProgress(0);
        if (playerViews != null) {
            playerViews.seekBar.setProgress(0);
        }
    }

    /**
     * Pauses if playing, marks the chapter done and clears the current book before leaving.
     * Stopping the service runs in an AsyncTask; if that setup throws, it runs on this thread.
     * Every exception ends here silently.
     */
    private void closePlayer() {
        try {
            if (musicService.isMediaPlaying()) {
                musicService.togglePlayPause();
            }
            musicService.markChapterDone();
            AudioBookIssue.clearCurrent();
            try {
                finish();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... params) {
                        MusicService.stopService();
                        stopPlaybackService();
                        return null;
                    }
                }.execute();
            } catch (Exception e) {
                MusicService.stopService();
                stopPlaybackService();
                finish();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {

        // Stops polling and the volume observer, then cancels any running sleep timer.
        super.onDestroy();
        uiHandler.removeCallbacks(progressRunnable);
        getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        if (sleepTimerDialog != null) {
            sleepTimerDialog.cancelTimer();
            sleepTimerDialog = null;
        }
        // The started service outlives this screen, so it lets go of the screen's listeners.
        if (musicService != null) {
            musicService.removeObserver(playerEventListener);
            musicService.removeServiceCallback(serviceCallback);
            musicService.removeServiceCallback(resumeCallback);
            musicService.setPlaybackListener(null);
            musicService.setChangeListener(null);
            musicService.setChapterChangeListener(null);
        }
        // The phone receiver is unregistered only if it was registered; a failure is printed, not
        // thrown.
        if (phoneReceiverRegistered && phoneCallReceiver != null) {
            try {
                unregisterReceiver(phoneCallReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On Jelly Bean and later, the bookmark receiver is unregistered if it was registered, and
        // the service is unbound; either failing is printed.
        if (android.os.Build.VERSION_CODES.JELLY_BEAN <= android.os.Build.VERSION.SDK_INT) {
            if (stopReceiver != null && serviceConnection != null) {
                try {
                    if (receiverRegistered) {

                        unregisterReceiver(stopReceiver);
                    }
                    unbindService(serviceConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onContentChanged() {
        // Keeps savedVolume in step with the system setting, so the volume button restores the
        // latest level.
        refreshVolume();
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Every orientation branch inflates the same layout; setup is checked afterwards, and the
        // controls are wired again.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(AppResources.Layout2.activity_playback);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (forcedPortrait) {
                setContentView(AppResources.Layout2.activity_playback);
            } else {
                setContentView(AppResources.Layout2.activity_playback);
            }
        }
        if (!initialized) {
            checkStoragePermission();
        }
        setupPlayerControls();
    }

    @Override
    protected void restoreCore() {
    }

    /**
     * Does nothing until setupPlayerControls has assigned audioManager.
     */
    private void refreshVolume() {
        if (audioManager != null) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Work is posted to the main looper. Without a service, the screen rebinds. With no session or
     * no chapter players, it returns without changes. The local chapterCount holds
     * getChapterIndex; -1 shows a toast and closes the screen, and any other value fills titles,
     * labels and icons.
     */
    private void updateUi() {

        try {
            if (musicService == null) {
                reconnectService();
            } else {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (musicService == null) {
                            reconnectService();
                        } else {
                            if (musicService.getAudioBookSession() == null
                                    || musicService.getChapterPlayers() == null || musicService.getChapterPlayers().isEmpty()) {
                                return;
                            }
                            final int chapterCount = musicService.getChapterIndex();
                            if (chapterCount == -1) {
                                Toast.makeText(context, "Something went wrong about chapter size, please try again", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                updateChapterButtons();
                                AudioBookIssue bookIssue = musicService.getAudioBookSession();
                                if (bookIssue != null) {
                                    String title = bookIssue.getTitle();
                                    if (TextUtils.isEmpty(title)) {
                                        title = "";
                                    }
                                    String subtitle = "";
                                    try {
                                        List<AudioDownload> players = musicService.getChapterPlayers();
                                        if (players != null) {
                                            int index = musicService.getChapterIndex();
                                            if (index < players.size()) {
                                                subtitle = players.get(index).getTitle();
                                            }
                                        }
                                    } catch (Exception e) {

                                    }

                                    if (playerViews != null) {
                                        playerViews.titleView.setText(title);
                                        playerViews.subtitleView.setText(subtitle);
                                        playerViews.adapter.notifyDataSetChanged();
                                    }

                                    updateProgress();

                                    // The label is one-based. Example: chapter index 0 is shown as
                                    // the chapter string followed by 1.
                                    String chapterLabel = getResources().getString(AppResources.StringIds.chapter) + " "
                                            + (chapterCount + 1);

                                    List chapters = bookIssue.getChapters();
                                    String chapterCountLabel = "";

                                    if (chapters != null) {
                                        try {
                                            chapterCountLabel = "" + chapters.size();
                                        } catch (Exception e) {

                                        }
                                    }

                                    chapterNumberView.setText(chapterLabel);
                                    chapterCountView.setText(chapterCountLabel);
                                    titleView.setText(title);
                                    chapterNameView.setText(subtitle);

                                    authorName = bookIssue.getAuthor();
                                    // An empty author or narrator hides that view; this method
                                    // does not show it again later.
                                    if (authorName != null && !authorName.isEmpty()) {
                                        authorView.setText(authorName);
                                    } else {
                                        authorName = "";
                                        authorView.setVisibility(View.GONE);
                                    }
                                    String narrator = musicService.getAudioBookSession().getNarrator();
                                    if (narrator != null && !narrator.isEmpty()) {
                                        narratorView.setText(narrator);
                                    } else {
                                        narratorView.setVisibility(View.GONE);
                                    }
                                    // The pause icon appears only when the chapter is not loading
                                    // and media is playing.
                                    updatePlayPauseIcon((!musicService.isChapterLoading() && musicService.isMediaPlaying()));
                                    updateRepeatIcon(musicService.isRepeatMode());
                                    speedView.setText("Speed " + currentSpeed);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * The bar's max is the duration and its progress is the position; positions are multiplied by
     * 1000 for formatDuration. Example: position 120 of 600 shows 120000 as elapsed and 480000
     * after a minus as remaining.
     */
    private void updateProgress() {
        seekBar.setMax(musicService.getDuration());

        seekBar.setProgress((int) musicService.getCurrentPosition());
        currentTimeView.setText(timeFormatter.formatDuration(musicService.getCurrentPosition() * 1000L));
        remainingTimeView.setText("-"
                + timeFormatter.formatDuration(Math.abs(
                (musicService.getCurrentPosition() - musicService.getDuration()) * 1000L)));
        if (playerViews != null) {
            playerViews.seekBar.setMax(musicService.getDuration());

            playerViews.seekBar.setProgress((int) musicService.getCurrentPosition());
            playerViews.currentTimeView
                    .setText(timeFormatter.formatDuration(musicService.getCurrentPosition() * 1000L));
            playerViews.totalTimeView.setText("-"
                    + timeFormatter.formatDuration(Math.abs(
                    (musicService.getCurrentPosition() - musicService.getDuration()) * 1000L)));
        }
    }

    /**
     * Clears only the main bar and labels, not the dialog's.
     */
    private void resetProgress() {
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        currentTimeView.setText("00:00");
        remainingTimeView.setText("-00:00");
    }

    /**
     * Ignored while a chapter is loading. Otherwise it stops polling, shows loading and asks the
     * service to move on with autoplay.
     */
    private void playNextChapter() {
        if (!musicService.isShowLoading()) {
            uiHandler.removeCallbacks(progressRunnable);
            showControls();
            musicService.setAutoPlay(true);
            musicService.skipToNext(false);
        }
    }

    private void playPreviousChapter() {
        if (!musicService.isShowLoading()) {
            uiHandler.removeCallbacks(progressRunnable);
            showControls();
            musicService.setAutoPlay(true);
            musicService.skipToPrevious();
        }
    }

    /**
     * With one chapter or none, both main buttons are disabled, and the dialog buttons are left as
     * they are. Index 0 disables only previous. The last index disables only next. Example: 5
     * chapters at index 4 enables previous and disables next.
     */
    private void updateChapterButtons() {
        int chapterCount = musicService.getChapterPlayers().size();
        int chapterIndex = musicService.getChapterIndex();
        if (chapterCount <= 1) {
            prevButton.setColorFilter(0xFF888888);
            prevButton.setClickable(false);
            nextButton.setColorFilter(0xFF888888);
            nextButton.setClickable(false);
        } else if (chapterIndex == 0) {
            prevButton.setColorFilter(0xFF888888);
            prevButton.setClickable(false);
            nextButton.setColorFilter(null);
            nextButton.setClickable(true);
            if (playerViews != null) {
                playerViews.prevButton.setColorFilter(0xFF888888);
                playerViews.prevButton.setClickable(false);
                playerViews.nextButton.setColorFilter(null);
                playerViews.nextButton.setClickable(true);
            }
        } else {
            prevButton.setColorFilter(null);
            prevButton.setClickable(true);
            if (playerViews != null) {
                playerViews.prevButton.setColorFilter(null);
                playerViews.prevButton.setClickable(true);
            }
            if (chapterIndex == chapterCount - 1) {
                nextButton.setColorFilter(0xFF888888);
                nextButton.setClickable(false);
                if (playerViews != null) {
                    playerViews.nextButton.setColorFilter(0xFF888888);
                    playerViews.nextButton.setClickable(false);
                }
            } else {
                nextButton.setColorFilter(null);
                nextButton.setClickable(true);
                if (playerViews != null) {
                    playerViews.nextButton.setColorFilter(null);
                    playerViews.nextButton.setClickable(true);
                }
            }
        }
    }

    /**
     * Stops image loading and the request manager before the activity stops.
     */
    @Override
    protected void onStop() {
        imageLoader.stop();
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        imageLoader.pause();
        // Phones give back the saved orientation while in the background, and onResume locks
        // portrait again.
        if (!isTablet(this)) {
            setRequestedOrientation(originalOrientation);
        }

        try {
            unregisterReceiver(connectionDetector);
        } catch (Exception e) {

        }
    }

    public void showMessage(final String message) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    /**
     * Passes time straight to formatDuration, without the 1000 factor used for seek positions.
     */
    public void showTime(final int time) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(timeFormatter.formatDuration(time));
    }

    public void hideMessage() {
        messageView.setVisibility(View.GONE);
    }


    /**
     * In read-online mode the borrow is returned first, and the player closes whether the return
     * succeeded or failed.
     */
    @Override
    public void onBackPressed() {
        if (readOnline) {
            returnBorrowAndExit(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    closePlayer();
                }
            });
        } else {
            handleBackPressed();
        }
    }

    /**
     * Without a service, it marks the stop for a pending connection and leaves. While loading,
     * playback and the service are stopped. Otherwise the exit dialog is shown, or, if it was
     * never built, the default back action runs.
     */
    private void handleBackPressed() {
        if (musicService == null) {
            stopRequested = true;
            MusicService.stopService();
            finish();
        } else {
            if (musicService.isShowLoading()) {
                musicService.stopPlayback();
                MusicService.stopService();
                stopPlaybackService();
                finish();
            } else {
                if (exitDialog != null) {
                    exitDialog.show();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    private void returnBorrowAndExit(ResultCallback<Boolean> resultCallback) {
        if (libraryId != null) {
            returnBorrow(libraryId, resultCallback);
        } else {
            handleBackPressed();
        }
    }

    /**
     * After its first skipped event, a restored connection makes the service store its position
     * and reload the chapter; disconnect events change nothing.
     */
    protected class ConnectionDetector extends BroadcastReceiver {
        boolean firstEvent = true;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    boolean disconnected = intent.getBooleanExtra(
                            ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                    if (!firstEvent && musicService != null && !disconnected) {
                        musicService.updatePlayPosition();
                        musicService.reloadChapter();
                    }
                    firstEvent = false;
                }
            } catch (Exception e) {

            }
        }
    }

    private void reconnectService() {
        // Shows the loading state while binding again.
        setControlsVisible(true);
        bindPlaybackService();
    }

    public int getSeekValue() {
        return seekValue;
    }

    public void setSeekValue(int seekValue) {
        this.seekValue = seekValue;
    }

    public void showOverlay() {

        setControlsVisible(false);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * The limit is the buffered position minus a seventh, using integer division. Example: 700
     * gives 600, 10 gives 9, and 6 gives 6 because 6/7 is 0.
     */
    public int getSeekLimit(){
        int seekLimit = bufferedPosition - (bufferedPosition/7);
        return seekLimit;
    }

    /**
     * Hands the answer to update() as a PERMISSION_RESULT event.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Wraps the request code, permissions and grant results into a PERMISSION_RESULT event for
        // update().
        AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.PERMISSION_RESULT, new PermissionResult(requestCode, permissions, grantResults)));
    }

    /**
     * Next and previous events click the buttons, so they take the same path as a user tap.
     */
    @Override
    public void update(Observable observable, Object o) {
        AnalyticEvent analyticEvent;
        if (o instanceof AnalyticEvent) {
            analyticEvent = (AnalyticEvent) o;
            if (analyticEvent.getType() == AnalyticEvent.NEXT_EVENT) {
                nextButton.callOnClick();
            } else if (analyticEvent.getType() == AnalyticEvent.PREVIOUS_EVENT) {
                prevButton.callOnClick();
            } else if (analyticEvent.getType() == AnalyticEvent.PERMISSION_RESULT) {
                // handle permission event
                PermissionResult permissionResult = (PermissionResult) analyticEvent.getData();
                if (permissionResult != null) {
                    // Both permission kinds arrive with the same request code and are matched by their
                    // permission arrays. A storage denial closes the screen, while a phone denial
                    // is ignored.
                    if (permissionResult.getRequestCode() == RuntimePermissionHelper.REQUEST_CODE) {
                        if (Arrays.equals(permissionResult.getPermissions(), RuntimePermissionHelper.STORAGE_PERMISSIONS)) {
                            if (permissionResult.isGranted()) {
                                initAfterPermission();
                            } else {
                                finish();
                            }
                        }
                        if (Arrays.equals(permissionResult.getPermissions(), PHONE_PERMISSIONS)) {
                            if (permissionResult.isGranted()) {
                                registerPhoneReceiver();
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Renews the borrow with the session token; success and failure are only logged.
     */
    private void extendBorrow(String id) {
        melnevex.lib.ookbeeme.service.userapi.AuthSession userKey = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();
        final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ReadOnlineService.getInstance().extendBorrow(userKey, id);
        spiceManager.execute(request, new ResponseCallback<BorrowExtendResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                Logger.log("readonline", error.getMessage() + " (audio)");
            }

            @Override
            public void onSuccess(BorrowExtendResponse response) {
                Logger.log("readonline", "borrow extend success (audio)");
            }
        });
    }

    /**
     * Reports true on success and false on failure; the callback is optional.
     */
    private void returnBorrow(String id, final ResultCallback<Boolean> resultCallback) {
        melnevex.lib.ookbeeme.service.userapi.AuthSession userKey = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();
        final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ReadOnlineService.getInstance().returnBorrow(userKey, id);
        spiceManager.execute(request, new ResponseCallback<LibraryPostResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                Logger.log("readonline", error.getMessage() + " (audio)");
                if(resultCallback != null) {
                    resultCallback.onResult(false);
                }
            }

            @Override
            public void onSuccess(LibraryPostResponse response) {
                Logger.log("readonline", "return success (audio)");
                if(resultCallback != null) {
                    resultCallback.onResult(true);
                }
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        // In read-online mode, attaching posts the renewal loop at once, and detaching removes it.
        if (readOnline) {
            Logger.log("readonline", "onAttachedToWindow audio");
            handler.post(userLibraryRunnable);
        } else {
            Logger.log("readonline_fromLib", "onAttachedToWindow audio");
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (readOnline) {
            Logger.log("readonline", "onDetachedFromWindow audio");
            handler.removeCallbacks(userLibraryRunnable);
        } else {
            Logger.log("readonline_fromLib", "onDetachedFromWindow audio");
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returns "Buffet" when the flavor name equals AppConfig.FolderName, or when
     * getCurrentApp(null, 2) is 0; otherwise it returns "A-La-Carte".
     */
    private String getPlaybackMode() {
        String mode = "A-La-Carte";
        boolean isFn = AppConfig.getInstance().getFlavorName().equals(AppConfig.FolderName);
        boolean isInBuffet = AppSettings.getCurrentApp(null, 2) == 0;

        if (isFn) {
            mode = "Buffet";
        } else {
            if (isInBuffet) {
                mode = "Buffet";
            }
        }
        return mode;
    }

    /**
     * Uses the same test as getPlaybackMode, so the tracking branch and the mode label agree only
     * while both conditions stay the same.
     */
    private boolean isBuffetMode() {
        boolean result = false;
        boolean isFn = AppConfig.getInstance().getFlavorName().equals(AppConfig.FolderName);
        boolean isInBuffet = AppSettings.getCurrentApp(null, 2) == 0;

        if(isFn) {
            result = true;
        } else {
            if(isInBuffet) {
                result = true;
            }
        }
        return result;
    }


}

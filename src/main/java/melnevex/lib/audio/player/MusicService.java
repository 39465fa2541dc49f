/*
 * Runs audiobook playback as an Android service. Each chapter is streamed through its own
 * AudioDownload into the shared PlayerManager, and listening progress is saved per user and per
 * book. onStartCommand either handles a notification button action or, on first start, reads the
 * saved chapter on a background thread and posts loadCurrentChapter back to the main handler. A
 * chapter's DownloadListener.onStarted then initializes the player, and the chapterListener
 * callbacks restore the saved position, schedule periodic saves and report readiness. Navigation
 * methods move chapterIndex, roll it back when the target chapter is unavailable, and reload;
 * events fan out to PlayerEventListener observers, one of which keeps the ongoing notification
 * current.
 */
package melnevex.lib.audio.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import AppLog.Logger;
import melnevex.lib.AppUtils;
import melnevex.lib.R;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.format.FileFormat;
import melnevex.lib.AppContext;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ui.touch.AnalyticListener;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.AudioDownloadListener;
import melnevex.lib.v3.audio.AudioDownloadManager;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioLastseen;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.download.AudioDownload;
import melnevex.lib.v3.audio.player.download.DownloadListener;
import melnevex.lib.v3.download.tracker.DownloadTracker;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.StorageUtils;

public class MusicService extends Service implements Observer {
	/**
	 * Created with no Looper argument, so it posts to the thread that builds the service, which
	 * Android makes the main thread; chapter loading, the delayed seek in scheduleProgressUpdate
	 * and download resumption run there.
	 */
	private Handler handler = new Handler();
	private DownloadTracker tracker = new DownloadTracker();
	/**
	 * Only ever stored or read here; seekToPlayPosition sets it back to true each time playback is
	 * started.
	 */
	private boolean keepAlive = true;
	private boolean readOnline;
	private ContentChangeObserver.ChangeListener changeListener;
    /**
     * Set to true by checkDownloadProgress once the chapter files are complete, and reset in
     * onDestroy. While it is true, the multi-chapter branch of checkDownloadProgress does no more
     * work.
     */
    private boolean downloading = false;
    /**
     * True only between onPrepared and the next restartChapter or first-start load, which both
     * clear it before a chapter is reloaded.
     */
    private boolean prepared = false;
	
	public boolean isDownloading() {
		return downloading;
	}

	public DownloadTracker getTracker() {
		return tracker;
	}
	
	@Override
	public void update(Observable o, Object data) {
		if (data instanceof AnalyticEvent && ((AnalyticEvent) data).getType() == AnalyticEvent.TOGGLE_PLAYBACK) {
			togglePlayPause();
		}
	}
	
	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}
	
	public boolean isKeepAlive() {
		return keepAlive;
	}
	
	public boolean isPrepared() {
        return prepared;
    }
	
    
    public boolean isPlayingSample() {
        return playingSample;
    }

    public void setPlayingSample(boolean playingSample) {
        this.playingSample = playingSample;
    }

    public void setReadOnline(boolean readOnline) {
        this.readOnline = readOnline;
    }

    public void setChangeListener(ContentChangeObserver.ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void addObserver(PlayerEventListener observer) {
        observers.add(observer);
    }

    public boolean removeObserver(PlayerEventListener observer) {
        return observers.remove(observer);
    }

    /**
     * Reports audioPlayer.isBuffered() rather than isPlaying(); use isMediaPlaying to learn
     * whether audio is actually running.
     */
    public boolean isPlaying() {
        return audioPlayer == null ? false : audioPlayer.isBuffered();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    /**
     * Error codes handed to observers' onError when a navigation target chapter is not available:
     * CODE_OFFLINE when there is no network, CODE_ONLINE otherwise.
     */
    public static final int CODE_OFFLINE = 8;

    public static final int CODE_ONLINE = 9;

    public void stopPlayback() {
        try {
            try {
                // Saving comes first so the position is read while the player still holds it,
                // before stop and reset below. A failure to save must not block stopping.
                saveLastSeen();
            } catch (Exception ex) {
            }
            if (audioPlayer != null)
                audioPlayer.stop();
            try {
                if (audioPlayer != null) {
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.stop();
                    }
                    audioPlayer.reset();
                }
            } catch (Exception ex) {

            }
            started = false;
            // Setting stopped suppresses notification updates and makes onPrepared and
            // replayOrNext do nothing until resumeNotifications clears it again.
            stopped = true;
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
        }
    }

    public void resumeNotifications() {
        stopped = false;
    }

    public void setPlaybackListener(StateListener listener) {
        playbackListener = listener;
    }

    public List<AudioDownload> getChapterPlayers() {
        return chapterPlayers;
    }

    public PlayerManager getAudioPlayer() {
        return audioPlayer == null ? null : audioPlayer;
    }

    public void setServiceListener(ServiceListener listener) {
        serviceListener = listener;
    }

    public boolean canPlay() {
        return canPlay;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The field is already initialized at construction, so this only rebuilds the binder if it
        // was cleared; every bind returns the same LocalBinder.
        if (binder == null) {
            binder = new LocalBinder();
        }
        return binder;
    }

    /**
     * Non-null from the end of onCreate until onDestroy; the static helpers below use it to reach
     * the running service.
     */
    public static MusicService getInstance() {
        return instance;
    }

    /**
     * Player callbacks for the chapter being played, passed to audioPlayer.init when a chapter's
     * download starts; they drive progress saving, position restore and auto-advance.
     */
    private PlaybackListener chapterListener = new PlaybackListener() {

        @Override
        public void onCompleted() {
            // On Jelly Bean and newer, a completion reported while the position reads 0 seconds is
            // ignored, so a track that never really played does not advance the book.
            if (isOldAndroid() || getCurrentPosition() != 0) {
                notifyTrackCompleted();
                updateNotificationWithInfo();

                // autoPlayNext works as a one-shot veto: the notification's prev and next actions
                // clear it, and the next completion only re-arms it instead of advancing.
                // Otherwise, with autoRetry on, replayOrNext repeats or advances.
                if (!autoPlayNext) {
                    autoPlayNext = true;
                } else if (autoRetry) {
                	replayOrNext();
                }                
            }
        }

        @Override
        public void onStarted() {
            // Any pending progressRunnable is removed before posting, so only one periodic save
            // chain exists however often playback restarts.
            if (progressHandler == null) {
                progressHandler = new Handler();
            } else {
                try {
                    progressHandler.removeCallbacks(progressRunnable);
                } catch (Exception ex) {
                }
            }
            progressHandler.postDelayed(progressRunnable, progressIntervalMs);
            // While seeking (set by playNextChapter), the earlier start time is kept, so
            // getPlayPauseTime measures the whole session across chapter changes.
            if (!seeking) {
                mStartTime = System.currentTimeMillis();
            }
            Logger.log("ice.tag.audio", "mStartTime onStartTrack " + mStartTime);
        }

        @Override
        public void onPaused() {
            // A pause time is only recorded once a start time exists; the pause also ends the
            // seeking span.
            if (mStartTime != 0) {
                mPauseTime = System.currentTimeMillis();
                seeking = false;
                Logger.log("ice.tag.audio", "mPauseTime onPauseTrack " + mPauseTime);
            }
        }

        @Override
        public void onPlaybackError(int position, int current, int total) {
            if (audioPlayer != null) {
                // total is treated as milliseconds and stored in seconds, so a retry resumes near
                // that point. Example: total 90500 gives playPosition 90.
                playPosition = total / 1000;

                if (StorageUtils.isNetworkAvailable(MusicService.this) && currentChapter != null) {
                    // After a short fixed delay, reloads the same chapter with resume true, which
                    // keeps its in-progress download rather than closing it. This only happens
                    // when there is a network and a chapter is loaded.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadCurrentChapter(true);
                        }
                    }, 2488);
                }
            }
        }

        @Override
        public void onPrepared() {
            // Preparation results are ignored after stopPlayback until resumeNotifications runs.
            if (!stopped) {
                if (!seeking) {
                    mStartTime = System.currentTimeMillis();
                }
                Logger.log("ice.tag.audio", "mStartTime onPreparedTrack " + mStartTime);
                // Unless a caller asked to skip (seekChapter, playNextChapter with complete), the
                // user's book record is refreshed and the saved position for this chapter is
                // loaded from the database.
                if (!skipPrepare) {
                    loadingChapter = true;
                    // Looks up or creates the user's record for this book, fills its title from
                    // the book when empty, and stamps the recent-read date. The library database
                    // gets the same timestamp.
                    audioUserData = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getProfile().getUserId(), audioBook.getAudioId(), context, true);
                    if(TextUtils.isEmpty(audioUserData.getTitle()))
                        audioUserData.parseObAudioBook(audioBook);
                    audioUserData.setRecentReadDate(DateUtils.getCurrentIsoTime());
                    audioUserData.save(context);
                    OrmUserLibraryDatabaseManager
                            .getInstance(context, AppContext.getInstance().getUser().getUserId())
                            .updateReadedUserLibraryInfo(String.valueOf(audioUserData.getAudiobookId()),DateUtils.getCurrentIsoTime());                    
                    
                    chapters = audioUserData.getChapters(context);

                    // Chapter records are numbered from 1, so chapterIndex is offset by one.
                    // Example: chapterIndex 2 reads the record for chapter 3. The book id comes
                    // from AudioBookIssue.getCurrentAudiobook, not from audioBook.
                    ObAudioChapterData item = ObAudioChapterData.find(
                            ObAudioUserData
                                    .find(UserManager
                                                    .getInstance().getSession()
                                                    .getUser()
                                                    .getProfile()
                                                    .getUserId(),
                                            AudioBookIssue
                                                    .getCurrentAudiobook()
                                                    .getAudioId(), context,
                                            true).getId(), (chapterIndex + 1),
                            context);

                    if (item == null) {
                        playPosition = 0;
                    } else {
                        playPosition = item.getLastseen();
                    }
                } else {
                    skipPrepare = false;
                }
                // Durations and positions here are whole seconds. Example: totalDuration 600 and a
                // saved position of 599 gives 599 >= 598, so playback restarts at 0.
                canPlay = true;
                totalDuration = getDuration();
                // Restart from the beginning when the saved position is at the very end
                if (playPosition >= totalDuration - 2) {
                    playPosition = 0;
                }
                prepared = true;

                // After a one-second delay, seeks to playPosition, and also starts playback when
                // resumeOnPrepare is set.
                scheduleProgressUpdate();
                
                chapterLoading = false;
                setPreparing(false);
                
                // Service callbacks run on a separate thread, so onServiceReady must not touch
                // views directly.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        notifyServiceCallbacks();
                    }
                });
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
                updateNotificationWithInfo();
            }
        }

        @Override
        public void onLoaded() {
            checkDownloadProgress();
        }
    };

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * showLoading gates all navigation: selectChapter, playNextChapter, skipToPrevious and
     * seekChapter do nothing while it is true, and the notification shows a loading status.
     */
    private void setPreparing(boolean preparing) {
        showLoading = preparing;
    }

    public void selectChapter(int index) {
        selectChapter(index, false);
    }

    /**
     * Jumps to a chapter, wrapping the index by the chapter count. Example: 5 chapters and index 7
     * select chapter index 2. Playback is paused first, and resumeOnPrepare remembers whether it
     * was running so onPrepared's scheduled seek can restart it.
     */
    public void selectChapter(int index, boolean skipLoad) {
        if (!isShowLoading()) {
            setPlayingSample(true);
            int oldIndex = chapterIndex;
            skipPrepare = skipLoad;
            resumeOnPrepare = isMediaPlaying();
            pausePlayback();
            previousChapterIndex = chapterIndex;
            chapterIndex = index % chapterPlayers.size();
            // A locked chapter (one that is not available) restores the old index and reports
            // CODE_OFFLINE or CODE_ONLINE; previousChapterIndex still ends up holding the
            // attempted move's origin.
            if (!isChapterLocked()) {
                playPosition = 0;
                // playPosition is cleared before resetPosition reloads, so onPrepared starts at 0
                // unless a saved position is loaded from the database.
                resetPosition();
                notifyChapterChanged(oldIndex, chapterIndex);
            } else {
                chapterIndex = previousChapterIndex;
                if (!StorageUtils.isNetworkAvailable(this)) {
                    notifyError(CODE_OFFLINE);
                } else {
                    notifyError(CODE_ONLINE);
                }
            }
        }
    }

    /**
     * Reads chapterPlayers at chapterIndex, so callers must set chapterIndex to the target first
     * and restore it if this returns true.
     */
    private boolean isChapterLocked() {
        return !chapterPlayers.get(chapterIndex).isAvailable();
    }

	public void skipToNext(boolean complete) {
        playNextChapter(false, complete);
    }

    /**
     * Advances one chapter. With complete (track finished) the saved position is not reloaded and
     * playback resumes automatically; otherwise the current state decides whether to resume, and
     * playback is paused.
     */
    public void playNextChapter(boolean skipLoad, boolean complete) {
        if (isShowLoading()) {
            return;
        }
        // Nothing happens on the last chapter, so the modulo below never wraps in practice.
        if (getChapterPlayers().size() == getChapterIndex() + 1) {

            return;
        }

        // seeking keeps mStartTime from being reset by the next onStarted or onPrepared.
        seeking = true;
        setPlayingSample(true);
        // Skipping the save when skipLoad is set leaves the chapter's stored position as it was.
        if (!skipLoad) {
            saveLastSeen();
        }
        skipPrepare = skipLoad;
        if (complete) {
            skipPrepare = true;
            resumeOnPrepare = true;
        } else {
            resumeOnPrepare = isMediaPlaying();
            pausePlayback();
        }

        previousChapterIndex = chapterIndex;
        chapterIndex = (chapterIndex + 1) % chapterPlayers.size();
        if (!isChapterLocked()) {
            playPosition = 0;
            resetPosition();

            notifyNext();
        } else {
            chapterIndex = previousChapterIndex;
            if (!StorageUtils.isNetworkAvailable(this)) {
                notifyError(CODE_OFFLINE);
            } else {
                notifyError(CODE_ONLINE);
            }
        }
    }

    /**
     * Moves back one chapter and does nothing at index 0. The position is saved and playback
     * paused first, and resumeOnPrepare records whether to restart after loading.
     */
    public void skipToPrevious() {
        if (isShowLoading())
            return;
        if (getChapterIndex() == 0) {
            return;
        }
        setPlayingSample(true);
        saveLastSeen();
        resumeOnPrepare = isMediaPlaying();

        pausePlayback();

        previousChapterIndex = chapterIndex;

        chapterIndex--;
        // Adds the size before the modulo so the result is never negative. Example: size 6 and
        // index 3 give (2 + 6) % 6 = 2.
        chapterIndex = (chapterIndex + chapterPlayers.size())
                % chapterPlayers.size();
        if (!isChapterLocked()) {
            playPosition = 0;
            resetPosition();
            notifyPrevious();
        } else {
            chapterIndex = previousChapterIndex;
            if (!StorageUtils.isNetworkAvailable(this)) {
                notifyError(CODE_OFFLINE);
            } else {
                notifyError(CODE_ONLINE);
            }
        }
    }

    /**
     * pos is in seconds. On the current chapter it seeks in place and saves. On another chapter it
     * stores pos and reloads with skipPrepare set, so onPrepared keeps pos instead of loading the
     * saved position, and scheduleProgressUpdate then seeks there.
     */
    public void seekChapter(int chapterIndex, long pos) {
        if (chapterIndex == this.chapterIndex) {
            seekTo(pos, true);
            // When playback should resume, seekToPlayPosition seeks to the same spot again and
            // starts playing.
            if(resumeOnPrepare){
            	seekToPlayPosition();
            }
        } else {
            if (isShowLoading()) {
                return;
            }
            previousChapterIndex = this.chapterIndex;
            this.chapterIndex = chapterIndex;

            playPosition = (int) pos;

            if (!isChapterLocked()) {
                skipPrepare = true;
                resetPosition();
            } else {
                this.chapterIndex = previousChapterIndex;
                if (!StorageUtils.isNetworkAvailable(this)) {
                    notifyError(CODE_OFFLINE);
                } else {
                    notifyError(CODE_ONLINE);
                }
            }
        }
    }

    public boolean isAutoPlayNext() {
        return shuffleMode;
    }

    public void setAutoPlayNext(boolean autoPlayNext) {
        this.shuffleMode = autoPlayNext;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isStopRequested() {
        return wasFinished;
    }

    public boolean isRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(boolean repeatMode) {
        this.repeatMode = repeatMode;
    }

    public boolean isChapterLoading() {
        return chapterLoading;
    }

    public boolean isChapterFailed() {
        return chapterFailed;
    }

    public boolean isAllowSwitch() {
        return allowSwitch;
    }

    public void setAllowSwitch(boolean allowSwitch) {
        this.allowSwitch = allowSwitch;
    }

    public void addServiceCallback(ServiceCallback callback) {
        // Add and remove lock the list so notifyServiceCallbacks, which runs on its own thread,
        // can copy it consistently.
        synchronized (serviceCallbacks) {
            serviceCallbacks.add(callback);
        }
    }

    public void removeServiceCallback(ServiceCallback callback) {
        synchronized (serviceCallbacks) {
            serviceCallbacks.remove(callback);
        }
    }

    /**
     * A copy of the list is iterated, so a callback may add or remove callbacks from onReady.
     */
    public void notifyServiceCallbacks() {
        if (serviceCallbacks != null && !serviceCallbacks.isEmpty()) {
            List<ServiceCallback> copy;
            synchronized (serviceCallbacks) {
                copy = new ArrayList<ServiceCallback>(serviceCallbacks);
            }
            for (final ServiceCallback callback : copy) {
                callback.onServiceReady();
            }
        }
    }

    /**
     * Implementations are called from a background thread started in onPrepared once a chapter is
     * ready.
     */
    interface ServiceCallback {
        public void onServiceReady();
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public boolean hasPlayer() {
        return audioPlayer != null;
    }

    public AudioBookIssue getAudioBook() {
        return audioBook;
    }

    public AudioBookIssue getAudioBookSession() {
        return audioBook;
    }

    public void setAudioBook(AudioBookIssue audioBook) {
        this.audioBook = audioBook;
    }

    @Override
    @TargetApi(14)
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
        notificationManager.cancel(NOTIFICATION_ID);
        this.stopSelf();
    }

    public boolean isNetworkConnected() {
        // Returns false when there is no active network, and also when one exists but is not
        // connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isAutoPlay() {
        return autoPlayNext;
    }

    public void setAutoPlay(boolean autoPlayNext) {
        this.autoPlayNext = autoPlayNext;
    }

    public void setSkipPrepare(boolean skipPrepare) {
        this.skipPrepare = skipPrepare;
    }

    public boolean isSkipPrepare() {
        return skipPrepare;
    }

    /**
     * Refers to the service itself; it is the Context passed to storage, database and notification
     * calls.
     */
    private Context context = this;
    private AudioManager audioManager;
    private AudioBookIssue audioBook;
    private MediaPlayer player;

    private TrackListener playerCallback;

    /**
     * Static so stopService can stop and reset the player; onCreate takes the PlayerManager
     * singleton and onDestroy nulls it.
     */
    private static PlayerManager audioPlayer;
    private boolean autoAdvance = true;
    private boolean skipPrepare = false;
    
    private int chapterIndex = 0;
    private int previousChapterIndex = 0;
    /**
     * Index of the chapter being downloaded in the background, or -1 when downloads follow the
     * playing chapter. onProgress uses it to label progress, and a download's onStarted resets it.
     */
    private int overrideChapterIndex = -1;
    private long unusedTime;

    public enum PlayerState {
        Idle, PlaySample, Player
    };

    private PlayerState playerState = PlayerState.Idle;

    private int retryCount = 0;
    private boolean resumeOnPrepare = false;
    private boolean shuffleMode = true;
    private boolean repeatMode = false;

    /**
     * Static handle to the running service, assigned at the end of onCreate and cleared in
     * onDestroy.
     */
    private static MusicService instance = null;
    private static final String TAG = "MusicService";
    private AudioDownload currentChapter;
    private ArrayList<PlayerEventListener> observers = new ArrayList<PlayerEventListener>();

    
    /**
     * Registered on itself in onCreate so that playback, navigation and buffering events refresh
     * the notification. The empty callbacks ignore their events.
     */
    private PlayerEventListener playerListener = new PlayerEventListener() {
		
		@Override
		public void onPaused() {
			updateNotificationWithInfo();
		}
		
		@Override
		public void onStarted() {
			updateNotificationWithInfo();
		}
		
		@Override
		public void onPrevious() {
			updateNotificationWithInfo();
		}
		
		@Override
		public void onNext() {
			updateNotificationWithInfo();
		}

		@Override
		public void onPreparing() {
			
		}

		@Override
		public void onExit() {
			
		}

		@Override
		public void onProgressUpdated() {
			
		}

		@Override
		public void onStopped() {
			updateNotificationWithInfo();
		}

		@Override
		public void onBufferingFinished() {
			updateNotificationWithInfo();
		}

		@Override
		public void onChapterDownloaded() {
			
		}

		@Override
		public void onDownloadCompleted() {
			
		}

		@Override
		public void onBufferingStarted() {
			updateNotificationWithInfo();
		}

		@Override
		public void onTrackCompleted() {
			updateNotificationWithInfo();	
		}

		@Override
		public void onChapterChanged(int oldIndex, int newIndex) {
			updateNotificationWithInfo();	
		}

		@Override
		public void onPositionChanged(long lastPosition, long position) {
			
		}

		@Override
		public void onStateChanged(PlayerState state) {
			
		}

		@Override
		public void onChapterProgress(AudioDownload chapterPlayer, int chapterNumber,
				int loaded) {
			
		}

		@Override
		public void onError(int error) {
			
		}

		@Override
		public void onRunRequested(Runnable runnable) {
			
		}
	};
    /**
     * Cleared by the notification's prev and next actions and re-armed by the next track
     * completion or by replayOrNext, so one manual skip is not followed by an automatic advance.
     */
    private boolean autoPlayNext = true;
    private boolean allowSwitch = false;
    private boolean autoRetry = true;

    /**
     * Guarded by its own monitor in add, remove and notifyServiceCallbacks.
     */
    private ArrayList<ServiceCallback> serviceCallbacks = new ArrayList<MusicService.ServiceCallback>();

    public boolean hasCurrentChapter() {
        return currentChapter != null && currentChapter.isRunning();
    }

    private Handler progressHandler;
    private int unusedCounter = 0;
    /**
     * Period, in milliseconds, of the position save loop while a track plays.
     */
    private final int progressIntervalMs = 5000;

    // Saves the listening position periodically while a track is playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            saveLastSeen();
            // Re-posts itself, so saving continues every interval until onStarted replaces it or
            // onDestroy removes it.
            progressHandler.postDelayed(this, progressIntervalMs);
        }
    };

    public void updatePlayPosition() {
        // The player reports milliseconds; playPosition keeps whole seconds. Example: 125400
        // becomes 125.
        playPosition = audioPlayer.getCurrentPosition() / 1000;
    }

    /**
     * Attaches the chapter at chapterIndex to this service. With resume false, when the active
     * download is for a different file, the chapter closes and cancels its download first so a
     * fresh one starts. An empty chapter list shuts the service down through onDestroy.
     */
    public void loadCurrentChapter(boolean resume) {
        if (chapterPlayers != null && chapterPlayers.size() > 0) {
            currentChapter = chapterPlayers.get(chapterIndex);

            if (currentChapter != null) {
                try {
                    // Any failure in the file-name comparison is logged and the chapter is still
                    // attached.
                    if (!resume && !currentChapter.getFile().getName().equals(currentChapter.getActiveDownload().getFile().getName())) {
                        currentChapter.close();
                        currentChapter.cancelDownload();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                currentChapter.attach(this);
            }
        } else {
            onDestroy();
        }
    }

    /**
     * When the active download is this chapter's file and the file is incomplete, the download is
     * paused and, on the handler, resumed from the player's buffered position. When the active
     * download is for another file, the chapter's download restarts.
     */
    public void reloadChapter() {
        try {
            currentChapter = chapterPlayers.get(chapterIndex);

            if (currentChapter.getActiveDownload().getFile().getName()
                    .equals(currentChapter.getFile().getName())) {

                // Comparing the file length with the content length tells whether the file is
                // complete; a complete file needs no action.
                if (currentChapter.getFile().length() != currentChapter.getContentLength()) {
                    currentChapter.getDownloadTask().pause();

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            currentChapter.getDownloadTask().resumeFrom(
                                    audioPlayer.getBufferedPosition());
                            currentChapter.resumeDownload();
                        }
                    });
                }
            } else {
                currentChapter.restartDownload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDownloading(boolean downloading) {
        // Stores the flag and, when the configured id equals StorageManager.folderName, also
        // records it in AppPrefs under the book's audio id for the audio format.
        this.downloading = downloading;
        
        if (AppConfig.getInstance().getMeId().equals(StorageManager.folderName)) {
        	final boolean value = downloading;
	       	Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					AppPrefs.setBooleanFlag(MusicService.this, audioBook.getAudioId()+"", FileFormat.Audio, value);
				}
			});
	       	t.run();
        }
    }

    public void downloadChapter(int index) {
        // Only starts a download when there is a network and the chapter is not yet available;
        // overrideChapterIndex makes progress events report this chapter.
        if (isNetworkConnected()) {
            AudioDownload player = chapterPlayers.get(index);
            if (!player.isAvailable()) {
                overrideChapterIndex = index;
                player.startDownload();
            }
        }
    }

    /**
     * Called after a chapter loads or finishes downloading, and keeps downloading the book chapter
     * by chapter in the background. With a network, it either reports the book complete or moves
     * overrideChapterIndex to the next chapter and starts that download.
     */
    public void checkDownloadProgress() {
    	if (!isNetworkConnected()) {
    		return;
    	}
    	
        try {
            if (audioBook != null) {
                int chaptersLength = audioBook.getChapters().size();

                // For a single-chapter book, completion means the current chapter's file has
                // reached its content length.
                if (chaptersLength <= 1) {
                    if (currentChapter.getFile().length() >= currentChapter.getContentLength()) {
                        downloading = true;

                        notifyChapterFinished();

                    }
                } else {

                    if (!isDownloading()) {
                        long downloaded = 0;
                        long total = 0;
                        // Sums every chapter's file length and content length. A total of 0 means
                        // no length is known yet, and nothing is done.
                        for (AudioDownload player : chapterPlayers) {
                            downloaded += player.getFile().length();
                            total += player.getContentLength();
                        }

                        if (total == 0) {
                            return;
                        }

                        // With everything downloaded, AudioDownloadManager becomes the completion
                        // listener unless one was set, and notifyChapterFinished marks the book
                        // downloaded.
                        if (downloaded == total) {
                            downloading = true;
                            if(audioCompleteListener==null)
                            	setAudioCompleteListener(AudioDownloadManager.getInstance());
                            notifyChapterFinished();
                        } else {

                            // The first pass starts from the playing chapter and pauses its
                            // download so the next chapter can download.
                            if (overrideChapterIndex == -1) {
                                overrideChapterIndex = chapterIndex;
                                currentChapter.pauseDownload();
                            }

                            // Rotates to the next chapter, wrapping from the last to 0. Example: 4
                            // chapters with override 3 go to 0; with override 1 they go to 2.
                            if (overrideChapterIndex == chaptersLength - 1) {
                                overrideChapterIndex = 0;
                            } else {
                                overrideChapterIndex++;
                            }

                            overrideChapterIndex = overrideChapterIndex % chapterPlayers.size();

                            AudioDownload player = chapterPlayers.get(overrideChapterIndex);

                            // A chapter that is already complete is skipped by recursing, so the
                            // scan moves on until it reaches a chapter whose file length differs
                            // from its content length, then starts that download.
                            if (player.getFile().length() == player.getContentLength()) {
                                Logger.log("Download.audio", player.getFile().getName()
                                        + " is loaded, go find next chapter");

                                checkDownloadProgress();

                            } else {
                                Logger.log("Download.audio", player.getFile().getName()
                                        + " is start downloading");
                                player.startDownload();

                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Playback position in whole seconds; it is multiplied by 1000 whenever it is handed to the
     * player.
     */
    private long playPosition = 0;

    public int getPlayPauseTime() {
    	Logger.log("ice.tag.audio", "mStartTime getPlayPauseTime " + mStartTime);
        // Elapsed seconds between the last start and the last pause. Example: start at 10000 ms
        // and pause at 70000 ms give 60.
        return (int)(mPauseTime - mStartTime) / 1000;
    }

    private long mPauseTime;
    private Intent lastIntent;
    private long mStartTime;

    public void scheduleProgressUpdate() {
        // The one-second delay gives the newly prepared player time before seeking. If
        // resumeOnPrepare is set, it seeks and starts playback; otherwise it only seeks. Observers
        // then get a progress update.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (resumeOnPrepare) {                	
                	seekToPlayPosition();
                } else if (audioPlayer != null) {
                	audioPlayer.seekTo(((int) playPosition) * 1000);
                }
                
                notifyProgress();
            }
        }, 1000);
    }

    private void registerRemoteControl() {
        // Before Lollipop, media buttons are routed to RemoteControlReceiver through AudioManager.
        // On Lollipop and newer, an active MediaSessionCompat takes the same receiver as a
        // broadcast PendingIntent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            audioManager.registerMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));
        } else {
            Intent intent = new Intent(this, RemoteControlReceiver.class );
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 10237948, intent, 0);

            mediaSession = new MediaSessionCompat(this, "ObMusicService");
            mediaSession.setMediaButtonReceiver(pendingIntent);
            // Advertises play, pause, toggle, next, previous and play-from-media-id so the system
            // delivers those media button events.
            final PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    )
                    .build();
            mediaSession.setPlaybackState(state);
            mediaSession.setActive(true);
        }
    }

    private MediaSessionCompat mediaSession;

    private void unregisterRemoteControl() {
        // Mirrors registerRemoteControl by version; on newer releases the session is released
        // instead of unregistered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (audioManager != null)
                audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));

        } else {
            if (mediaSession != null) {
                mediaSession.release();
            }

        }
    }

    @Override
    public void onCreate() {
        // Joins the analytics observable for toggle events, takes the shared player, asks for
        // lasting audio focus, registers media buttons and hooks the notification listener. The
        // chapter players are rebuilt only when the current book differs from audioBook.
        super.onCreate();
        AnalyticsObservable.getInstance().addObserver(this);
        started = false;
        audioPlayer = PlayerManager.getInstance();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        registerRemoteControl();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        addObserver(playerListener);
        
        if (audioBook == null || audioBook.getAudioId() != AudioBookIssue.getCurrentAudiobook().getAudioId()) {
            // Playing audio from another book is paused before the switch so it is not left
            // running under the new book.
            if (isMediaPlaying()) {
                togglePlayPause();
            }

            audioBook = AudioBookIssue.getCurrentAudiobook();
            loadChapterPlayers();
        }
        
        // instance is published last, so getInstance returns null until setup has finished.
        instance = this;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateNotificationWithInfo() {
        if (!paused && !isOldAndroid() && !stopped) {
            try {
                updateNotification(chapterPlayers.get(getChapterIndex()).getTitle(), chapterPlayers.get(getChapterIndex()).getArtist(),
                		isShowLoading() ? "Loading, plase wait" : "");
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateNotification(String title, String artist, String status) {
        if (paused || isOldAndroid() || stopped) {
            return;
        }

        Intent i = new Intent(this, PlaybackActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent prevIntent = new Intent(this, MusicService.class);
        Intent playIntent = new Intent(this, MusicService.class);
        Intent nextIntent = new Intent(this, MusicService.class);
        Intent exitIntent = new Intent(this, MusicService.class);

        // onStartCommand reads the AudioAction extra to tell the buttons apart.
        prevIntent.putExtra("AudioAction", "audio_prev");
        playIntent.putExtra("AudioAction", "audio_play");
        nextIntent.putExtra("AudioAction", "audio_next");
        exitIntent.putExtra("AudioAction", "audio_exit");

        // Each action uses its own request code: PendingIntent matching ignores extras, so four
        // intents to the same service with one code would collapse into a single PendingIntent.
        PendingIntent pendingPrevIntent = PendingIntent.getService(context, 1001, prevIntent, 0);
        PendingIntent pendingPlayIntent = PendingIntent.getService(context, 1002, playIntent, 0);
        PendingIntent pendingNextIntent = PendingIntent.getService(context, 1003, nextIntent, 0);
        PendingIntent pendingExitIntent = PendingIntent.getService(context, 1004, exitIntent, 0);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1005, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The small icon is chosen from the current playing state on every refresh.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context).setAutoCancel(false).setSmallIcon(isMediaPlaying() ?
                R.drawable.noti_pause : R.drawable.noti_play)
                .setContentTitle(audioBook.getTitle()).setContentText(audioBook.getAuthor()).setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        // The RemoteViews object is built once and reused, so later refreshes only overwrite
        // texts, images and click targets.
        if (remoteViews == null) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.notification_audio_player);
        }
        remoteViews.setTextViewText(R.id.txtTitle, title);
        remoteViews.setTextViewText(R.id.txtArtist, artist);
        remoteViews.setTextViewText(R.id.txtStatus, status);
        // While loading, the status line is replaced with a fixed loading message whatever status
        // was passed.
        if (isShowLoading()) {
        	remoteViews.setTextViewText(R.id.txtStatus, "Loading, please wait...");
        }

        remoteViews.setOnClickPendingIntent(R.id.btnExit, pendingExitIntent);

        // The cover is fetched only until it has loaded once. The first refresh completes inside
        // the image callback, and later ones reuse the stored bitmap in the else branch.
        if (albumArt == null) {
            ImageLoader.getInstance().loadImage(audioBook.getCoverUrl(), AppConfig.getInstance().getImageOptions().build(), new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    try {
                        albumArt = loadedImage;
                        remoteViews.setImageViewBitmap(R.id.imgCover, albumArt);
                        // The background image is a blurred copy of the cover made with radius 20.
                        remoteViews.setImageViewBitmap(R.id.imgBackground, AppUtils.blurBitmap(context, loadedImage, 20));
                        remoteViews.setImageViewResource(R.id.btnPlay, isMediaPlaying() ?
                                R.drawable.noti_play : R.drawable.noti_pause);
                        remoteViews.setOnClickPendingIntent(R.id.btnPrev, pendingPrevIntent);
                        remoteViews.setOnClickPendingIntent(R.id.btnPlay, pendingPlayIntent);
                        remoteViews.setOnClickPendingIntent(R.id.btnNext, pendingNextIntent);

                        // The Notification object is built once and then mutated, so the builder's
                        // content is set only on the first build.
                        if (notification == null)
                            notification = builder.build();
                        notification.icon = isMediaPlaying() ?
                                R.drawable.noti_pause : R.drawable.noti_play;
                        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all; it
                        // is cancelled explicitly in stopPlayback, onTaskRemoved and onDestroy.
                        notification.flags = Notification.FLAG_NO_CLEAR;
                        notification.bigContentView = remoteViews;
                        // stopped is checked again because the image may finish loading after
                        // playback was stopped.
                        if (!stopped) {
                            notificationManager.notify(NOTIFICATION_ID, notification);
                        }

                    } catch (Exception e) {
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            // Same steps as the image callback, run at once because the cover is already stored.
            remoteViews.setImageViewResource(R.id.btnPlay, isMediaPlaying() ?
                    R.drawable.noti_play : R.drawable.noti_pause);
            remoteViews.setOnClickPendingIntent(R.id.btnPrev, pendingPrevIntent);
            remoteViews.setOnClickPendingIntent(R.id.btnPlay, pendingPlayIntent);
            remoteViews.setOnClickPendingIntent(R.id.btnNext, pendingNextIntent);

            if (notification == null)
                notification = builder.build();
            notification.icon = isMediaPlaying() ?
                    R.drawable.noti_pause : R.drawable.noti_play;
            notification.flags = Notification.FLAG_NO_CLEAR;
            notification.bigContentView = remoteViews;
            if (!stopped) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

        }
    }

    /**
     * Creates one AudioDownload per chapter of audioBook, in chapter order, so list indices match
     * chapterIndex. Each one forwards UI work and download events back to this service.
     */
    private void loadChapterPlayers() {
        if (audioBook != null) {
            chapterPlayers = new ArrayList<AudioDownload>();
            for (final AudioChapter chapter: audioBook.getChapters()) {
                final AudioDownload player = new AudioDownload(audioBook.getAudioId(), chapter, context);
                player.register(new AudioDownload.UiRunner() {

					@Override
					public void runOnUi(Runnable runnable) {
						// Work the download wants on the UI thread is handed to observers through
						// onRunRequested.
						notifyRunnable(runnable);
					}
				}, activity);
                player.addListener(new DownloadListener() {
                    // Per-chapter flag, so the database record for a finished download is written
                    // once.
                    boolean downloadFinished = false;

                    @Override
                    public void onStarted() {
            			// onStarted tells the chapter-change listener, clears the
            			// background-download override, and initializes the shared player on this
            			// chapter with chapterListener.
            			if(chapterChangeListener!=null){
            				chapterChangeListener.onChapterChanged(chapter.getNumber());
            			}
            			overrideChapterIndex = -1;
            			audioPlayer.init(MusicService.this, player, chapterListener);
                    }
                    
					@Override
					public void onCompleted() {
						// A finished chapter notifies observers and then lets
						// checkDownloadProgress move on to the next incomplete chapter.
						notifyChapterDownloaded();
						checkDownloadProgress();

						if (!downloadFinished && AudioBookIssue.getCurrentAudiobook() != null) {

							Thread t = new Thread(new Runnable() {
	
								@Override
								public void run() {
									// The database write runs on a background thread. It finds the
									// user's book record, then this chapter's record by number,
									// creating it if absent, and stores the file path with the
									// downloaded flag.
									Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
									ObAudioUserData item = ObAudioUserData.find(
											UserManager.getInstance().getSession()
													.getUser().getProfile().getUserId(),
											AudioBookIssue.getCurrentAudiobook()
													.getAudioId(), context, true);
									item.save(context);
	
									ObAudioChapterData chapterData = null;
									for (ObAudioChapterData data : ObAudioChapterData.findAll(item.getId(), context)) {
										if (data.getChapter() == chapter.getNumber()) {
											chapterData = data;
											break;
										}
									}
	
									if (chapterData == null) {
										chapterData = new ObAudioChapterData(item,
												chapter);
									}
	
									chapterData.setDownloaded(true);
									chapterData.setPath(player.getFile()
											.getAbsolutePath());
	
									chapterData.save(context);
									downloadFinished = true;
									canPlay = true;
								}
							});
							t.start();
						}
					}
					
					@Override
					public void onCancelled() {
					}
					
					@Override
					public void onReady() {
						// The download reports it is ready, which ends the loading state that
						// blocks navigation.
						setPreparing(false);
					}
					
					@Override
					public void onDataReceived(byte[] bytes) {
						// Null or empty chunks are dropped; every other chunk is fed straight to
						// the player.
						if (bytes == null || bytes.length == 0) return;
						audioPlayer.writeData(bytes);
					}

					@Override
					public void onError(int progress) {
						
					}
					
					@Override
					public void onProgress(AudioDownload player, int loaded) {
						// Progress is labelled with the background-download chapter when one is
						// set, otherwise with the playing chapter.
						int chapterNumber = overrideChapterIndex == -1 ? chapterIndex
								: overrideChapterIndex;
						notifyChapterProgress(player, chapterNumber, loaded);
					}

					@Override
					public void onPaused() {
						
					}

					@Override
					public void onResumed() {
						
					}
                });
                chapterPlayers.add(player);
            }
        }
    }

    private Notification notification;
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Pause when another app takes the audio focus for good
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS && isMediaPlaying()) {
                togglePlayPause();
            }
        }
    };

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || isOldAndroid()) {
            return 0;
        }

        // Observers hear onPreparing on every handled start, including button presses.
        notifyPreparing();

        try {
            if (intent.hasExtra("AudioAction")) {
                if (intent.getStringExtra("AudioAction").equals("audio_prev")) {
                    // Clearing autoPlay makes the next track completion re-arm auto-advance
                    // instead of skipping again.
                    setAutoPlay(false);
                    skipToPrevious();
                } else if (intent.getStringExtra("AudioAction").equals("audio_next")) {
                    setAutoPlay(false); 
                    skipToNext(false);
                } else if (intent.getStringExtra("AudioAction").equals("audio_play")) {
                    // The TrackListener set through setMediaPlayer is told first when its
                    // MediaPlayer is playing; then playback toggles.
                    if (player != null && player.isPlaying()) {
                    	playerCallback.onTrack();
                    }
                    togglePlayPause();
                } else if (intent.getStringExtra("AudioAction").equals("audio_exit")) {
                    notifyExit();
                }
                return START_STICKY;
            }

            // started stays true until onDestroy or stopPlayback, so repeated plain starts do not
            // reload the book.
            if (!started) {
                started = true;
                canPlay = true;
                setPreparing(true);

                Context serviceContext = context;
                if (context == null) {
                    serviceContext = this;
                }
                // Same book check as onCreate, for starts that arrive after the current audiobook
                // changed.
                if (audioBook == null || audioBook.getAudioId() != AudioBookIssue.getCurrentAudiobook().getAudioId()) {
                    if (isMediaPlaying()) {
                        togglePlayPause();
                    }

                    audioBook = AudioBookIssue.getCurrentAudiobook();
                    loadChapterPlayers();
                }

                // A loader still running from an earlier start is interrupted and replaced.
                if (loaderThread != null) {
                    loaderThread.interrupt();
                    loaderThread = null;
                }
                if (loaderThread == null) {

                    final Context startContext = serviceContext;

                    loaderThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the last-seen record off the main thread. With no record, one
                            // pointing at chapter 0 is saved; any failure also falls back to
                            // chapter 0.
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                            try {
                                lastSeen = ObAudioLastseen.find(UserManager.getInstance().getSession().getUser().getProfile().getUserId(), audioBook.getAudioId(), startContext);
                                previousChapterIndex = chapterIndex;

                                if (lastSeen == null) {
                                    lastSeen = new ObAudioLastseen();
                                    lastSeen.setAudiobookId(audioBook.getAudioId());
                                    lastSeen.setChapter(0);
                                    lastSeen.setUserId(UserManager.getInstance().getSession().getUser().getProfile().getUserId());
                                    lastSeen.save(startContext);
                                    chapterIndex = 0;
                                } else {
                                    // saveProgress stores the 0-based index here, and that value
                                    // is used directly as chapterIndex. A freshly created record
                                    // holds 0.
                                    chapterIndex = lastSeen.getChapter();
                                }
                            } catch (Exception ex) {
                                chapterIndex = 0;
                            }
                            loadingChapter = false;
                            // A stored index past the chapter list, for example after the book
                            // changed, falls back to the first chapter.
                            if (chapterIndex >= chapterPlayers.size()) {
                                chapterIndex = 0;
                            }
                            prepared = false;

                            // Loading the chapter and updating the notification go back to the
                            // handler's thread.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    loadCurrentChapter(false);
                                    updateNotificationWithInfo();

                                }
                            });

                        }
                    });
                    loaderThread.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return START_STICKY;
    }

    private Thread loaderThread;


    public void pausePlayback() {
        // Pauses the player. When it is buffered, playPosition is refreshed from the player, or
        // zeroed when the stored position lies outside the track's duration, and observers and the
        // playback listener are told.
        audioPlayer.pause();
        if (audioPlayer.isBuffered()) {

            if (playPosition >= 0 && playPosition < audioPlayer.getDuration() / 1000)
                playPosition = audioPlayer.getCurrentPosition() / 1000;
            else
                playPosition = 0;

            notifyPaused();

            if (playbackListener != null) {
                playbackListener.onPause(false);
            }
        }
    }

    public void releasePlayer() {
        // Cancels and closes the current chapter's download before releasing and resetting the
        // player; currentChapter must already be set.
        if (audioPlayer != null) {
            currentChapter.cancelDownload();
            currentChapter.close();
            audioPlayer.release();
            audioPlayer.reset();

        }
    }

    public void seekToPlayPosition() {
        try {
            // Seconds to milliseconds. Example: playPosition 125 seeks to 125000 and then plays.
            // Failures are only logged.
            long t = playPosition * 1000;

            audioPlayer.seekTo((int) t);
            audioPlayer.play();

            if (playbackListener != null) {
                playbackListener.onPlay();
            }
            keepAlive = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void resetPosition() {
        restartChapter(0);
    }

    private void restartChapter(int index) {
        // Stops playback, shows loading and clears prepared before reattaching the chapter at
        // chapterIndex, so onPrepared will fire for the new chapter.
        audioPlayer.stop();
        setPreparing(true);
        try {
            prepared = false;
            loadCurrentChapter(false);
            updateNotificationWithInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void replayOrNext() {
        // Runs after a track completes. In repeat mode it rewinds the same chapter to 0, saving
        // that, and plays. Otherwise, when auto-play is armed, it marks the chapter complete and
        // moves to the next one, which resumes on its own.
        if (!stopped) {
            if (isRepeatMode()) {
	           	pausePlayback();
	            seekTo(0, true);
	           	seekToPlayPosition();
            } else {
                if (isAutoPlay()) {
                    saveProgress(true);
                    skipToNext(true);
                }
                // Auto-play is armed again after every completion, so one manual skip only
                // suppresses one advance.
                setAutoPlay(true);
            }
        }
    }

    public void saveLastSeen() {
        saveProgress(false);
    }

    public void saveProgress(final boolean complete) {
    	// Position and chapter are captured on the calling thread, before the background write, so
    	// a later chapter change cannot alter what is saved.
    	final long position = getCurrentPosition();
    	final int index = getChapterIndex();
    	Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {

				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try {
				// A position of 0 seconds saves nothing, including for completed chapters.
				if (position == 0) {
		            return;
		        }
	
		        Context context = MusicService.this.context;
		        if (context == null) {
		            context = MusicService.this;
		        }
		
		        if (audioBook != null) {
		            // The user's book record is looked up once and cached, and its chapter records
		            // are re-read on every save.
		            if (audioUserData == null) {
		                audioUserData = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getProfile().getUserId(), audioBook.getAudioId(), MusicService.this.context, true);
		            }
		            chapters = audioUserData.getChapters(MusicService.this.context);
		
		            for (ObAudioChapterData data : chapters) {
		                // Chapter records are numbered from 1. Example: index 2 at 125 seconds of
		                // a 600-second chapter stores lastseen 125 on chapter 3. With complete, or
		                // a position at or past totalDuration, 0 is stored.
		                if (data.getChapter() == (index + 1)) {
		                    long newPos = 0;
		                    if (!complete) {
		                        long currentPosition = position;
		
		                        if (currentPosition < totalDuration) {
		                            newPos = currentPosition;
		                        }
		                    }
		                    data.setDownloaded(true);
		                    data.setLastseen(newPos);
		                    data.save(MusicService.this.context);
		                    break;
		                }
		
		            }
		
		            // The last-seen record keeps the raw 0-based index and position; the
		            // first-start loader reads that index back as chapterIndex.
		            ObAudioLastseen item = ObAudioLastseen.find(UserManager.getInstance().getSession().getUser().getProfile().getUserId(), audioBook.getAudioId(), context);
		            if (item == null) {
		                item = new ObAudioLastseen();
		                item.setUserId(UserManager.getInstance().getSession().getUser().getProfile().getUserId());
		                item.setAudiobookId(audioBook.getAudioId());
		            }
		
		            item.setChapter(index);
		            item.setTime(position);
		            item.save(context);
		        }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		t.start();
    }

    
    @Override
    public void onDestroy() {
        // Tears the service down. The pause time and the playback listener are updated first, then
        // media buttons, the progress loop, audio focus, the chapters' source files, the current
        // download, the loader and the notification are released, and finally the static handles
        // and all listener lists are cleared.
        mPauseTime = System.currentTimeMillis();
        if (playbackListener != null) {
            seeking = false;
            playbackListener.onPause(true);

        }
        // This removes only this service from the shared observable.
        AnalyticsObservable.getInstance().deleteObserver(this);
        unregisterRemoteControl();
        started = false;

        if (progressHandler != null) {
            try {
                progressHandler.removeCallbacks(progressRunnable);
            } catch (Exception ex) {
            }
        }

        audioManager.abandonAudioFocus(focusListener);
        // Each chapter's source file is deleted if it exists.
        for (AudioDownload player : chapterPlayers) {
            if (player.getSourceFile().exists()) {
                player.getSourceFile().delete();
            }
        }

        if (currentChapter != null) {
            currentChapter.close();
            currentChapter.cancelDownload();
        }        
        
        if (loaderThread != null)
        	loaderThread.interrupt();
        
        notificationManager.cancel(NOTIFICATION_ID);

        downloading = false;

        // Clearing instance makes getInstance, togglePlayPause and getDuration treat the service
        // as gone.
        instance = null;
        try {
            if (audioPlayer != null) {
                if (audioPlayer.isBuffered()) audioPlayer.stop();

                // The shared player is stopped if buffered and the static reference dropped;
                // onCreate takes it again on the next start.
                audioPlayer = null;
            }
        } catch (Exception ex) {
        }

        if (serviceListener != null) {
            serviceListener.onServiceConnected(this);
        }
        
        observers.clear();
        serviceCallbacks.clear();
        chapterPlayers.clear();
        
        super.onDestroy();
        
        stopSelf();
        
        // Published after this service left the observable, so only other observers react to this
        // final toggle event.
        AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.TOGGLE_PLAYBACK, null));
    }

    public void togglePlayPause() {
        // Does nothing until playback is allowed or when no service instance is registered. While
        // a chapter is loading, only the notification is refreshed.
        if (!canPlay || MusicService.getInstance() == null) {
            return;
        }
        if (autoAdvance) {
            if (!chapterLoading) {
                if (audioPlayer.isPlaying()) {
                    // Pausing clears resumeOnPrepare and saves the position; playing sets it,
                    // re-arms auto-advance and seeks to playPosition before starting.
                    resumeOnPrepare = false;
                    pausePlayback();
                    saveLastSeen();
                } else {
                    resumeOnPrepare = true;
                    autoPlayNext = true;

                    seekToPlayPosition();
                }                
            }
        }
        
        updateNotificationWithInfo();

    }

    public long getPlayPosition() {
        return playPosition;
    }

    /**
     * Seconds played in the current chapter; 0 when the player is not buffered or throws.
     */
    public long getCurrentPosition() {
    	long result = 0;
    	try {
    		if (audioPlayer.isBuffered()) {
    			result = audioPlayer.getCurrentPosition()/1000;
    		}
    	} catch (Exception e) {
    	}

        return result;
    }

    /**
     * Returns the player's buffered position in whole seconds, not the track length; 0 when not
     * buffered or on failure.
     */
    public int getCurrentDuration() {
        int result = 0;
    	try {
    		if (audioPlayer.isBuffered()) {
    			result = (int) (audioPlayer.getBufferedPosition())/1000;    			
    		}
    	} catch (Exception e) {
    	}

        return result;
    }

    public int getChapterIndex() {
        // Keeps chapterIndex within the chapter count, falling back to the book's chapter list
        // when no players exist. Example: index 5 with 4 chapters becomes 1. If both counts are 0,
        // the division failure is logged and the index is returned unchanged.
        try {
            int chaptersSize = chapterPlayers.size();
            if (chaptersSize == 0) {
                chaptersSize = audioBook.getChapters().size();
            }

            chapterIndex = chapterIndex % (chaptersSize);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return chapterIndex;
    }

    public int getTotalDuration() {
        return totalDuration;
    }


    public int getDuration() {
        // Track length in whole seconds; 0 when there is no player, it is not buffered, or the
        // service is not registered.
        return audioPlayer != null && audioPlayer.isBuffered()
                && instance != null ? audioPlayer.getDuration() / 1000 : 0;
    }

    public boolean isMediaPlaying() {
        // Asks the player directly; a failure is logged and counts as not playing.
        try {
            if (audioPlayer != null) {
                return audioPlayer.isPlaying();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public void seekTo(long playTo, boolean saveProgress) {
        // playTo is in seconds. Nothing happens until the player is buffered with a known
        // duration.
        if (audioPlayer.getDuration() == 0 || !audioPlayer.isBuffered()) {
            return;
        }

        long old = playPosition;
        playPosition = playTo;

        // An out-of-range target rewinds to 0 and pauses. Example: duration 300 and playTo 310
        // leave playPosition 0. Observers get the old and new positions, and saveProgress persists
        // them.
        if (playPosition > getDuration() || playPosition < 0) {
            playPosition = 0;
            audioPlayer.seekTo((int) playPosition);
            pausePlayback();
        } else {
            audioPlayer.seekTo(((int) playPosition) * 1000);
        }

        notifyPosition(old, playPosition);
        if (saveProgress) {
            saveLastSeen();
        }
    }

    private int totalDuration;

    /**
     * Gives clients in the same process a direct reference to the running service through
     * getService.
     */
    public class LocalBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * The notify methods below iterate the observers list directly, unlike serviceCallbacks, so a
     * listener must not register or unregister observers while it is being called.
     */
    public void notifyPlayerStateChanged(PlayerState state) {
        for (PlayerEventListener observer : observers) {
            observer.onStateChanged(state);
        }
    }

    public void notifyNext() {
        for (PlayerEventListener observer : observers) {
            observer.onNext();
        }
    }

    public void notifyPrevious() {
        for (PlayerEventListener observer : observers) {
            observer.onPrevious();
        }
    }

    public void notifyChapterChanged(int oldIndex, int newIndex) {
        for (PlayerEventListener observer : observers) {
            observer.onChapterChanged(oldIndex, newIndex);
        }
    }

    public void notifyStarted() {
        for (PlayerEventListener observer : observers) {
            observer.onStarted();
        }
    }

    public void notifyPaused() {
        for (PlayerEventListener observer : observers) {
            observer.onPaused();
        }
    }

    public void notifyPosition(long lastPosition, long position) {
        for (PlayerEventListener observer : observers) {
            observer.onPositionChanged(lastPosition, position);
        }
    }

    public void notifyBufferingStarted() {
        for (PlayerEventListener observer : observers) {
            observer.onBufferingStarted();
        }
    }

    public void notifyBufferingFinished() {
        for (PlayerEventListener observer : observers) {
            observer.onBufferingFinished();
        }
    }

    public void notifyStopped() {
        for (PlayerEventListener observer : observers) {
            observer.onStopped();
        }
    }

    public void notifyProgress() {
        for (PlayerEventListener observer : observers) {
            observer.onProgressUpdated();
        }
    }

    public void notifyPreparing() {
        for (PlayerEventListener observer : observers) {
            observer.onPreparing();
        }
    }

    public void notifyError(int error) {
        for (PlayerEventListener observer : observers) {
            observer.onError(error);
        }
    }

    public void notifyChapterFinished() {
        // Flags the book's issue code as downloaded for the audio format in AppPrefs before
        // telling observers and the completion listener.
        AppPrefs.setBooleanFlag(getApplicationContext(), audioBook.getIssueCode(), FileFormat.Audio, true);
        for (PlayerEventListener observer : observers) {
            observer.onDownloadCompleted();
        }
        if (audioCompleteListener != null) {
            audioCompleteListener.onAudioBookFinished(audioBook);
        }
    }

    public void setAudioCompleteListener(AudioDownloadListener audioCompleteListener) {
        this.audioCompleteListener = audioCompleteListener;
    }

    public AudioDownloadListener getAudioCompleteListener() {
        return audioCompleteListener;
    }

    public void notifyChapterDownloaded() {
        for (PlayerEventListener observer : observers) {
            observer.onChapterDownloaded();
        }
    }

    public void notifyChapterProgress(AudioDownload player, int chapterNumber, int loaded) {
        for (PlayerEventListener observer : observers) {
            observer.onChapterProgress(player, chapterNumber, loaded);
        }
    }

    public void notifyExit() {
        for (PlayerEventListener observer : observers) {
            observer.onExit();
        }
    }

    public void notifyRunnable(Runnable runnable) {
        for (PlayerEventListener observer : observers) {
            observer.onRunRequested(runnable);
        }
    }

    public void notifyTrackCompleted() {
        try {
            // This is the only fan-out that locks the list; any listener exception is swallowed so
            // completion handling continues.
            synchronized (observers) {
                for (PlayerEventListener observer : observers) {
                    observer.onTrackCompleted();
                }
            }
        } catch (Exception ex) {
        }
    }

    private Bitmap albumArt;

    private boolean started = false;
    private boolean playingSample = false;

    /**
     * One id is shared by every notify and cancel call, so the service only ever shows a single
     * notification.
     */
    private static final int NOTIFICATION_ID = 8001;
    private NotificationManager notificationManager;

    private boolean stopped = false;

    private boolean loadingChapter = false;
    private boolean canPlay = true;
    private boolean wasFinished = false;
    private boolean seeking = false;
    private boolean chapterLoading = false;
    private boolean chapterFailed = false;
    public static String START_PLAY_ACTION = "START_PLAY";

    /**
     * Starts true, so navigation is blocked until a chapter reports it is ready or finishes
     * preparing.
     */
    private boolean showLoading = true;

    private boolean paused;

    private IBinder binder = new LocalBinder();
    private List<AudioDownload> chapterPlayers = new ArrayList<AudioDownload>();
    private ObAudioUserData audioUserData = null;
    private List<ObAudioChapterData> chapters = new ArrayList<ObAudioChapterData>();
    private ObAudioLastseen lastSeen;
    private RemoteViews remoteViews;
    private Activity activity;
    private StateListener playbackListener;
    private AudioDownloadListener audioCompleteListener;
    private AnalyticListener chapterChangeListener;
    ServiceListener serviceListener;
    float playbackSpeed = 1.0F;

    public static void stopService() {
        // Stops the running service, if any: pauses (which saves the position), stops and resets
        // the shared player, clears the current audiobook, then stops the service.
        if (instance != null) {
            MusicService service = instance;
            if (service.isMediaPlaying()) {
                service.togglePlayPause();
            }
            service.stopPlayback();
            try {
                if (audioPlayer != null) {
                    if (audioPlayer.isPlaying())
                        audioPlayer.stop();
                    audioPlayer.reset();
                }
                AudioBookIssue.clearCurrent();
            } catch (Exception ex) {
            }
            service.stopSelf();
        }
    }

    public void markChapterDone() {
    	// Closes the chapter's active download when there is one; currentChapter itself must be
    	// set.
    	if (currentChapter.getActiveDownload() != null) {
    		currentChapter.getActiveDownload().close();
    	}
    }

    public MusicService() {
    }

    public static void pauseIfPlaying() {
        // Toggles only when playing, so repeated calls are harmless.
        if (MusicService.instance != null) {
            MusicService service = MusicService.instance;
            if (service.isMediaPlaying()) {
                service.togglePlayPause();
            }
        }
    }

    public static void resumeIfPaused() {
        // Toggles only when not playing; togglePlayPause still refuses while playback is
        // disallowed or a chapter is loading.
        if (MusicService.instance != null) {
            MusicService service = MusicService.instance;
            if (!service.isMediaPlaying()) {
                service.togglePlayPause();
            }
        }
    }

	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
	}

	public void setMediaPlayer(final MediaPlayer mediaPlayer, TrackListener listener) {		
		// The player and callback are kept only while a service instance exists; onStartCommand
		// uses them when the play button is pressed.
		if (instance != null) {
			this.player = mediaPlayer;
			this.playerCallback = listener;
		}
	}

	private boolean isOldAndroid() {
		// Below Jelly Bean, notifications are never shown and onStartCommand ignores every intent.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}

    public void setChapterChangeListener(AnalyticListener listener) {
        this.chapterChangeListener = listener;
    }
    
    /**
     * Called from the notification's play action when the MediaPlayer given to setMediaPlayer is
     * playing.
     */
    public interface TrackListener {
    	 void onTrack();
    }
}

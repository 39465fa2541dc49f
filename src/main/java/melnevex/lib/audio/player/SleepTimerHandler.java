/*
 * Runs the player's sleep timer in two ways: a countdown that toggles playback when time runs out,
 * and an end-of-chapter mode that waits for the current track to complete. getInstance hands out
 * one shared instance and refreshes its service and activity on each call. The CountDownTimer is
 * static, so each start cancels the previous one. The stopped flag lets only the first finish or
 * completion act, and release clears the service, activity and context references.
 */
package melnevex.lib.audio.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.widget.Toast;

import AppLog.Logger;
import melnevex.lib.v3.audio.player.download.AudioDownload;

public class SleepTimerHandler {
	private String tag = "CountDownSleepHandler";
	private MusicService musicService;
	private PlaybackActivity activity;
	/**
	 * Static, so start can cancel whichever timer was running before.
	 */
	private static CountDownTimer timer;
	private static SleepTimerHandler instance;
	private boolean stopped = true;
	private long remainingMillis;
	private Context context;
	private Drawable[] icons;

	public SleepTimerHandler(Context context, MusicService musicService, PlaybackActivity activity) {
		super();
		this.context = context;
		this.musicService = musicService;
		this.activity = activity;
	}

	public static SleepTimerHandler getInstance(Context context, MusicService musicService, PlaybackActivity activity) {
		if (instance == null)
			instance = new SleepTimerHandler(context, musicService, activity);
		// An existing instance keeps its first context but takes the newest service and activity.
		instance.setMusicService(musicService);
		instance.setActivity(activity);
		return instance;
	}

	public void setMusicService(MusicService musicService) {
		this.musicService = musicService;
	}

	public void setActivity(PlaybackActivity activity) {
		this.activity = activity;
	}

	public void setRemainingMillis(long timeInMillis) {
		this.remainingMillis = timeInMillis;
	}

	public void onChapterEnd() {
		this.stopped = false;
		// Needs activity and musicService set; autoplay is turned off and the listener is
		// registered to act when the track completes.
		activity.showMessage("End of Chapter");
		musicService.setAutoPlay(false);
		musicService.addObserver(playbackListener);
	}

	private PlayerEventListener playbackListener = new PlayerEventListener() {
		@Override
		public void onTrackCompleted() {
			// Acts once per arming. It resets the dialog's label to the first entry, unregisters
			// itself, cancels any countdown and toggles playback, then posts the UI refresh
			// through runOnUiThread.
			if (!stopped) {
				stopped = true;
				SleepTimerDialog.setSelectedLabel(SleepTimerDialog.TIMER_LABELS[0]);
				musicService.removeObserver(playbackListener);
				if (timer != null)
					timer.cancel();
				musicService.togglePlayPause();
				musicService.setAutoPlay(false);
				if(activity != null)
				{
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.refreshPlayPauseIcon();
							activity.hideMessage();
						}
					});
				}
			}
		}
		@Override
		public void onStopped() {}
		@Override
		public void onPositionChanged(long milli, long total) {}
		@Override
		public void onPreparing() {}
		@Override
		public void onStarted() {}
		@Override
		public void onPaused() {}
		@Override
		public void onChapterDownloaded() {}
		@Override
		public void onChapterProgress(AudioDownload next, int percent, int index) {}
		@Override
		public void onDownloadCompleted() {}
		@Override
		public void onBufferingStarted() {}
		@Override
		public void onError(int error) {}
		@Override
		public void onChapterChanged(int index, int newIndex) {}
		@Override
		public void onStateChanged(MusicService.PlayerState playerState) {}
		@Override
		public void onExit() {}
		@Override
		public void onBufferingFinished() {}
		@Override
		public void onNext() {}
		@Override
		public void onPrevious() {}
		@Override
		public void onProgressUpdated() {}
		@Override
		public void onRunRequested(Runnable r) {}
	};

	public void start() {

		stopped = false;
		if (timer != null)
			timer.cancel();
		// Ticks every 500 ms, and each tick stores the time left, so a stop followed by start
		// resumes from the last tick: 90000 ms stopped at 61300 restarts at 61300.
		timer = new CountDownTimer(this.remainingMillis, 500) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Logs whole seconds left, so 61300 logs 61.
				Logger.debug(tag,Long.toString(millisUntilFinished / 1000));
				setRemainingMillis(millisUntilFinished);
				if(millisUntilFinished > 0 && activity != null)
					activity.showTime((int)millisUntilFinished);
				if ((millisUntilFinished / 1000) <= 10) 
				{
				}
			}

			@Override
			public void onFinish() {
				// Acts only if no stop or chapter completion came first; failures showing the
				// toast are ignored.
				if (!stopped) {
					stopped = true;
					try {
						if (context != null)
							Toast.makeText(context, "Sleep Timer is finished",Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
					}
					if (musicService != null) {
						musicService.setAutoPlayNext(true);
						musicService.togglePlayPause();
					}
					timer.cancel();
					setRemainingMillis(0);
					SleepTimerDialog.setSelectedLabel(SleepTimerDialog.TIMER_LABELS[0]);
					if(activity != null)
					{
						activity.refreshPlayPauseIcon();
						activity.hideMessage();
					}
				}
			}
		};
		// A zero or negative time leaves the new timer unstarted.
		if (this.remainingMillis > 0)
			timer.start();
		else {
			timer.cancel();
		}
	}

	public long getRemainingMillis() {
		return remainingMillis;
	}

	public void stop() {
		if (timer != null)
			timer.cancel();
		// Requires musicService and activity, both of which release sets to null; autoplay and
		// keep-alive are switched back on.
		musicService.removeObserver(playbackListener);
		musicService.setAutoPlay(true);
		musicService.setKeepAlive(true);
		stopped = true;
		activity.refreshPlayPauseIcon();
	}

	public void release() {
		musicService = null;
		activity = null;
		context = null;
	}
}

/*
 * Drives an on-screen controller for the player reached through getPlayerControl(): a play/pause
 * button, a seek bar showing played and buffered parts, elapsed and total time labels, a like
 * button and a title, all inside a panel that fades in and out. Once the player reports it is
 * prepared, the seek bar is wired to seek on release, and a once-a-second loop refreshes the bar
 * and labels. Showing the panel can arm a four-second timer that fades it out again. pausePlayback
 * stores position and playing state, and resumePlayback reapplies them. An OnControlListener
 * supplies the liked state and receives like taps and a ready notice.
 */
package melnevex.lib.v3.skilllane;

import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import melnevex.lib.AppResources;
import melnevex.lib.audio.player.PlaybackListener;
import melnevex.lib.audio.player.TimeFormatter;

public class MediaControllerFragment extends AudioPlayerFragment {

    /**
     * Length in milliseconds of each fade-in and fade-out of the controls panel.
     */
    private final int fadeDuration = 400;
    /**
     * Milliseconds the panel stays up after showControls(true) before autoHideRunnable hides it.
     */
    private final int autoHideDelay = 4000;
    /**
     * Refreshes the bar and labels, then reposts itself one second later on progressHandler, so it
     * keeps running until removeCallbacks is called on it; a seek drag and onDestroy both remove
     * it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            progressHandler.postDelayed(this, 1000);
        }
    };
    private OnControlListener listener;
    private ImageButton playPauseButton;
    private TextView currentTimeView;
    private TextView durationView;
    private SeekBar seekBar;
    private ImageButton likeButton;
    private View controlsView;
    private TimeFormatter timeFormatter;
    private Handler progressHandler;
    private TextView titleView;
    /**
     * Posted by showControls(true) and removed when playback completes, so a finished track leaves
     * the panel showing.
     */
    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    private Handler hideHandler;
    private String title;
    /**
     * Written by pausePlayback. The defaults of 0 and true mean that a resume with no earlier
     * pause seeks to the start and plays.
     */
    private int savedPosition;
    private boolean wasPlaying = true;

    public MediaControllerFragment() {
        isPrepared = false;
    }

    /**
     * Only stores the title. It reaches the screen when showTitle runs, which setupViews does.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // progressHandler stays null until setupViews runs, so the exception from that case is
        // swallowed here.
        try {
            progressHandler.removeCallbacks(progressUpdater);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected PlaybackListener createPlayerListener() {
        // Player callbacks that keep the buttons, bar and panel in step with the player.
        return new PlaybackListener() {
            @Override
            public void onStarted() {
                // play() starts only when not already playing, so this repeat after the player has
                // started does nothing.
                play();
            }

            @Override
            public void onCompleted() {
                // hideHandler exists only after a showControls(true) call. Cancelling the pending
                // hide and showing without a timer keeps the panel, now with the play icon,
                // visible after the track ends.
                if (hideHandler != null) {
                    hideHandler.removeCallbacks(autoHideRunnable);
                }
                updatePlayIcon();
                showControls(false);
            }

            @Override
            public void onPaused() {
                pause();
            }

            @Override
            public void onLoaded() {
            }

            @Override
            public void onPrepared() {
                // The seek listener is installed only here, so touches before the player is
                // prepared move the bar but neither seek nor update the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            // Shows the thumb position as elapsed time during a drag. It also runs
                            // for the updater's own setProgress calls, and the try covers
                            // timeFormatter being null.
                            currentTimeView.setText(timeFormatter.formatDuration(seekBar.getProgress()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Stops the updater during a drag so it does not pull the thumb back to
                        // the player's position.
                        progressHandler.removeCallbacks(progressUpdater);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The dropped progress is in the player's own units, because
                        // updateProgress sets the bar's max from getDuration(). The updater
                        // restarts after the seek.
                        int progress = seekBar.getProgress();
                        getPlayerControl().seekTo(progress);
                        progressHandler.post(progressUpdater);
                    }
                });

                try {
                    // Removing before posting keeps a single loop running if onPrepared fires more
                    // than once. The try covers progressHandler still being null.
                    progressHandler.removeCallbacks(progressUpdater);
                    progressHandler.post(progressUpdater);
                } catch (Exception e) {
                }

                updateLikeIcon();
                updatePlayIcon();

                if (listener != null) {
                    listener.onAttached(MediaControllerFragment.this);
                }
            }

            @Override
            public void onPlaybackError(int percentRealBuffer, int bufferingSeconds, int extra) {
            }
        };
    }

    /**
     * Example: with a duration of 200000 and 30 percent buffered, the secondary progress is 30 *
     * 200000 / 100 = 60000. Max is set before progress so that the position is not clamped to an
     * older, smaller max.
     */
    private void updateProgress() {
        seekBar.setMax(getPlayerControl().getDuration());
        seekBar.setProgress(getPlayerControl().getCurrentPosition());
        int percent = getPlayerControl().getBufferPercentage();
        seekBar.setSecondaryProgress((percent * getPlayerControl().getDuration()) / 100);
        updateTimeLabels();
    }

    private void updateTimeLabels() {
        currentTimeView.setText(timeFormatter.formatDuration(getPlayerControl().getCurrentPosition()));
        durationView.setText(timeFormatter.formatDuration(getPlayerControl().getDuration()));
    }

    public static MediaControllerFragment newInstance() {
        return new MediaControllerFragment();
    }

    public void setListener(OnControlListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return AppResources.Layout2.fragment_media_controller;
    }

    @Override
    protected void bindViews() {
        // Lookups run only while the fragment has a view. Otherwise the fields keep their earlier
        // values, which may be null.
        super.bindViews();
        if (getView() != null) {
            playPauseButton = (ImageButton) getView().findViewById(AppResources.Id.play_pause_button);
            currentTimeView = (TextView) getView().findViewById(AppResources.Id.current_time_text);
            durationView = (TextView) getView().findViewById(AppResources.Id.duration_text);
            seekBar = (SeekBar) getView().findViewById(AppResources.Id.seek_bar);
            likeButton = (ImageButton) getView().findViewById(AppResources.Id.like_button);
            controlsView = getView().findViewById(AppResources.Id.controls_layout);
            titleView = (TextView) getView().findViewById(AppResources.Id.title_text);
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        showTitle();

        // The handler and formatter are created once and reused on later setupViews calls, so an
        // updater posted earlier stays on the same handler and can still be removed.
        if (progressHandler == null) {
            progressHandler = new Handler();
        }
        if (timeFormatter == null) {
            timeFormatter = new TimeFormatter();
        }

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon update reads isPlaying again right after the call, so it shows whatever
                // state the player reports at that moment.
                if (getPlayerControl().isPlaying()) {
                    pause();
                    updatePlayIcon();
                } else {
                    play();
                    updatePlayIcon();
                }
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The like icon is not changed here; it changes only when updateLikeIcon is
                // called.
                if (listener != null) {
                    listener.onActionClicked();
                }
            }
        });
    }

    public void showTitle() {
        // A null or empty title leaves the view's current text in place.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    private void play() {
        if (!getPlayerControl().isPlaying()) {
            getPlayerControl().start();
        }
    }

    private void pause() {
        if (getPlayerControl().isPlaying()) {
            getPlayerControl().pause();
        }
    }

    private void updatePlayIcon() {
        if (getPlayerControl().isPlaying()) {
            playPauseButton.setImageResource(AppResources.DrawableIds.ic_pause);
        } else {
            playPauseButton.setImageResource(AppResources.DrawableIds.ic_play);
        }
    }

    public void updateLikeIcon() {
        // Without a listener the like icon is left unchanged.
        if (listener != null) {
            if (listener.isLiked()) {
                likeButton.setImageResource(AppResources.DrawableIds.ic_liked);

            } else {
                likeButton.setImageResource(AppResources.DrawableIds.ic_unliked);
            }
        }
    }

    @Override
    protected void onShowControls() {
        super.onShowControls();
        // Acts as a toggle: a hidden panel fades in with auto-hide, and a visible one fades out.
        if (!isControlsVisible()) {
            showControls(true);
        } else {
            hideControls();
        }
    }

    @Override
    protected void showControls(boolean withAutoHide) {
        YoYo.with(Techniques.FadeIn)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The panel is made visible as the fade-in starts so that the animation
                        // can be seen.
                        controlsView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }
                })
                .duration(fadeDuration)
                .playOn(controlsView);
        // Any pending hide is cancelled before a new one is posted, so each call restarts the full
        // four-second countdown.
        if (withAutoHide) {
            if (hideHandler == null) {
                hideHandler = new Handler();
            }
            hideHandler.removeCallbacks(autoHideRunnable);
            hideHandler.postDelayed(autoHideRunnable, autoHideDelay);
        }
    }

    @Override
    protected void hideControls() {
        YoYo.with(Techniques.FadeOut)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The panel becomes GONE only when the fade-out ends. During the fade,
                        // isControlsVisible still reports true, so a toggle then starts another
                        // fade-out.
                        controlsView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }
                })
                .duration(fadeDuration)
                .playOn(controlsView);
    }

    private boolean isControlsVisible() {
        // Binds the views lazily when controlsView has not been looked up yet.
        if (controlsView == null) {
            bindViews();
        }
        return controlsView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLikeIcon();
    }

    @Override
    protected void resumePlayback() {
        // Nothing happens without media. Without a player, one is prepared with true instead of
        // restoring the saved position.
        if (currentMedia == null) return;
        if (playerController == null) {
            preparePlayer(true);
        } else {
            getPlayerControl().seekTo(savedPosition);
            if (wasPlaying) {
                getPlayerControl().start();
            } else {
                getPlayerControl().pause();
            }
            updatePlayIcon();
        }
    }

    @Override
    protected void pausePlayback() {
        // Records position and playing state for resumePlayback, then pauses. It is skipped when
        // no player exists or it was released.
        if (playerController == null || isReleased) return;
        // Read before pausing so the saved position is where playback stopped.
        savedPosition = getCurrentPosition();
        wasPlaying = getPlayerControl().isPlaying();
        getPlayerControl().pause();
    }

    public void seekTo(int position) {
        getPlayerControl().seekTo(position);
    }

    public int getCurrentPosition() {
        return getPlayerControl().getCurrentPosition();
    }

    /**
     * Releases the player and drops the listener so it gets no later callbacks. It then runs
     * onDestroy directly, which also removes the progress updater.
     */
    public void release() {
        releasePlayer();
        listener = null;
        onDestroy();
    }

    /**
     * onAttached is sent each time the player reports prepared, onActionClicked on each like tap,
     * and isLiked is read to choose the like icon.
     */
    public interface OnControlListener {
        void onAttached(MediaControllerFragment mediaControllerFragment);

        void onActionClicked();

        boolean isLiked();
    }

}

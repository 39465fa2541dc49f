package melnevex.lib.v3.skilllane;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;

import melnevex.lib.AppResources;
import melnevex.lib.audio.player.PlaybackListener;
import melnevex.lib.v3.skilllane.player.SkillLanePlayer;
import melnevex.lib.v3.skilllane.player.StreamRendererBuilder;

/**
 * Base of the course video players. It plays one address at a time with a {@link SkillLanePlayer}
 * on the layout's surface (ids video_frame and surface_view), tells the subclass's
 * PlaybackListener what the player does, and leaves the controls to the subclass.
 */
public abstract class AudioPlayerFragment extends Fragment implements SurfaceHolder.Callback,
        SkillLanePlayer.Listener {

    /** When set, onPause keeps the player (the subclass pauses it) instead of releasing it. */
    protected boolean keepPlayerOnPause;
    /** Whether the current media has become ready to play. */
    protected boolean isPrepared;
    /** Whether the player was released since the last prepare. */
    protected boolean isReleased;
    /** The address being played, or null before one is given. */
    protected Uri currentMedia;
    /** The player of the current media, or null when there is none. */
    protected SkillLanePlayer playerController;

    private PlaybackListener playbackListener;
    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    private boolean wasPlaying;

    /** Answers for the player while there is none: nothing plays. */
    private final MediaController.MediaPlayerControl idleControl = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
        }

        @Override
        public void pause() {
        }

        @Override
        public int getDuration() {
            return 0;
        }

        @Override
        public int getCurrentPosition() {
            return 0;
        }

        @Override
        public void seekTo(int pos) {
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return false;
        }

        @Override
        public boolean canSeekBackward() {
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    };

    protected abstract int getLayoutId();

    protected abstract PlaybackListener createPlayerListener();

    protected abstract void showControls(boolean autoHide);

    protected abstract void hideControls();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playbackListener = createPlayerListener();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        setupViews();
    }

    protected void bindViews() {
        if (getView() != null) {
            videoFrame = (AspectRatioFrameLayout) getView().findViewById(AppResources.Id.video_frame);
            surfaceView = (SurfaceView) getView().findViewById(AppResources.Id.surface_view);
        }
    }

    /** Wires the surface, and a tap on the video (or on the bare controls) to onShowControls. */
    protected void setupViews() {
        surfaceView.getHolder().addCallback(this);
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowControls();
            }
        };
        videoFrame.setOnClickListener(toggle);
        if (getControlsView() != null) {
            getControlsView().setOnClickListener(toggle);
        }
    }

    /** The panel of controls, if the subclass has one that a tap on should toggle them. */
    protected View getControlsView() {
        return null;
    }

    /** A tap on the video: the subclass shows or hides its controls. */
    protected void onShowControls() {
    }

    /** The player is waiting for data. */
    protected void onBufferingStart() {
    }

    /** The player goes away: the subclass puts the screen orientation back. */
    protected void restoreOrientation() {
    }

    protected int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return playerController != null ? playerController.getPlayerControl() : idleControl;
    }

    /** Whether playback was asked for when the current media was prepared. */
    protected boolean wasPlaying() {
        return wasPlaying;
    }

    /** Plays the address once the fragment is showing (at once if it already is). */
    public void loadVideo(String url) {
        currentMedia = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        if (isResumed()) {
            releasePlayer();
            resumePlayback();
        }
    }

    /** Starts the current media again from the beginning. */
    public void refreshContent() {
        releasePlayer();
        resumePlayback();
    }

    /**
     * Switches to another address. It plays when autoPlay is set or when the media before it was
     * playing.
     */
    protected void playUrl(String url, boolean autoPlay) {
        boolean play = autoPlay || getPlayerControl().isPlaying();
        currentMedia = Uri.parse(url);
        releasePlayer();
        preparePlayer(play);
    }

    protected void preparePlayer(boolean playWhenReady) {
        if (currentMedia == null) {
            return;
        }
        wasPlaying = playWhenReady;
        if (playerController == null) {
            String userAgent = Util.getUserAgent(getActivity(), "SkillLandExoPlayer");
            playerController = new SkillLanePlayer(new StreamRendererBuilder(getActivity(), userAgent, currentMedia.toString()));
            playerController.addListener(this);
            isPrepared = false;
            isReleased = false;
            playerController.prepare();
            if (playbackListener != null) {
                playbackListener.onLoaded();
            }
        }
        if (surfaceView != null) {
            playerController.setSurface(surfaceView.getHolder().getSurface());
        }
        playerController.setPlayWhenReady(playWhenReady);
    }

    protected void releasePlayer() {
        if (playerController != null) {
            playerController.release();
            playerController = null;
            isPrepared = false;
            isReleased = true;
        }
    }

    /** Comes back to the screen: a media without a player is prepared and played. */
    protected void resumePlayback() {
        if (currentMedia != null && playerController == null) {
            preparePlayer(true);
        }
    }

    /** Leaves the screen: the player is released, or only paused when it is kept. */
    protected void pausePlayback() {
        if (!keepPlayerOnPause) {
            releasePlayer();
        } else {
            getPlayerControl().pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePlayback();
    }

    @Override
    public void onPause() {
        pausePlayback();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        restoreOrientation();
        super.onDestroy();
    }

    // SkillLanePlayer.Listener

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackListener == null) {
            return;
        }
        if (playbackState == ExoPlayer.STATE_BUFFERING) {
            onBufferingStart();
        } else if (playbackState == ExoPlayer.STATE_READY) {
            // Only the first ready state of a media counts as prepared; later ones end a buffering.
            if (!isPrepared) {
                isPrepared = true;
                playbackListener.onPrepared();
            }
        } else if (playbackState == ExoPlayer.STATE_ENDED) {
            playbackListener.onCompleted();
        }
    }

    @Override
    public void onError(Exception e) {
        AppLog.Logger.log("SkillLane", "playback error: " + e);
        if (playbackListener != null) {
            playbackListener.onPlaybackError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, 0);
        }
        // The controls stay up, so the viewer can pick another chapter or close the player.
        showControls(false);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (videoFrame != null) {
            videoFrame.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
        }
    }

    // SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (playerController != null) {
            playerController.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (playerController != null) {
            playerController.clearSurface();
        }
    }
}

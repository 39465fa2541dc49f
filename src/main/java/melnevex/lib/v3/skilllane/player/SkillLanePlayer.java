/*
 * Wraps one ExoPlayer with four renderer slots and builds its renderers on demand. prepare moves
 * from idle to building and asks the RendererBuilder for renderers; the builder calls onRenderers,
 * which prepares the ExoPlayer and marks the build as built. getPlaybackState merges this build
 * state with the ExoPlayer's own state, and maybeReportPlayerState passes a state to listeners
 * only when it changes. The surface is stored here and sent to the video renderer only after
 * renderers exist, and a null surface is sent while the player is backgrounded.
 */
package melnevex.lib.v3.skilllane.player;

import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.DebugTextViewHelper;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a course video with ExoPlayer. A {@link RendererBuilder} supplies the renderers; the
 * player reports its state, errors and video size to its listeners and the time a load took to
 * its info listener.
 */
public class SkillLanePlayer implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener,
        DebugTextViewHelper.Provider {

    /**
     * Builds the renderers for the player and hands them to {@link #onRenderers}, or the failure
     * to {@link #onRenderersError}.
     */
    public interface RendererBuilder {
        void buildRenderers(SkillLanePlayer player);

        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    public interface InfoListener {
        void onLoadStarted(String url);

        void onLoadCompleted(String url, long elapsedMs);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    // Renderer indices, also the track types of getTrackCount and friends.
    public static final int RENDERER_COUNT = 4;
    /**
     * These indices select the slots in the renderer array that StreamRendererBuilder fills and
     * onRenderers reads.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_METADATA = 3;

    /**
     * Build state: while BUILDING, and while BUILT but before the ExoPlayer leaves idle,
     * getPlaybackState reports PREPARING.
     */
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    private final Handler mainHandler;
    /**
     * Callbacks iterate over a snapshot, so a listener may add or remove listeners during a
     * callback without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners;

    private int rendererBuildingState;
    /**
     * Starts at IDLE with play-when-ready false, so nothing is reported until one of the two
     * differs.
     */
    private int lastReportedPlaybackState;
    private boolean lastReportedPlayWhenReady;

    /**
     * Kept even while backgrounded or before renderers exist, so pushSurface can send it later.
     */
    private Surface surface;
    private TrackRenderer videoRenderer;
    private boolean backgrounded;
    /**
     * Set from onRenderers until the first ready state, so each load reports its time once.
     */
    private String loadingUrl;
    private long loadStartMs;

    private CaptionListener captionListener;
    // No metadata renderer is built for the platform player, so no ID3 metadata comes to it yet.
    private MetadataListener metadataListener;
    private InternalErrorListener internalErrorListener;
    private InfoListener infoListener;

    public SkillLanePlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        player.addListener(this);
        playerControl = new PlayerControl(player);
        // Created on the constructing thread's looper; StreamRendererBuilder passes it to the
        // video renderer for its events.
        mainHandler = new Handler();
        listeners = new CopyOnWriteArrayList<Listener>();
        lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(MetadataListener listener) {
        metadataListener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        // Sent without waiting; the renderer picks the surface up on the playback thread.
        pushSurface(false);
    }

    public Surface getSurface() {
        return surface;
    }

    public void clearSurface() {
        surface = null;
        // Blocks until the renderer has dropped the surface, so a caller such as surfaceDestroyed
        // returns only after the old surface is no longer in use.
        pushSurface(true);
    }

    public int getTrackCount(int type) {
        return player.getTrackCount(type);
    }

    public MediaFormat getTrackFormat(int type, int index) {
        return player.getTrackFormat(type, index);
    }

    public int getSelectedTrack(int type) {
        return player.getSelectedTrack(type);
    }

    public void setSelectedTrack(int type, int index) {
        player.setSelectedTrack(type, index);
        // Turning captions off clears the ones on screen.
        if (type == TYPE_TEXT && index < 0 && captionListener != null) {
            captionListener.onCues(Collections.<Cue>emptyList());
        }
    }

    public boolean getBackgrounded() {
        return backgrounded;
    }

    /**
     * A backgrounded player keeps playing the sound without drawing the video: the surface is
     * taken from it until it comes back.
     */
    public void setBackgrounded(boolean backgrounded) {
        // Repeated calls with the same value do nothing.
        if (this.backgrounded == backgrounded) {
            return;
        }
        this.backgrounded = backgrounded;
        if (backgrounded) {
            // clearSurface nulls the stored surface and blocks until the renderer lets it go. The
            // surface is then restored so that leaving background can push it again.
            Surface kept = surface;
            clearSurface();
            surface = kept;
        } else {
            // backgrounded is already false here, so pushSurface sends the kept surface.
            pushSurface(false);
        }
    }

    /**
     * Builds the renderers again; the player prepares when they arrive in onRenderers.
     */
    public void prepare() {
        // The ExoPlayer is stopped only if it was prepared with earlier renderers.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            player.stop();
        }
        rendererBuilder.cancel();
        // Clearing the renderer makes pushSurface do nothing until new renderers arrive.
        videoRenderer = null;
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        // Reports PREPARING before building. The state must already be BUILDING because the
        // builder may call onRenderers at once, inside buildRenderers, as StreamRendererBuilder
        // does.
        maybeReportPlayerState();
        rendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the renderer builder with the renderers at their type's index (null where there
     * is none) and the address they load.
     */
    void onRenderers(TrackRenderer[] renderers, String url) {
        // Set before pushSurface so the stored surface reaches the new video renderer.
        videoRenderer = renderers[TYPE_VIDEO];
        pushSurface(false);
        loadingUrl = url;
        // The start of the load; onPlayerStateChanged subtracts it at the first ready state.
        loadStartMs = SystemClock.elapsedRealtime();
        if (infoListener != null) {
            infoListener.onLoadStarted(url);
        }
        player.prepare(renderers);
        // Set after prepare. Until the ExoPlayer leaves idle, getPlaybackState still reports
        // PREPARING.
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    void onRenderersError(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onRendererInitializationError(e);
        }
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        // Back to idle, so getPlaybackState returns the ExoPlayer's own state, and the change is
        // reported.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        maybeReportPlayerState();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void release() {
        rendererBuilder.cancel();
        // After release the fragment drops its reference, and a later prepare builds a new player.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        surface = null;
        player.release();
    }

    public int getPlaybackState() {
        // Example: during a build this returns PREPARING; once built with the ExoPlayer still idle
        // it also returns PREPARING; otherwise it returns the ExoPlayer's state unchanged.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            return ExoPlayer.STATE_PREPARING;
        }
        int playerState = player.getPlaybackState();
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT && playerState == ExoPlayer.STATE_IDLE) {
            // The renderers are built but the player has not started preparing them yet.
            return ExoPlayer.STATE_PREPARING;
        }
        return playerState;
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // Only the first ready state after onRenderers reports a load. Example: renderers handed
        // over at 1000 ms and ready at 3500 ms report 2500 ms. Clearing loadingUrl keeps ready
        // states that follow buffering from reporting again.
        if (state == ExoPlayer.STATE_READY && loadingUrl != null) {
            if (infoListener != null) {
                infoListener.onLoadCompleted(loadingUrl, SystemClock.elapsedRealtime() - loadStartMs);
            }
            loadingUrl = null;
        }
        maybeReportPlayerState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        // Returns to idle so getPlaybackState shows the ExoPlayer's state. The new state reaches
        // listeners only with the next reported change.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onError(exception);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Do nothing.
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Forwarded unchanged to every listener, which is how AudioPlayerFragment sets its frame's
        // aspect ratio.
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    /** Tells the listeners the state only when it or play-when-ready changed. */
    private void maybeReportPlayerState() {
        boolean playWhenReady = player.getPlayWhenReady();
        int playbackState = getPlaybackState();
        // Example: BUFFERING then READY with play-when-ready true gives two reports, while a
        // second READY with the same flag gives none.
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    private void pushSurface(boolean blockForSurfacePush) {
        // Until renderers exist there is no target, and the stored surface waits.
        if (videoRenderer == null) {
            return;
        }
        // A backgrounded player is sent null, so video stops drawing while audio continues.
        Surface target = backgrounded ? null : surface;
        if (blockForSurfacePush) {
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, target);
        } else {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, target);
        }
    }
}

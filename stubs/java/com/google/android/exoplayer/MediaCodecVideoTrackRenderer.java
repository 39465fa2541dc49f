package com.google.android.exoplayer;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls; playback is handed on to android.media.MediaPlayer.
// The video renderer: ExoPlayer shows the media of its sample source on the surface sent with
// MSG_SET_SURFACE, and tells the listener (on the handler's thread) the size of the video.

import android.content.Context;
import android.os.Handler;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public static final int MSG_SET_SURFACE = 1;

    private final SampleSource source;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, int videoScalingMode,
            long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
        this.source = source;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    SampleSource getSource() {
        return source;
    }

    void notifyVideoSizeChanged(final int width, final int height) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onVideoSizeChanged(width, height, 0, 1f);
                }
            });
        }
    }
}

package com.google.android.exoplayer;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls; playback is handed on to android.media.MediaPlayer.
// The audio renderer: ExoPlayer plays the media of its sample source.

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    private final SampleSource source;

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        this.source = source;
    }

    SampleSource getSource() {
        return source;
    }
}

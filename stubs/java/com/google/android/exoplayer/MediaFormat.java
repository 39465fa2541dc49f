package com.google.android.exoplayer;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls; playback is handed on to android.media.MediaPlayer.
// The format of one track; -1 (or null) where a value is not known.

public final class MediaFormat {

    public final int trackId;
    public final String mimeType;
    public final int bitrate;
    public final boolean adaptive;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    public MediaFormat(int trackId, String mimeType, int bitrate, boolean adaptive, int width, int height,
            int channelCount, int sampleRate, String language) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.adaptive = adaptive;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
    }
}

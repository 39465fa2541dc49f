package com.google.android.exoplayer;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls; playback is handed on to android.media.MediaPlayer.
// Where a renderer's media comes from (ExtractorSampleSource).

public interface SampleSource {
}

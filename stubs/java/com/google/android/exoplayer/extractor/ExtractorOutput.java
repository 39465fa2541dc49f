package com.google.android.exoplayer.extractor;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// Receives what an extractor finds.

public interface ExtractorOutput {
}

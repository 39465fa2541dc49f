package com.google.android.exoplayer.upstream;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// Gives memory for buffered media (the platform player here keeps its own buffers).

public interface Allocator {
}

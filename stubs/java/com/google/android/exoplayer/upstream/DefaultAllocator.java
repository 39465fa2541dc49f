package com.google.android.exoplayer.upstream;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.

public final class DefaultAllocator implements Allocator {

    /** The platform player keeps its own buffers, so the size is not used. */
    public DefaultAllocator(int individualAllocationSize) {
    }
}

package com.google.android.exoplayer.extractor;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// The bytes an extractor reads.

import java.io.IOException;

public interface ExtractorInput {

    int read(byte[] target, int offset, int length) throws IOException, InterruptedException;
}

package com.google.android.exoplayer.upstream;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// A source of bytes: open a DataSpec, read, close. open returns the length, or -1 when unknown.

import java.io.IOException;

public interface DataSource {

    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;
}

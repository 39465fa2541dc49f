package com.google.android.exoplayer.upstream;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// Measures the bitrate of the transfers it is told about (bits per second, -1 before any).

import android.os.SystemClock;

public class DefaultBandwidthMeter implements TransferListener {

    private long startMs;
    private long bytes;
    private long bitrateEstimate = -1;

    @Override
    public synchronized void onTransferStart() {
        startMs = SystemClock.elapsedRealtime();
        bytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(int bytesTransferred) {
        bytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd() {
        long elapsedMs = SystemClock.elapsedRealtime() - startMs;
        if (elapsedMs > 0) {
            bitrateEstimate = bytes * 8000 / elapsedMs;
        }
    }

    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }
}

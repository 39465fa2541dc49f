package com.google.android.exoplayer.util;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// Shows the player's position in a TextView, updated every second between start() and stop().

import android.widget.TextView;

public final class DebugTextViewHelper implements Runnable {

    public interface Provider {
        long getCurrentPosition();
    }

    private static final int REFRESH_INTERVAL_MS = 1000;
    private final Provider provider;
    private final TextView textView;

    public DebugTextViewHelper(Provider provider, TextView textView) {
        this.provider = provider;
        this.textView = textView;
    }

    public void start() {
        stop();
        run();
    }

    public void stop() {
        textView.removeCallbacks(this);
    }

    @Override
    public void run() {
        textView.setText("ms(" + provider.getCurrentPosition() + ")");
        textView.postDelayed(this, REFRESH_INTERVAL_MS);
    }
}

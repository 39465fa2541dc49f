package com.google.android.exoplayer.util;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// Whether the player's verbose logging is on for every tag.

public final class VerboseLogUtil {

    private static volatile boolean enableAllTags;

    private VerboseLogUtil() {
    }

    public static boolean areAllTagsEnabled() {
        return enableAllTags;
    }

    public static void setEnableAllTags(boolean enable) {
        enableAllTags = enable;
    }
}

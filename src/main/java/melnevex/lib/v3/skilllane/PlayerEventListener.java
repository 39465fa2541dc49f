/*
 * Writes one line to the app log for each player event it is registered for, tagged with a shared
 * tag. startSession records a start instant that every later line measures from, so call it before
 * the player begins. Each line shows the seconds since that start, except video-size lines, which
 * carry only the size values.
 */
package melnevex.lib.v3.skilllane;

import android.os.SystemClock;

import com.google.android.exoplayer.ExoPlayer;

import java.util.Locale;

import melnevex.lib.v3.skilllane.player.SkillLanePlayer;

/**
 * Logs one playback session of a course video: state changes, loads, video sizes and errors, each
 * with the seconds since the session started.
 */
public class PlayerEventListener implements SkillLanePlayer.Listener, SkillLanePlayer.InfoListener,
        SkillLanePlayer.InternalErrorListener {

    private static final String TAG = "SkillLaneEvents";

    /**
     * Milliseconds since boot at startSession; it is 0 until then, so times logged before
     * startSession count from boot instead.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        // The start line is written as zero without reading the clock again.
        AppLog.Logger.log(TAG, "start [0]");
    }

    public void endSession() {
        AppLog.Logger.log(TAG, "end [" + getSessionTimeString() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        // The state is shortened to one letter by getStateString, so the line reads like "state
        // [1.50, true, R]".
        AppLog.Logger.log(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + getStateString(state) + "]");
    }

    @Override
    public void onError(Exception e) {
        AppLog.Logger.log(TAG, "playerFailed [" + getSessionTimeString() + "] " + e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The size is logged without the session time, unlike the other events.
        AppLog.Logger.log(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onLoadStarted(String url) {
        AppLog.Logger.log(TAG, "loadStart [" + getSessionTimeString() + "] " + url);
    }

    @Override
    public void onLoadCompleted(String url, long elapsedMs) {
        // elapsedMs is the time from renderer hand-off to the first ready state, as measured by
        // SkillLanePlayer.
        AppLog.Logger.log(TAG, "loadEnd [" + getSessionTimeString() + ", " + elapsedMs + " ms] " + url);
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        AppLog.Logger.log(TAG, "internalError [" + getSessionTimeString() + ", rendererInitError] " + e);
    }

    /**
     * Maps the five ExoPlayer states to their initials; any other value logs as "?".
     */
    private String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_PREPARING:
                return "P";
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_READY:
                return "R";
            case ExoPlayer.STATE_ENDED:
                return "E";
            default:
                return "?";
        }
    }

    private String getSessionTimeString() {
        // Example: 1500 ms after the start gives 1.5 s, formatted as "1.50". Locale.US keeps the
        // decimal point a dot whatever the device's language.
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }
}

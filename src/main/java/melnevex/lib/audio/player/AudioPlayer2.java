/*
 * Defines a playback engine: an item goes to prepareAndPlay, state and errors come back through
 * the PlaybackListener given to setListener, and the other methods control or query the current
 * item.
 */
package melnevex.lib.audio.player;

import android.content.Context;

import melnevex.lib.v3.audio.player.download.AudioDownload;

/**
 * One audio player engine behind PlayerManager: ExoPlayerEngine, or NativePlayer on old releases.
 */
public interface AudioPlayer2 {
    void prepareAndPlay(Context context, AudioDownload mediaItem);

    void setListener(PlaybackListener listener);

    void start();

    void pause();

    void stop();

    void stopAll();

    void release();

    /**
     * In NativePlayer this time goes straight to MediaPlayer.seekTo, which takes milliseconds, as
     * do the position and duration getters.
     */
    void seekTo(int time);

    int getCurrentPosition();

    int getDuration();

    long getPositionBytes();

    boolean isPlaying();

    boolean isReadyToPlay();

    void writeBuffer(byte[] buffer);

    String getTag();
}

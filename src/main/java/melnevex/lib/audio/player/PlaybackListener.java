package melnevex.lib.audio.player;

/**
 * Callbacks of one audio player engine (AudioPlayer2) while it plays an item.
 */
public interface PlaybackListener {
    void onStarted();

    void onPaused();

    void onLoaded();

    void onCompleted();

    void onPrepared();

    void onPlaybackError(int error, int what, int extra);
}

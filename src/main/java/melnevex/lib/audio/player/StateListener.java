package melnevex.lib.audio.player;

/**
 * Told by MusicService when playback pauses (userAction: the pause came from the user or the
 * service ending) and when it plays again.
 */
public interface StateListener {
    void onPause(boolean userAction);

    void onPlay();
}

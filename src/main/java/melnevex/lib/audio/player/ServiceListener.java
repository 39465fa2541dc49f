package melnevex.lib.audio.player;

/**
 * Told when MusicService has been created and is connected.
 */
public interface ServiceListener {
    void onServiceConnected(MusicService service);
}

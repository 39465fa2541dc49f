package melnevex.lib.audio.player;

/**
 * A ServiceListener that callers create inline (PlaybackActivity waits for a new MusicService with it).
 */
public abstract class ServiceConsumer implements ServiceListener {
}

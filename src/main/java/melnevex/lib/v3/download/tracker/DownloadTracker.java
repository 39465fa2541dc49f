package melnevex.lib.v3.download.tracker;

/**
 * The download state a playback service reports; MusicService keeps one for its chapters.
 */
public class DownloadTracker {
}

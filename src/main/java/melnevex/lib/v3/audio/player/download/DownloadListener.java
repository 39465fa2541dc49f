package melnevex.lib.v3.audio.player.download;

/**
 * Told when the download of one chapter starts and when its file is complete.
 */
public interface DownloadListener {
    void onStarted();

    void onCompleted();
}

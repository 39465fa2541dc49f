package melnevex.lib.v3.audio.player.download;

/**
 * Events of one chapter's download: started (playback can begin), decrypted data ready while it
 * streams, progress, completion and errors.
 */
public interface DownloadListener {
    void onStarted();

    void onCompleted();

    void onCancelled();

    void onReady();

    void onDataReceived(byte[] bytes);

    void onError(int progress);

    void onProgress(AudioDownload player, int loaded);

    void onPaused();

    void onResumed();
}

package melnevex.lib.download.listener;

/**
 * Progress of one file being written: bytes so far, then the end.
 */
public interface DownloadListener {
    void onProgress(int progress);

    void onComplete();
}

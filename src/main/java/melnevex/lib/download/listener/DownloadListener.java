package melnevex.lib.download.listener;

/**
 * Progress of one file being written: its size when known, bytes so far, then the end.
 */
public interface DownloadListener {
    void onTotal(int total);

    void onProgress(int progress);

    void onComplete();
}

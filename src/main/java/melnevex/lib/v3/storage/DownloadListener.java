/*
 * Download callbacks: an error code on failure, a progress value while running, and a call on
 * completion.
 */
package melnevex.lib.v3.storage;

public interface DownloadListener {
    void onError(int code);

    void onProgress(int progress);

    void onComplete();
}

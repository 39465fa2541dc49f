/*
 * Callbacks from AudioDownloader, each receiving it: completion, HTTP error code, per-chunk
 * progress, stop, connection failure.
 */
package melnevex.lib.v3.audio;

public interface DownloadListener {
	void onComplete(final AudioDownloader mDownload);

	void onError(final AudioDownloader mDownload,final int respond);

	void onProgress(final AudioDownloader mDownload);

	void onStop(final AudioDownloader mDownload);

	void onConnectionError(final AudioDownloader audioDownloader);
}

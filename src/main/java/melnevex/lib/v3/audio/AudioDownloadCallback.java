/*
 * Receives whole-book completion and percent progress from AudioDownloadManager.
 */
package melnevex.lib.v3.audio;

public interface AudioDownloadCallback {
    void onComplete(AudioBookIssue audiobook);

    void onProgress(int percent);
}

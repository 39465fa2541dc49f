/*
 * Events AudioDownloadManager implements to hear that a book has finished, or that a chapter
 * download was requested or has started.
 */
package melnevex.lib.v3.audio;

import melnevex.lib.v3.audio.player.download.AudioDownload;

public interface AudioDownloadListener {
    void onAudioBookFinished(AudioBookIssue book);

    void onChapterRequested(AudioDownload download);

    void onChapterStarted(AudioDownload download);
}

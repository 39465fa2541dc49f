/*
 * Lists the callbacks that MusicService's observers receive: playback state changes, chapter and
 * position moves, buffering and download progress, errors, and onRunRequested, which passes the
 * listener a Runnable to run.
 */
package melnevex.lib.audio.player;

import melnevex.lib.v3.audio.player.download.AudioDownload;

/**
 * Observer of MusicService: player state, chapter changes, position and chapter downloads.
 */
public interface PlayerEventListener {
    void onPaused();

    void onStarted();

    void onPrevious();

    void onNext();

    void onPreparing();

    void onExit();

    void onProgressUpdated();

    void onStopped();

    void onBufferingFinished();

    void onChapterDownloaded();

    void onDownloadCompleted();

    void onBufferingStarted();

    void onTrackCompleted();

    void onChapterChanged(int oldIndex, int newIndex);

    void onPositionChanged(long lastPosition, long position);

    void onStateChanged(MusicService.PlayerState state);

    void onChapterProgress(AudioDownload chapterPlayer, int chapterNumber, int loaded);

    void onError(int error);

    void onRunRequested(Runnable runnable);
}

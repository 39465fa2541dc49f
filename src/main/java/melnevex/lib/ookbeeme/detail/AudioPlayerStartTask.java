/*
 * Runs on the UI thread after ChapterSyncTask has reconciled the stored chapters, and starts
 * playback of the opened audiobook. It builds the current issue from the library entry's audio
 * info, the book's chapter list and the chapter detail list. It then queues the issue for
 * download, makes it current, shows the player and marks the row as playing. Every value is
 * reached back through the chain of callbacks that led here, from ChapterSyncTask up to
 * AudioBookOpenCallback.
 */
package melnevex.lib.ookbeeme.detail;

import melnevex.lib.DownloadQueue;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.audio.AudioBookReader;

import com.melnevex.buffet.R;

class AudioPlayerStartTask implements Runnable {
     final ChapterSyncTask syncTask;

    AudioPlayerStartTask(final ChapterSyncTask syncTask) {
        this.syncTask = syncTask;
    }

    @Override
    public void run() {
        this.syncTask.syncResult.userDataTask.loadCallback.callback.fragment.currentAudioBook = new AudioBookIssue(this.syncTask.syncResult.userDataTask.loadCallback.callback.libraryInfo.getAudioInfo(), this.syncTask.syncResult.userDataTask.loadCallback.bookResponse.getData().getList(), this.syncTask.syncResult.userDataTask.chapterResponse.getData().getList());
        // The download item reads the issue code, so currentAudioBook must be set before this
        // line.
        final DownloadItem downloadItem = new DownloadItem(this.syncTask.syncResult.userDataTask.loadCallback.callback.fragment.currentAudioBook.getIssueCode(), ContentType.AUDIO, new AudioBookReader(this.syncTask.syncResult.userDataTask.loadCallback.callback.fragment.getActivity(), this.syncTask.syncResult.userDataTask.loadCallback.callback.fragment.currentAudioBook, this.syncTask.syncResult.userDataTask.loadCallback.callback.fragment.audioListener), FileFormat.Audio);
        DownloadQueue.getInstance().addToQueue(downloadItem, true);
        this.syncTask.syncResult.userDataTask.loadCallback.callback.fragment.currentAudioBook.setAsCurrent();
        MyShelfFragment.showAudioPlayer(this.syncTask.syncResult.userDataTask.loadCallback.callback.fragment, this.syncTask.syncResult.userDataTask.loadCallback.callback.fragment.currentAudioBook);
        this.syncTask.syncResult.userDataTask.loadCallback.callback.fragment.openItem.setIcon(R.drawable.ic_audio_library_play);
        // Loading is cleared on the original row while the play icon goes on fragment.openItem;
        // ChapterSyncTask posts this task only when the two are the same object.
        this.syncTask.syncResult.userDataTask.loadCallback.callback.item.setLoading(false);
    }
}

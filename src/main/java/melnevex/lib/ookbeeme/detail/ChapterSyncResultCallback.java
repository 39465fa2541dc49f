/*
 * Receives sync events for an audiobook's chapters once the fragment has checked revisions. When
 * sync starts, it launches ChapterSyncTask on a new thread to reconcile the stored chapter
 * records. When sync finishes, it writes the chapter data; if the row is still the fragment's open
 * item, it also builds the current issue, queues its download, shows the player and marks the row
 * as playing. It carries the stored user data and both chapter lists from ChapterUserDataTask to
 * ChapterSyncTask.
 */
package melnevex.lib.ookbeeme.detail;

import java.util.List;

import com.melnevex.buffet.R;

import melnevex.lib.DownloadQueue;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ui.callback.SyncResultListener;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.audio.AudioBookReader;
import melnevex.lib.v3.audio.AudioOfflineHelper;
import melnevex.lib.v3.audio.model.ObAudioUserData;

class ChapterSyncResultCallback implements SyncResultListener
{
    final ChapterUserDataTask userDataTask;
    final ObAudioUserData userData;
    /**
     * Chapter infos from the book response, indexed in parallel with the chapter detail list;
     * ChapterSyncTask reads both at the same index.
     */
    final List chapterItems;
    /**
     * Stored chapter records as they were loaded before sync; onSyncFinished passes this list, not
     * the one ChapterSyncTask reconciles.
     */
    final List syncedChapters;

    ChapterSyncResultCallback(final ChapterUserDataTask userDataTask, final ObAudioUserData userData, final List chapterItems, final List syncedChapters) {
        this.userDataTask = userDataTask;
        this.userData = userData;
        this.chapterItems = chapterItems;
        this.syncedChapters = syncedChapters;
    }

    @Override
    public void onSyncStarted() {
        new Thread(new ChapterSyncTask(this)).start();
    }

    @Override
    public void onSyncFinished() {
        AudioOfflineHelper.updateChapterData(this.userDataTask.loadCallback.callback.fragment.getActivity(), this.userDataTask.loadCallback.callback.libraryInfo, this.userDataTask.chapterResponse, this.syncedChapters, this.chapterItems);
        // Playback is not started when another row has become the open item in the meantime;
        // loading is cleared either way.
        if (this.userDataTask.loadCallback.callback.item == this.userDataTask.loadCallback.callback.fragment.openItem) {
            this.userDataTask.loadCallback.callback.fragment.currentAudioBook = new AudioBookIssue(this.userDataTask.loadCallback.callback.libraryInfo.getAudioInfo(), this.userDataTask.loadCallback.bookResponse.getData().getList(), this.userDataTask.chapterResponse.getData().getList());
            // currentAudioBook must be assigned first, because the download item takes its issue
            // code.
            final DownloadItem downloadItem = new DownloadItem(this.userDataTask.loadCallback.callback.fragment.currentAudioBook.getIssueCode(), ContentType.AUDIO, new AudioBookReader(this.userDataTask.loadCallback.callback.fragment.getActivity(), this.userDataTask.loadCallback.callback.fragment.currentAudioBook, this.userDataTask.loadCallback.callback.fragment.audioListener), FileFormat.Audio);
            DownloadQueue.getInstance().addToQueue(downloadItem, true);
            this.userDataTask.loadCallback.callback.fragment.currentAudioBook.setAsCurrent();
            MyShelfFragment.showAudioPlayer(this.userDataTask.loadCallback.callback.fragment, this.userDataTask.loadCallback.callback.fragment.currentAudioBook);
            this.userDataTask.loadCallback.callback.fragment.openItem.setIcon(R.drawable.ic_audio_library_play);
        }
        this.userDataTask.loadCallback.callback.item.setLoading(false);
    }
}

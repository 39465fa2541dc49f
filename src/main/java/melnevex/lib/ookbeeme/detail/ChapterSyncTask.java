/*
 * Reconciles an audiobook's locally stored chapter records with the server's chapter list on a
 * background thread. Missing chapters are inserted and saved at the server's position, and surplus
 * or misplaced records are deleted along with their library items. The reconciled list is then
 * written out, and AudioPlayerStartTask is posted to the UI thread if the row is still the open
 * item.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Process;

import java.util.Iterator;
import java.util.List;

import melnevex.lib.ookbeeme.service.request.ChapterInfo;
import melnevex.lib.ookbeeme.service.request.SyncPlanner;
import melnevex.lib.v3.audio.AudioOfflineHelper;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.data.item.AudioChapterItem;
import melnevex.lib.ookbeeme.utils.LibraryUtils;

class ChapterSyncTask implements Runnable
{
    final ChapterSyncResultCallback syncResult;

    ChapterSyncTask(final ChapterSyncResultCallback syncResult) {
        this.syncResult = syncResult;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        final List<ObAudioChapterData> chapters = this.syncResult.userData.getChapters(this.syncResult.userDataTask.loadCallback.callback.fragment.getActivity());
        final List<SyncPlanner> list = this.syncResult.userDataTask.chapterResponse.getData().getList();
        // Example: server chapters 1,2,3 and stored 1,3 miss at i=1, so a record for chapter 2 is
        // inserted at index 1, giving 1,2,3.
        for (int i = 0; i < list.size(); ++i) {
            final SyncPlanner chapterRevision = list.get(i);
            final Iterator<ObAudioChapterData> iterator = chapters.iterator();
            boolean contains = false;
            while (iterator.hasNext()) {
                if (iterator.next().getChapter() == chapterRevision.getChapter()) {
                    contains = true;
                }
                if (contains) {
                    break;
                }
            }
            if (!contains) {
                // chapterItems and the server list must share indices, because both are read at i
                // to build the record.
                chapters.add(i, new ObAudioChapterData(this.syncResult.userData, (ChapterInfo)this.syncResult.chapterItems.get(i), list.get(i)));
                chapters.get(i).save(this.syncResult.userDataTask.loadCallback.callback.fragment.getActivity());
            }
        }
        // Pruning runs only when stored records outnumber server chapters. Example: server 1,2 and
        // stored 1,4,2 remove 4 at j=1; --j makes index 1 be checked again, and it now holds 2,
        // which matches.
        if (chapters.size() > list.size()) {
            for (int j = 0; j < chapters.size(); ++j) {
                if (j >= list.size() || list.get(j).getChapter() != chapters.get(j).getChapter()) {
                    LibraryUtils.getInstance2().deleteItem(new AudioChapterItem(chapters.get(j)), false);
                    chapters.get(j).delete(this.syncResult.userDataTask.loadCallback.callback.fragment.getActivity());
                    chapters.remove(j);
                    --j;
                }
            }
        }
        // The reconciled list is written here, not the one held by the callback.
        AudioOfflineHelper.updateChapterData(this.syncResult.userDataTask.loadCallback.callback.fragment.getActivity(), this.syncResult.userDataTask.loadCallback.callback.libraryInfo, this.syncResult.userDataTask.chapterResponse, chapters, this.syncResult.chapterItems);
        if (this.syncResult.userDataTask.loadCallback.callback.item == this.syncResult.userDataTask.loadCallback.callback.fragment.openItem) {
            this.syncResult.userDataTask.loadCallback.callback.fragment.getActivity().runOnUiThread(new AudioPlayerStartTask(this));
        }
    }
    
}

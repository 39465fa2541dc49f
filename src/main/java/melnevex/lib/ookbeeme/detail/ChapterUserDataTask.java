/*
 * Runs on the fragment's worker handler after chapter details arrive, loading the user's stored
 * data for the audiobook and starting the revision check. An empty book chapter list abandons the
 * open with a toast. Otherwise fragment.checkAudioRevisions is called with a
 * ChapterSyncResultCallback that carries the stored data and both chapter lists.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Process;
import android.widget.Toast;

import java.util.List;

import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.request.ChapterItemsResponse;
import melnevex.lib.ookbeeme.service.request.ChapterInfo;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;

class ChapterUserDataTask implements Runnable
{
    final ChaptersLoadCallback loadCallback;
    final ChapterItemsResponse chapterResponse;

    ChapterUserDataTask(final ChaptersLoadCallback loadCallback, final ChapterItemsResponse chapterResponse) {
        this.loadCallback = loadCallback;
        this.chapterResponse = chapterResponse;
    }

    @Override
    public void run() {
        // Lowers the priority of whichever thread runs this, here the worker handler's thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        final List<ChapterInfo> list = this.loadCallback.bookResponse.getData().getList();
        // Stored data is keyed by the session user's id and the entry's track number.
        final ObAudioUserData userData = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), this.loadCallback.callback.libraryInfo.getTrackNumber(), this.loadCallback.callback.fragment.getActivity());
        final List<ObAudioChapterData> chapters = userData.getChapters(this.loadCallback.callback.fragment.getActivity());
        if (list.size() <= 0) {
            this.loadCallback.callback.cancelOpen();
            Toast.makeText(this.loadCallback.callback.fragment.getActivity(), "No media not found, Please contact support", Toast.LENGTH_SHORT).show();
        }
        else {
            // loadCallback.chapterList and list both come from the same book response.
            this.loadCallback.callback.fragment.checkAudioRevisions(this.loadCallback.callback.libraryInfo, this.loadCallback.chapterList, this.chapterResponse, list, new ChapterSyncResultCallback(this, userData, list, chapters));
        }
    }
}

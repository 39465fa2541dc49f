/*
 * Handles the reply to the chapter detail request. A failure always abandons the open, with no
 * offline fallback. On success, unless pendingProgress calls for cancelling, the row is shown
 * fully loaded and a ChapterUserDataTask is posted to the fragment's worker handler.
 */
package melnevex.lib.ookbeeme.detail;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

import melnevex.lib.ookbeeme.service.request.AuthorCore;
import melnevex.lib.ookbeeme.service.request.ChapterItemsResponse;

class ChaptersLoadCallback implements RequestListener
{
    final AudioBookOpenCallback callback;
    final AuthorCore bookResponse;
    final List chapterList;

    ChaptersLoadCallback(final AudioBookOpenCallback callback, final AuthorCore bookResponse, final List chapterList) {
        this.callback = callback;
        this.bookResponse = bookResponse;
        this.chapterList = chapterList;
    }

    @Override
    public void onRequestSuccess(final Object result) {
        this.onChaptersLoaded((ChapterItemsResponse)result);
    }

    @Override
    public void onRequestFailure(final SpiceException spiceException) {
        this.callback.cancelOpen();
    }

    public void onChaptersLoaded(final ChapterItemsResponse audioChapterResponse) {
        if (this.callback.fragment.pendingProgress) {
            this.callback.cancelOpen();
        }
        else {
            this.callback.item.setProgress(100);
            // Posting a Thread to a Handler only runs its run method on the handler's thread; no
            // new thread is started.
            this.callback.fragment.workerHandler.post(new Thread(new ChapterUserDataTask(this, audioChapterResponse)));
        }
    }
}

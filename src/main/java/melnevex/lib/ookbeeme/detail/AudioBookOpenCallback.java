/*
 * Handles the reply to the book-data request made when an audiobook row is opened. Success marks
 * the row half loaded and requests chapter details, handing on to ChaptersLoadCallback; failure
 * opens a local copy if one can play, or shows an error dialog. Whenever fragment.pendingProgress
 * is true the open is abandoned through cancelOpen, which clears that flag. Later callbacks and
 * tasks in the chain reach the fragment, row and library entry through this object's fields.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Handler;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.melnevex.buffet.R;

import java.util.List;

import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.request.AuthorCore;
import melnevex.lib.ookbeeme.service.request.ChapterInfo;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.library.item.ListItem;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

class AudioBookOpenCallback implements RequestListener
{
    final MyShelfFragment fragment;
    final ListItem item;
    final UserLibraryInfo libraryInfo;
    /**
     * Adapter position of the row; it is refreshed at this position on the UI thread when the open
     * is cancelled.
     */
    final int position;



    AudioBookOpenCallback(final MyShelfFragment fragment, final ListItem item, final int position,
                          final UserLibraryInfo libraryInfo)
    {
        this.fragment = fragment;
        this.item = item;
        this.position = position;
        this.libraryInfo = libraryInfo;
    }
    


    @Override
    public void onRequestSuccess(final Object result)
    {
        this.onBookDataLoaded((AuthorCore)result);
    }

    /**
     * Resets the row to idle and clears pendingProgress. The refresh goes through runOnUiThread
     * because this is also called from worker threads.
     */
    final void cancelOpen()
    {
        AppLog.Logger.debug(fragment.TAG, "cancelOpenAudioBook: ");
        fragment.pendingProgress = false;
        item.setLoading(false);
        item.setIcon(-1);
        item.setProgress(0);
        (fragment.getActivity()).runOnUiThread(new NotifyItemChangeTask(this));
    }

    @Override
    public void onRequestFailure(final SpiceException spiceException)
    {
        if (fragment.pendingProgress) {
            this.cancelOpen();
        }
        else {
            // With no network reply, the issue is built from the activity and library entry alone,
            // and isAvailable decides whether it can still be played.
            fragment.currentAudioBook = new AudioBookIssue(fragment.getActivity(), libraryInfo);
            // The local copy is used only when it can play and this row is still the fragment's
            // open item; otherwise the dialog is shown.
            if (fragment.currentAudioBook.isAvailable() && item == fragment.openItem) {
                fragment.currentAudioBook.setAsCurrent();
                MyShelfFragment.showAudioPlayer(fragment, fragment.currentAudioBook);
                fragment.openItem.setIcon(R.drawable.ic_audio_library_play);
            }
            else {
                DialogHelper.showActionDialog(fragment.getActivity(), false, AppConfig.getInstance().getAppContext().getString(R.string.Sorry), AppConfig.getInstance().getAppContext().getString(R.string.Cannot_open_audiobook_due_to_internet_access_problem), AppConfig.getInstance().getAppContext().getString(R.string.Got_it), "", true, false, new CancelDialogCallback(this), null);
            }
            // Queued on the current thread's looper, so in both branches the row is reset after
            // this method returns.
            new Handler().post(new ResetOpenStateTask(this));
        }
    }
    
    public void onBookDataLoaded(final AuthorCore audioBookResponse) {
        if (fragment.pendingProgress) {
            this.cancelOpen();
        }
        else {
            item.setProgress(50);
            final List<ChapterInfo> list = audioBookResponse.getData().getList();
            // The request carries the session token and the entry's track number, and
            // ChaptersLoadCallback receives the book response and its chapter list along with the
            // result.
            fragment.audioDownloadRequest = fragment.libraryService.getChapterDetailRequest(UserManager.getInstance().getSession().getUser().getToken(), libraryInfo.getTrackNumber(), 2);
            fragment.getSpiceManager().execute(fragment.audioDownloadRequest, new ChaptersLoadCallback(this, audioBookResponse, list));
        }
    }
}

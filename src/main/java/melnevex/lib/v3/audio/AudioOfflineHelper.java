/*
 * Decides whether an audiobook plays from chapter records stored on the device or from chapter
 * data fetched from the library service, and keeps those stored records in step with the service.
 * The play entry points look up the per-user ObAudioUserData for a book. If any stored chapter is
 * downloaded, they build an AudioBookIssue from the stored chapters and start PlaybackActivity.
 * Otherwise they chain two service requests, first the chapter list and then the chapter details,
 * reconcile the stored rows with the answers and then start playback. A failure on that path falls
 * back to the offline prompt. A second path compares remote chapter revisions with stored ones,
 * repairs the stored list and reports an AudioBookIssue through OfflineCallback. The current
 * UserManager session is read again at each step instead of being held, and several static methods
 * are synchronized on the class.
 */
package melnevex.lib.v3.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import AppLog.Logger;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.request.AudioBookInfo;
import melnevex.lib.ookbeeme.service.request.AuthorCore;
import melnevex.lib.ookbeeme.service.request.ChapterInfo;
import melnevex.lib.ookbeeme.service.request.ChapterItemsResponse;
import melnevex.lib.ookbeeme.service.request.LibraryRequests;
import melnevex.lib.ookbeeme.service.request.LibraryUserInfoRequest;
import melnevex.lib.ookbeeme.service.request.SyncPlanner;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioLastseen;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.audio.player.PlaybackActivity;
import melnevex.lib.v3.data.library.download.AudioChapterDownload;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.storage.StorageManager;

public class AudioOfflineHelper {
    /**
     * Sent to OfflineCallback.onError whenever the chapter detail request in fetchAndSyncChapters
     * fails, whatever the cause.
     */
    public static final int ERROR_CONFLICT = 409;
    public static final int ERROR_GONE = 410;
    /**
     * Sent to OfflineCallback.onError whenever the chapter list request in fetchAndSyncChapters
     * fails, whatever the cause.
     */
    public static final int ERROR_REQUEST_TIMEOUT = 408;
    private static final int MAX_ITEMS = 100;
    /**
     * Shared by downloadChapters and downloadChaptersById to build both the chapter list request
     * and the chapter detail request.
     */
    private static LibraryRequests requestFactory = new LibraryRequests();

    /**
     * Gets the outcome of fetchAndSyncChapters and syncChapterRevisions. onError receives one of
     * the ERROR_ constants. onSuccess can run on the caller's thread, in the up-to-date case, or
     * later on the main looper, after a background sync.
     */
    public interface OfflineCallback {
        void onError(int errorId);

        void onSuccess(AudioBookIssue audioBookIssue);
    }

    /**
     * Returns false when there is no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        // A network that is present but still connecting also gives false, because isConnected
        // must be true as well.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Always asks through a dialog first, which is why the download paths call it as their
     * fallback when a request fails.
     */
    public static void openOfflineAudio(int bookID, Context context) {
        openOfflineAudioOrPrompt(bookID, context, true);
    }

    /**
     * The Runnable has an empty body, so when no stored chapter is downloaded nothing happens at
     * all. With usePrompt false, stored chapters open at once with no question.
     */
    public static void openOfflineAudioOrPrompt(int bookID, Context context, boolean usePrompt) {
        checkOfflineAudio(bookID, context, usePrompt, new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Does nothing, and calls no callback, when there is no SpiceManager or when callback reports
     * it can already play. canPlay is checked again before each request and again before the sync.
     * If playback becomes possible while a request is in flight, the chain stops quietly and
     * offlineCallback is never called. The synchronized lock covers only the scheduling of the
     * first request, not the callbacks that run later.
     */
    public static synchronized void fetchAndSyncChapters(final Context context, final UserLibraryInfo info, final AudioBookCallback callback, final OfflineCallback offlineCallback) {
        final SpiceManager spiceManager = AppConfig.getInstance().getServiceConfig().getSpiceManager();
        if (spiceManager != null) {
            // Requests are only queued on a started SpiceManager, and starting it binds it to this
            // context.
            if (!spiceManager.isStarted()) {
                spiceManager.start(context);
            }
            if (callback == null || !callback.canPlay()) {
                final LibraryRequests libraryFactory = new LibraryRequests();
                // The token and the track number are read fresh here and again for the detail
                // request, so both requests use whatever session is current at the moment they are
                // sent.
                spiceManager.execute(libraryFactory.getChapterListRequest(UserManager.getInstance().getSession().getUser().getToken(), info.getTrackNumber(), LibraryRequests.VERSION_2), new RequestListener<AuthorCore>() {
                    @Override
                    public void onRequestSuccess(AuthorCore response) {
                        handleAuthor(response);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        if (offlineCallback != null) {
                            offlineCallback.onError(AudioOfflineHelper.ERROR_REQUEST_TIMEOUT);
                        }
                    }

                    public void handleAuthor(final AuthorCore authorResponse) {
                        // Checked again because the list request may have finished after the
                        // caller became able to play.
                        if (callback == null || !callback.canPlay()) {
                            SpringAndroidSpiceRequest<ChapterItemsResponse> itemsRequest = libraryFactory.getChapterDetailRequest(UserManager.getInstance().getSession().getUser().getToken(), info.getTrackNumber(), LibraryRequests.VERSION_2);
                            spiceManager.execute(itemsRequest, new RequestListener<ChapterItemsResponse>() {
                                @Override
                                public void onRequestSuccess(ChapterItemsResponse response) {
                                    handleChapters(response);
                                }

                                @Override
                                public void onRequestFailure(SpiceException spiceException) {
                                    if (offlineCallback != null) {
                                        offlineCallback.onError(AudioOfflineHelper.ERROR_CONFLICT);
                                    }
                                }

                                // Runs only after both requests have succeeded, so the chapter
                                // list and the chapter items are both available here.
                                public void handleChapters(final ChapterItemsResponse itemsResponse) {
                                    if (callback == null || !callback.canPlay()) {
                                        // The same list from the chapter list response is passed
                                        // to syncChapterRevisions twice, as remoteChapters and as
                                        // chapterItems.
                                        final List<ChapterInfo> list = authorResponse.getData().getList();
                                        ObAudioUserData data = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), info.getTrackNumber(), context);
                                        // An id of 0 is treated as a record not stored yet. It
                                        // gets its title from the library info only when its title
                                        // is empty, and it is saved so that the sync has a parent
                                        // row to attach chapters to.
                                        if (data.getId() == 0) {
                                            if (TextUtils.isEmpty(data.getTitle())) {
                                                data.parseAudioRetrieveLibraryInfo(info.getAudioInfo());
                                            }
                                            data.save(context);
                                        }
                                        AudioOfflineHelper.syncChapterRevisions(context, info, authorResponse.getData().getList(), itemsResponse, list, offlineCallback);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Needs itemsResponse's list to line up with mChapters position by position, because index j
     * is read from both lists. Example with stored chapters and a remote list that share an order:
     * local [1,2,3] and remote [1,2,3,4] give iterateCount 3, and j matches at 0, 1 and 2 with no
     * extra steps. With an order that differs: local [3,1] and remote [1,2,3] give j moving 0→1→2
     * to find chapter 3, then wrapping 2→0 to find chapter 1.
     */
    public static void updateChapterData(Context context, UserLibraryInfo info, ChapterItemsResponse itemsResponse, List<ObAudioChapterData> localChapters, List<ChapterInfo> mChapters) {
        List<SyncPlanner> mChapterItems = itemsResponse.getData().getList();
        int j;
        if (localChapters.size() > 0) {
            int iterateCount;
            // Only the first min(local, remote) stored chapters are updated. Stored chapters
            // beyond that count are left as they are.
            if (localChapters.size() < mChapters.size()) {
                iterateCount = localChapters.size();
            } else {
                iterateCount = mChapters.size();
            }
            j = 0;
            // j is not reset between stored chapters, so each search starts where the last match
            // was found.
            for (int i = 0; i < iterateCount; i++) {
                // advance circularly through the remote list until the matching chapter number is found
                while (localChapters.get(i).getChapter() != mChapters.get(j).getChapter()) {
                    j = (j + 1) % mChapters.size();
                }
                localChapters.get(i).update(mChapters.get(j), mChapterItems.get(j), context);
                localChapters.get(i).save(context);
            }
            return;
        }
        // Reached only when nothing is stored. It makes sure the parent record exists, then
        // creates one chapter row for each remote chapter.
        ObAudioUserData userData = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), info.getTrackNumber(), context);
        if (userData.getId() == 0) {
            userData.save(context);
        }
        List<ObAudioChapterData> chapterData = new ArrayList();
        j = 0;
        while (j < mChapters.size()) {
            // Each new row pairs the remote chapter at index j with the remote item at the same
            // index.
            chapterData.add(new ObAudioChapterData(userData, mChapters.get(j), mChapterItems.get(j)));
            chapterData.get(j).save(context);
            j++;
        }
    }

    /**
     * A book counts as offline-capable when at least one stored chapter is downloaded. When none
     * is, only onElseCallback runs. When one is, every stored chapter, downloaded or not, becomes
     * an AudioChapter in an AudioBookIssue built from the stored library info. That issue is set
     * as current and PlaybackActivity starts. With isDialog true, the context must be able to show
     * an AlertDialog.
     */
    public static void checkOfflineAudio(int bookID, final Context context, boolean isDialog, Runnable onElseCallback) {
        ObAudioUserData audioUserData = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), bookID, context);
        final LibraryUserInfoRequest libraryInfo = audioUserData.getAudioRetrieveLibraryInfo();
        // Captured as final so that the Yes listener converts this same list when it is clicked
        // later.
        final List<ObAudioChapterData> chapters = audioUserData.getChapters(context);
        boolean offline = false;
        // Stops at the first downloaded chapter, because one is enough to offer offline playback.
        for (ObAudioChapterData chapter : chapters) {
            if (chapter.isDownloaded()) {
                offline = true;
                break;
            }
        }
        if (!offline) {
            onElseCallback.run();
        } else if (isDialog) {
            Logger.log("Audio.Offline", "DIALOG OFFLINE");
            new AlertDialog.Builder(context).setMessage("Have a problem with internet accessibility, do you want to open in offline mode?").setTitle("Attention").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The conversion happens at click time, so nothing is built if the user never
                    // answers.
                    List<AudioChapter> navigators = new ArrayList();
                    for (ObAudioChapterData item : chapters) {
                        navigators.add(item.toObAudioChapter());
                    }
                    AudioBookIssue issue = new AudioBookIssue(libraryInfo);
                    issue.setChapters(navigators);
                    // setAsCurrent runs before startActivity, so the current issue has already
                    // been replaced when PlaybackActivity is launched.
                    issue.setAsCurrent();
                    dialog.dismiss();
                    context.startActivity(new Intent(context, PlaybackActivity.class));
                    Logger.log("Audio.Offline", "OPEN OFFLINE");
                }
            }).setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                // Declining only closes the dialog. No playback starts and no request is sent.
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Logger.log("Audio.Offline", "CANCEL OFFLINE");
                }
            }).create().show();
        } else {
            // The same conversion as the Yes button, done at once with no confirmation.
            List<AudioChapter> navigators = new ArrayList();
            for (ObAudioChapterData item : chapters) {
                navigators.add(item.toObAudioChapter());
            }
            AudioBookIssue issue = new AudioBookIssue(libraryInfo);
            issue.setChapters(navigators);
            issue.setAsCurrent();
            context.startActivity(new Intent(context, PlaybackActivity.class));
            Logger.log("Audio.Offline", "OPEN OFFLINE");
        }
    }

    /**
     * Shows progressDialog before anything else. If a stored chapter is downloaded, it plays the
     * stored chapters using the stored library info rather than the libraryInfo argument.
     * Otherwise it starts the two-request download path, which later either starts playback or
     * dismisses the dialog on failure.
     */
    public static void playOrDownloadAudio(final Context context, final UserLibraryInfo libraryInfo, CallbackSpiceManager callbackManager, final Dialog progressDialog) {
        progressDialog.show();
        final int bookID = libraryInfo.getTrackNumber();
        ObAudioUserData audioUserData = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), bookID, context);
        final LibraryUserInfoRequest storedLibraryInfo = audioUserData.getAudioRetrieveLibraryInfo();
        List<ObAudioChapterData> chapters = audioUserData.getChapters(context);
        boolean offline = false;
        for (ObAudioChapterData chapter : chapters) {
            if (chapter.isDownloaded()) {
                offline = true;
                break;
            }
        }
        if (offline) {
            List<AudioChapter> navigators = new ArrayList();
            for (ObAudioChapterData chapter : chapters) {
                navigators.add(chapter.toObAudioChapter());
            }
            AudioBookIssue issue = new AudioBookIssue(storedLibraryInfo);
            issue.setChapters(navigators);
            issue.setAsCurrent();
            context.startActivity(new Intent(context, PlaybackActivity.class));
        } else {
            downloadChapters(context, bookID, libraryInfo, audioUserData, callbackManager, progressDialog);
        }
        // Runs on both branches, right after the player is started or the requests are queued. It
        // does not wait for the download to finish.
        StorageManager.getInstance().showMessage(String.valueOf(bookID));
    }

    /**
     * Same flow as playOrDownloadAudio, for an AudioBookInfo whose audio id arrives as a string.
     */
    public static void playOrDownloadAudioById(final Context context, final AudioBookInfo info, CallbackSpiceManager callbackManager, final Dialog progressDialog) {
        progressDialog.show();
        // parseInt throws NumberFormatException when the audio id is not a plain integer.
        final int bookID = Integer.parseInt(info.getAudioId());
        ObAudioUserData audioUserData = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), bookID, context);
        final LibraryUserInfoRequest libraryInfo = audioUserData.getAudioRetrieveLibraryInfo();
        List<ObAudioChapterData> chapters = audioUserData.getChapters(context);
        boolean offline = false;
        for (ObAudioChapterData chapter : chapters) {
            if (chapter.isDownloaded()) {
                offline = true;
                break;
            }
        }
        // Offline playback uses the stored library info, not the passed AudioBookInfo.
        if (offline) {
            List<AudioChapter> navigators = new ArrayList();
            for (ObAudioChapterData chapter : chapters) {
                navigators.add(chapter.toObAudioChapter());
            }
            AudioBookIssue issue = new AudioBookIssue(libraryInfo);
            issue.setChapters(navigators);
            issue.setAsCurrent();
            context.startActivity(new Intent(context, PlaybackActivity.class));
        } else {
            downloadChaptersById(context, bookID, info, audioUserData, callbackManager, progressDialog);
        }
        StorageManager.getInstance().showMessage(String.valueOf(bookID));
    }

    /**
     * Requests the chapter list, then the chapter details, each through executeWithCache under its
     * own key with the same duration argument. It then reconciles the stored chapter rows, builds
     * the issue from libraryInfo's audio info and hands it to startPlaybackWhenReady. A failure of
     * either request dismisses the progress dialog and falls back to openOfflineAudio.
     */
    private static void downloadChapters(final Context context, final int bookID, final UserLibraryInfo libraryInfo, final ObAudioUserData audioUserData, final CallbackSpiceManager callbackManager, final Dialog progressDialog) {
        SpringAndroidSpiceRequest<AuthorCore> authorRequest = requestFactory.getChapterListRequest(UserManager.getInstance().getSession().getUser().getToken(), bookID, LibraryRequests.VERSION_2);
        final int userId = UserManager.getInstance().getSession().getUser().getToken().getUserId();
        // Just after userId is read this comparison matches, so here it mainly requires a
        // registered session. The same test is repeated in each callback, where the session may
        // have changed.
        if (UserManager.getInstance().getSession().isRegistered() && userId == UserManager.getInstance().getSession().getUser().getToken().getUserId()) {
            // Keys combine user and book, so different users or books never share a cached answer.
            // For example, user 42 and book 7 give "req_42_7" for the list and "reqq_42_7" for the
            // details.
            final String requestKeyAuthor = "req_" + userId + "_" + bookID;
            final String requestKeyQueue = "reqq_" + userId + "_" + bookID;
            callbackManager.executeWithCache(authorRequest, requestKeyAuthor, 300000L, new ResponseCallback<AuthorCore>() {
                @Override
                public void onFailure(ServiceError error) {
                    progressDialog.dismiss();
                    AudioOfflineHelper.openOfflineAudio(bookID, context);
                }

                @Override
                public void onSuccess(final AuthorCore authorResponse) {
                    // skip when the user logged out or switched while the request was running
                    if (UserManager.getInstance().getSession().isRegistered() && userId == UserManager.getInstance().getSession().getUser().getToken().getUserId()) {
                        Logger.log("Audio.Service.Downlaod", "Get Data : " + authorResponse.getData().getList().size());
                        for (ChapterInfo item : authorResponse.getData().getList()) {
                            Logger.log("Audio.Service.Downlaod", " - " + item.getChapter() + " - " + item.getTitle() + " - " + item.getDuration());
                        }
                        SpringAndroidSpiceRequest<ChapterItemsResponse> itemsRequest = requestFactory.getChapterDetailRequest(UserManager.getInstance().getSession().getUser().getToken(), bookID, LibraryRequests.VERSION_2);
                        callbackManager.executeWithCache(itemsRequest, requestKeyQueue, 300000L, new ResponseCallback<ChapterItemsResponse>() {
                            @Override
                            public void onFailure(ServiceError error) {
                                progressDialog.dismiss();
                                AudioOfflineHelper.openOfflineAudio(bookID, context);
                            }

                            @Override
                            public void onSuccess(ChapterItemsResponse itemsResponse) {
                                // Stays 0, the first chapter, when no last-seen record exists.
                                int lastseenChapterIndex = 0;
                                if (UserManager.getInstance().getSession().isRegistered() && userId == UserManager.getInstance().getSession().getUser().getToken().getUserId()) {
                                    List<ChapterInfo> mChapters = authorResponse.getData().getList();
                                    List<SyncPlanner> mChapterItems = itemsResponse.getData().getList();
                                    ObAudioUserData data = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), bookID, context);
                                    if (data.getId() == 0) {
                                        data.save(context);
                                    }
                                    List<ObAudioChapterData> localChapters = data.getChapters(context);
                                    // The two lists are paired by index below, so a length
                                    // mismatch abandons the online result and falls back to the
                                    // offline prompt before any chapter row is written.
                                    if (mChapters.size() != mChapterItems.size()) {
                                        AudioOfflineHelper.openOfflineAudio(bookID, context);
                                        return;
                                    }
                                    int j;
                                    if (localChapters.size() > 0) {
                                        j = 0;
                                        // Only the first min(local, remote) stored chapters take
                                        // part. Remote chapters with no stored row are not created
                                        // on this branch.
                                        int iterateCount = localChapters.size() < mChapters.size() ? localChapters.size() : mChapters.size();
                                        for (int i = 0; i < iterateCount; i++) {
                                            int steps = 0;
                                            // steps caps the circular search at one full cycle,
                                            // after which j is back where it started. Example:
                                            // local [1,9,2] and remote [1,2,3]. Chapter 1 matches
                                            // at j=0. Chapter 9 takes 3 steps, reaches steps == 3
                                            // and is skipped with j still 0. Chapter 2 then
                                            // matches at j=1.
                                            while (steps < mChapters.size() && localChapters.get(i).getChapter() != mChapters.get(j).getChapter()) {
                                                j = (j + 1) % mChapters.size();
                                                steps++;
                                            }
                                            if (steps == mChapters.size()) {
                                                continue;
                                            }
                                            localChapters.get(i).update(mChapters.get(j), mChapterItems.get(j), context);
                                            localChapters.get(i).save(context);
                                        }
                                    } else {
                                        // Reached when nothing is stored yet: one row is created
                                        // and saved for each remote chapter, under the record
                                        // ensured above.
                                        List<ObAudioChapterData> chapterData = new ArrayList();
                                        j = 0;
                                        while (j < mChapters.size()) {
                                            chapterData.add(new ObAudioChapterData(data, mChapters.get(j), mChapterItems.get(j)));
                                            chapterData.get(j).save(context);
                                            j++;
                                        }
                                    }
                                    AudioBookIssue model = new AudioBookIssue(libraryInfo.getAudioInfo());
                                    model.addChapters(authorResponse.getData().getList(), itemsResponse.getData().getList());
                                    // The stored narrator fills in only when the service data left
                                    // the narrator empty, so a non-empty narrator from the service
                                    // wins.
                                    if (audioUserData.getNarrator() != null && model.getNarrator().equals("")) {
                                        model.setNarrator(audioUserData.getNarrator());
                                    }
                                    ObAudioLastseen lastSeen = ObAudioLastseen.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), bookID, context);
                                    if (lastSeen != null) {
                                        // The stored chapter is treated as 1-based, so last-seen
                                        // chapter 3 gives index 2.
                                        lastseenChapterIndex = lastSeen.getChapter() - 1;
                                    }
                                    Logger.log("Audio.Download", "Download from lastseen at " + lastseenChapterIndex);
                                    AudioOfflineHelper.startPlaybackWhenReady(context, lastseenChapterIndex, model, progressDialog);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same two-request flow as downloadChapters, except that the issue is built directly from the
     * AudioBookInfo instead of from a library entry's audio info.
     */
    private static void downloadChaptersById(final Context context, final int bookID, final AudioBookInfo libraryInfo, final ObAudioUserData audioUserData, final CallbackSpiceManager callbackManager, final Dialog progressDialog) {
        SpringAndroidSpiceRequest<AuthorCore> authorRequest = requestFactory.getChapterListRequest(UserManager.getInstance().getSession().getUser().getToken(), bookID, LibraryRequests.VERSION_2);
        final int userId = UserManager.getInstance().getSession().getUser().getToken().getUserId();
        if (UserManager.getInstance().getSession().isRegistered() && userId == UserManager.getInstance().getSession().getUser().getToken().getUserId()) {
            final String requestKeyAuthor = "req_" + userId + "_" + bookID;
            final String requestKeyQueue = "reqq_" + userId + "_" + bookID;
            callbackManager.executeWithCache(authorRequest, requestKeyAuthor, 300000L, new ResponseCallback<AuthorCore>() {
                @Override
                public void onFailure(ServiceError error) {
                    progressDialog.dismiss();
                    AudioOfflineHelper.openOfflineAudio(bookID, context);
                }

                @Override
                public void onSuccess(final AuthorCore authorResponse) {
                    // skip when the user logged out or switched while the request was running
                    if (UserManager.getInstance().getSession().isRegistered() && userId == UserManager.getInstance().getSession().getUser().getToken().getUserId()) {
                        Logger.log("Audio.Service.Downlaod", "Get Data : " + authorResponse.getData().getList().size());
                        for (ChapterInfo item : authorResponse.getData().getList()) {
                            Logger.log("Audio.Service.Downlaod", " - " + item.getChapter() + " - " + item.getTitle() + " - " + item.getDuration());
                        }
                        SpringAndroidSpiceRequest<ChapterItemsResponse> itemsRequest = requestFactory.getChapterDetailRequest(UserManager.getInstance().getSession().getUser().getToken(), bookID, LibraryRequests.VERSION_2);
                        callbackManager.executeWithCache(itemsRequest, requestKeyQueue, 300000L, new ResponseCallback<ChapterItemsResponse>() {
                            @Override
                            public void onFailure(ServiceError error) {
                                progressDialog.dismiss();
                                AudioOfflineHelper.openOfflineAudio(bookID, context);
                            }

                            @Override
                            public void onSuccess(ChapterItemsResponse itemsResponse) {
                                int lastseenChapterIndex = 0;
                                if (UserManager.getInstance().getSession().isRegistered() && userId == UserManager.getInstance().getSession().getUser().getToken().getUserId()) {
                                    List<ChapterInfo> mChapters = authorResponse.getData().getList();
                                    List<SyncPlanner> mChapterItems = itemsResponse.getData().getList();
                                    ObAudioUserData data = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), bookID, context);
                                    if (data.getId() == 0) {
                                        data.save(context);
                                    }
                                    List<ObAudioChapterData> localChapters = data.getChapters(context);
                                    // Checked after the parent record may have been saved, but
                                    // before any chapter row changes.
                                    if (mChapters.size() != mChapterItems.size()) {
                                        AudioOfflineHelper.openOfflineAudio(bookID, context);
                                        return;
                                    }
                                    int j;
                                    if (localChapters.size() > 0) {
                                        j = 0;
                                        int iterateCount = localChapters.size() < mChapters.size() ? localChapters.size() : mChapters.size();
                                        for (int i = 0; i < iterateCount; i++) {
                                            int steps = 0;
                                            // Same one-cycle bounded search as in
                                            // downloadChapters. A stored chapter with no remote
                                            // counterpart is skipped without moving j.
                                            while (steps < mChapters.size() && localChapters.get(i).getChapter() != mChapters.get(j).getChapter()) {
                                                j = (j + 1) % mChapters.size();
                                                steps++;
                                            }
                                            if (steps == mChapters.size()) {
                                                continue;
                                            }
                                            localChapters.get(i).update(mChapters.get(j), mChapterItems.get(j), context);
                                            localChapters.get(i).save(context);
                                        }
                                    } else {
                                        List<ObAudioChapterData> chapterData = new ArrayList();
                                        j = 0;
                                        while (j < mChapters.size()) {
                                            chapterData.add(new ObAudioChapterData(data, mChapters.get(j), mChapterItems.get(j)));
                                            chapterData.get(j).save(context);
                                            j++;
                                        }
                                    }
                                    AudioBookIssue issue = new AudioBookIssue(libraryInfo);
                                    issue.addChapters(authorResponse.getData().getList(), itemsResponse.getData().getList());
                                    // The stored narrator is applied only when the narrator built
                                    // from the service responses is an empty string.
                                    if (audioUserData.getNarrator() != null && issue.getNarrator().equals("")) {
                                        issue.setNarrator(audioUserData.getNarrator());
                                    }
                                    ObAudioLastseen lastSeen = ObAudioLastseen.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), bookID, context);
                                    if (lastSeen != null) {
                                        lastseenChapterIndex = lastSeen.getChapter() - 1;
                                    }
                                    Logger.log("Audio.Download", "Download from lastseen at " + lastseenChapterIndex);
                                    AudioOfflineHelper.startPlaybackWhenReady(context, lastseenChapterIndex, issue, progressDialog);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless the session is registered. The issue becomes current before the dialog
     * check, so it stays current even when the player is not opened. If isShowing throws, the
     * exception is swallowed and the player opens anyway.
     */
    private static void startPlaybackWhenReady(Context context, int lastseenChapterIndex, AudioBookIssue model, Dialog progressDialog) {
        if (UserManager.getInstance().getSession().isRegistered()) {
            model.setAsCurrent();
            try {
                // the user dismissed the progress dialog, so do not open the player
                if (!progressDialog.isShowing()) {
                    return;
                }
            } catch (Exception e) {
            }
            context.startActivity(new Intent(context, PlaybackActivity.class));
        }
    }

    /**
     * Deletes only the plain files directly inside dir. Subdirectories and their contents remain,
     * and each delete result is ignored.
     */
    public static void clearDirectory(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                if (!f.isDirectory()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Recurses up to the first ancestor that exists, then creates each level on the way back down,
     * so a parent always exists before its child is made. mkdir's false return is not checked, and
     * only thrown exceptions are printed.
     */
    private static void createDirectories(File dirFile) {
        if (!dirFile.getParentFile().exists()) {
            createDirectories(dirFile.getParentFile());
        }
        try {
            dirFile.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quicksort by chapter number. A list of 0 or 1 items is returned as the same object; larger
     * lists come back as new lists and the input is left unchanged. Example: for [3,1,2],
     * ceil(3/2.0)=2 picks chapter 2 as the pivot. Chapter 3 goes after it and chapter 1 before it,
     * giving [1,2,3].
     */
    public static List<ObAudioChapterData> sortChapters(List<ObAudioChapterData> chapters) {
        int pt = 0;
        if (chapters.size() > 1) {
            // For n=2 this gives index 1 and for n=5 index 3, always a valid index when n > 1.
            int pivotIndex = (int) Math.ceil(chapters.size() / 2.0d);
            ObAudioChapterData pivot = chapters.get(pivotIndex);
            List<ObAudioChapterData> listBefore = new ArrayList();
            List<ObAudioChapterData> listAfter = new ArrayList();
            while (pt < chapters.size()) {
                if (chapters.get(pt).getChapter() <= pivot.getChapter()) {
                    // The pivot is left out by position, not by chapter number, so another item
                    // with the same number still lands in listBefore and duplicates are kept.
                    if (pt != pivotIndex) {
                        listBefore.add(chapters.get(pt));
                    }
                } else {
                    listAfter.add(chapters.get(pt));
                }
                pt++;
            }
            return mergeChapters(sortChapters(listBefore), pivot, sortChapters(listAfter));
        }
        return chapters;
    }

    /**
     * Builds a fresh list: every before item, then the pivot, then every after item, in that
     * order.
     */
    private static List<ObAudioChapterData> mergeChapters(List<ObAudioChapterData> beforeList, ObAudioChapterData centerObj, List<ObAudioChapterData> afterList) {
        List<ObAudioChapterData> newList = new ArrayList();
        for (int i = 0; i < beforeList.size(); i++) {
            newList.add(beforeList.get(i));
        }
        newList.add(centerObj);
        for (int i = 0; i < afterList.size(); i++) {
            newList.add(afterList.get(i));
        }
        return newList;
    }

    /**
     * A stored list that is empty counts as up to date, which sends it to updateChapterData on the
     * caller's thread, where one row is created for each remote chapter. Otherwise the lists must
     * match in size, and every remote chapter must exist locally with the same revision. Any
     * difference starts the background repair, which reports success through a main-thread post.
     * chapterItems is read by the same index as itemsResponse's list, so the two must line up.
     */
    public static synchronized void syncChapterRevisions(final Context context, final UserLibraryInfo info, final List<ChapterInfo> remoteChapters, final ChapterItemsResponse itemsResponse, final List<ChapterInfo> chapterItems, final OfflineCallback offlineCallback) {
        final ObAudioUserData userData = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), info.getTrackNumber(), context);
        final List<ObAudioChapterData> localChapters = userData.getChapters(context);
        // local chapters are up to date when every remote chapter exists locally with the same revision
        boolean upToDate = true;
        if (localChapters.size() != 0) {
            if (remoteChapters.size() == localChapters.size()) {
                upToDate = true;
                // Example: remote [1 rev 2, 2 rev 1] against local [1 rev 1, 2 rev 1]. Chapter 1
                // is found with a different revision, so upToDate becomes false and the inner scan
                // stops.
                for (int i = 0; i < remoteChapters.size(); i++) {
                    boolean found = false;
                    ChapterInfo item = remoteChapters.get(i);
                    for (ObAudioChapterData chapter : localChapters) {
                        if (chapter.getChapter() == item.getChapter()) {
                            found = true;
                            if (chapter.getRevision() != item.getRevision()) {
                                found = true;
                                upToDate = false;
                            }
                        }
                        if (found || !upToDate) {
                            break;
                        }
                    }
                    if (!found) {
                        upToDate = false;
                        break;
                    }
                }
            } else {
                // A different count marks the list as out of date without comparing revisions.
                upToDate = false;
            }
        }
        if (!upToDate) {
            // the sync runs on a separate background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (userData != null && info != null) {
                        // Each stored chapter whose revision differs from its remote chapter has
                        // its download removed through StorageManager, then is moved to the new
                        // revision.
                        for (ObAudioChapterData data : localChapters) {
                            for (ChapterInfo item : remoteChapters) {
                                if (data.getChapter() == item.getChapter() && data.getRevision() != item.getRevision()) {
                                    StorageManager.getInstance().remove(new AudioChapterDownload(data), false);
                                    data.updateToNewRevision(context);
                                }
                            }
                        }
                        AudioOfflineHelper.refreshAudioSession(info, context);
                        // This lowers the priority of the background sync thread only.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        List<SyncPlanner> list = itemsResponse.getData().getList();
                        // add chapters that exist remotely but not locally
                        for (int i = 0; i < list.size(); i++) {
                            SyncPlanner planner = list.get(i);
                            boolean exists = false;
                            for (ObAudioChapterData data : localChapters) {
                                if (data.getChapter() == planner.getChapter()) {
                                    exists = true;
                                }
                                if (exists) {
                                    break;
                                }
                            }
                            if (!exists) {
                                // The new row reads chapterItems and the remote item list at the
                                // same index i.
                                ObAudioChapterData data = new ObAudioChapterData(userData, chapterItems.get(i), list.get(i));
                                localChapters.add(i, data);
                                localChapters.get(i).save(context);
                            }
                        }
                        // drop local chapters that no longer match the remote order
                        if (localChapters.size() > list.size()) {
                            for (int i = 0; i < localChapters.size(); i++) {
                                if (i >= list.size() || list.get(i).getChapter() != localChapters.get(i).getChapter()) {
                                    StorageManager.getInstance().remove(new AudioChapterDownload(localChapters.get(i)), false);
                                    localChapters.get(i).delete(context);
                                    localChapters.remove(i);
                                    i--;
                                }
                            }
                        }
                        // Receives the repaired list, with chapterItems standing in as the remote
                        // chapter list.
                        AudioOfflineHelper.updateChapterData(context, info, itemsResponse, localChapters, chapterItems);
                        final AudioBookIssue issue = new AudioBookIssue(info.getAudioInfo(), remoteChapters, itemsResponse.getData().getList());
                        if (offlineCallback != null) {
                            // Posting to the main looper means onSuccess runs on the UI thread,
                            // after this repair has finished and after syncChapterRevisions has
                            // already returned.
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    offlineCallback.onSuccess(issue);
                                }
                            });
                        }
                    }
                }
            }).start();
        } else {
            // In the up-to-date case everything runs on the caller's thread, and onSuccess fires
            // before syncChapterRevisions returns.
            updateChapterData(context, info, itemsResponse, localChapters, chapterItems);
            AudioBookIssue issue = new AudioBookIssue(info.getAudioInfo(), remoteChapters, itemsResponse.getData().getList());
            if (offlineCallback != null) {
                offlineCallback.onSuccess(issue);
            }
        }
    }

    /**
     * Acts only on UserLibraryInfo: the last read page is set to the content revision and the
     * entry is saved under the current session's user id. Any other IssueInfo is ignored. Because
     * it is synchronized on the class, the background sync thread waits here while another
     * synchronized static method of this class holds the lock.
     */
    public static synchronized void refreshAudioSession(IssueInfo issue, Context context) {
        if (issue instanceof UserLibraryInfo) {
            UserLibraryInfo libraryInfo = (UserLibraryInfo) issue;
            libraryInfo.setLastReadPage(libraryInfo.getContentRevision());
            libraryInfo.save(context, UserManager.getInstance().getSession().getUser().getUserId());
        }
    }
}

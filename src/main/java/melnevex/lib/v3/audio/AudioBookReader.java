/*
 * Drives loading of one audiobook. It prepares the book, saves its metadata file and hands its
 * chapters to the shared AudioDownloadManager, reporting through the IssueDownloader state and an
 * AudioBookCallback. start is the entry point: state moves to Prepare, then to LoadPage once
 * playback starts, and to Finished when the manager reports every chapter downloaded. Page,
 * thumbnail and plist members return null or zero because audio has no pages. stop sets Stopped
 * and clears the shared manager.
 */
package melnevex.lib.v3.audio;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Map;

import melnevex.lib.AppUtils2;
import melnevex.lib.DownloadQueue;
import melnevex.lib.IssueDownloader;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.AppContext;
import melnevex.lib.ui.touch.PrepareListener;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.ItemStatus;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.storage.StorageManager;

public class AudioBookReader extends IssueDownloader {

    private AudioBookIssue audiobook;
    private UserLibraryInfo issueData;
    private Context context;
    private AudioBookCallback listener;

    /**
     * The book is used as given. start skips the storage check and chapter sync.
     */
    public AudioBookReader(Context context, AudioBookIssue audiobook, AudioBookCallback listener) {
        this.audiobook = audiobook;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Built from library data, so start checks storage and syncs chapters first.
     */
    public AudioBookReader(Context context, UserLibraryInfo data, AudioBookCallback listener) {
        this.issueData = data;
        this.context = context;
        this.listener = listener;
        this.audiobook = new AudioBookIssue(context, data);
    }

    @Override
    public FileFormat getCode() {
        return FileFormat.Audio;
    }

    public void prepare() {

    }

    @Override
    public IssueDownloader createNext() {
        return this;
    }

    @Override
    public FormatSource getIssue() {
        return audiobook;
    }

    public PListInfo getPListInfo() {
        return null;
    }

    public List<ThumbnailInfo> getThumbnails() {
        return null;
    }

    @Override
    public List<PageInfo> getPages() {
        return null;
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public Map<Integer, PageInfo> getPageMap() {
        return null;
    }

    @Override
    public boolean isDownloadable() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isAutoStart() {
        return false;
    }

    public boolean isPaged() {
        return false;
    }

    @Override
    public void setItemStatus(ItemStatus status) {

    }

    @Override
    public void stop() {
        // Clearing the shared manager also asks the downloader to stop and empties its chapter
        // list, so downloadNextChapter returns at once afterwards.
        setState(LoadState.Stopped);
        AudioDownloadManager.getInstance().clear();
    }

    public int getCurrentPageIndex() {
        return 0;
    }

    @Override
    public int getTotalPages() {
        return 0;
    }

    @Override
    public void start() {
        setActive(false);
        if (issueData != null) {
            StorageManager.getInstance().checkStorageAndOpen(issueData, new PrepareListener() {
                @Override
                public void onStorageFull() {
                    // The same code 410 is passed for both a full and a denied storage check, so
                    // the callback cannot tell the two apart by code alone.
                    listener.onError(410);
                    StorageManager.getInstance().logMessage(issueData.getIssueCode());
                }

                @Override
                public void onStorageReady() {
                    setState(LoadState.Prepare);
                    // The synced book from onSuccess replaces the one built in the constructor
                    // before playback starts, so getIssue then returns the synced chapters.
                    AudioOfflineHelper.fetchAndSyncChapters(context, issueData, listener, new AudioOfflineHelper.OfflineCallback() {
                        @Override
                        public void onSuccess(AudioBookIssue audiobook) {
                            AudioBookReader.this.audiobook = audiobook;
                            startPlayback();
                            // Called after startPlayback, so the callback always sees
                            // onAudioBookPrepared before onAudioBookLoaded.
                            listener.onAudioBookLoaded(AudioBookReader.this.audiobook);
                        }

                        @Override
                        public void onError(int error) {
                            setState(LoadState.Failed);
                            listener.onError(error);
                        }
                    });
                }

                @Override
                public void onStorageDenied() {
                    listener.onError(410);
                    DownloadQueue.getInstance().restartAll();
                }
            });
        } else if (audiobook != null) {
            // Reached by readers built with a ready book. If that book is also null, start does
            // nothing.
            setState(LoadState.Prepare);
            startPlayback();
        }
    }

    /**
     * Re-runs start in full, so a library-built reader checks storage and syncs chapters again.
     */
    public void reloadAudio() {
        start();
    }


    /**
     * Serializes the book's metadata to information_issue.ob in the audio folder for this issue
     * code and session user. Thread.run is called directly, so the write runs on the calling
     * thread and finishes before startPlayback continues.
     */
    private void saveInformationFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File formatDir = BookFileUtils.getFormatDir(FileFormat.Audio,
                        audiobook.getIssueCode(), AppContext.getSession().getUserKey());
                File file = new File(formatDir, "information_issue.ob");
                AppUtils2.writeFileAtomicMaybeEncrypted(file,
                        audiobook.parseToJson().toString().getBytes(), false, false);
            }
        }).run();
    }

    /**
     * The order matters. First the state and metadata file are set, then onAudioBookPrepared
     * fires. Next the shared manager is reinitialized for this book, which stops any earlier
     * download, and only then does downloading begin.
     */
    private void startPlayback() {
        setState(LoadState.LoadPage);
        saveInformationFile();

        if (listener != null) {
            listener.onAudioBookPrepared(audiobook);
        }

        AudioDownloadManager manager = AudioDownloadManager.getInstance();
        manager.initialize(context, audiobook);
        // This callback replaces any earlier one on the shared manager, so only the most recent
        // reader hears about progress and completion.
        manager.setDownloadCallback(new AudioDownloadCallback() {
            @Override
            public void onComplete(AudioBookIssue audiobook) {
                // Reached only once the summed chapter file sizes reach the summed expected sizes,
                // or the player reports this book finished.
                setState(LoadState.Finished);
                notifyPrepared();

                if (listener != null) {
                    listener.onAudioBookFinished(audiobook);
                }
            }

            @Override
            public void onProgress(int percent) {
                // Each percent from the manager becomes the book's content percent and its
                // progress item value.
                audiobook.setCurrentContentSize(percent);
            }
        });

        manager.startDownloading();
    }
}

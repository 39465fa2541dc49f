/*
 * Downloads an audiobook's chapters one at a time through a single shared instance. initialize
 * must run first: it stops the downloader, wraps each chapter in an AudioDownload, and registers
 * the manager for downloader and player events. downloadNextChapter walks the chapters cyclically,
 * skipping files already at their expected size, until the summed file sizes reach the summed
 * expected sizes. It then reports completion once per initialize. Chapter-start events drive
 * throttled percent reports to the AudioDownloadCallback.
 */
package melnevex.lib.v3.audio;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import AppLog.Logger;
import melnevex.lib.audio.player.MusicService;
import melnevex.lib.v3.audio.player.download.AudioDownload;

public class AudioDownloadManager implements AudioDownloadListener {
    private static AudioDownloadManager instance;
    private AudioBookIssue audiobook;
    private Context context;
    private boolean finished = false;
    /**
     * -1 means no chapter has been picked yet, so the next pick starts at index 0.
     */
    private int currentChapterIndex = -1;
    /**
     * Throttle flag for progress reports. It is cleared on each report and set again 1800 ms
     * later.
     */
    private boolean canNotify = true;

    public AudioBookIssue getAudiobook() {
        return audiobook;
    }

    /**
     * synchronized so that two threads cannot create two instances.
     */
    public static synchronized AudioDownloadManager getInstance() {
        if (instance == null) {
            instance = new AudioDownloadManager();
        }

        return instance;
    }

    private ArrayList<AudioDownload> chapters;

    public void initialize(Context context, AudioBookIssue audiobook) {
        // Stops any running download before the book and the chapter list are swapped.
        AudioDownloader.getInstance().requestStop();
        this.context = context;
        this.audiobook = audiobook;
        // On a null book or context, the previous chapter list and flags are left as they were.
        if (this.audiobook == null || context == null) {
            return;
        }

        if (chapters == null) {
            chapters = new ArrayList<AudioDownload>();
        } else {
            chapters.clear();
        }

        for (AudioChapter chapter : audiobook.getChapters()) {
            AudioDownload download = new AudioDownload(audiobook.getAudioId(), chapter, context);
            chapters.add(download);
        }

        AudioDownloader.getInstance().setProgressCallback(this);
        MusicService service = MusicService.getInstance();
        if (service != null) {
            service.setAudioCompleteListener(this);
        }

        // Reset after the list is built, so a new book can finish and report again.
        finished = false;
        canNotify = true;
        currentChapterIndex = -1;
    }

    /**
     * Percent of all expected bytes already on disk. For example, expected sizes 100 and 300 with
     * files of 100 and 50 give 150*100/400 = 37. The sums are long so byte totals do not overflow
     * int. The result is capped at 100 in case files exceed their expected size, and it is 0 with
     * no chapters.
     */
    public int getProgress() {
        int percent = 0;
        long current = 0;
        long target = 0;
        if (chapters != null && chapters.size() > 0) {
            for (AudioDownload download : chapters) {
                current = current + download.getFile().length();
                target = target + download.getExpectedSize();
            }

            percent = (int) (current * 100 / target);
        }

        if (percent > 100) {
            percent = 100;
        }
        return percent;
    }

    public void clear() {
        AudioDownloader.getInstance().requestStop();
        if (chapters != null) {
            chapters.clear();
        }
    }

    public void startDownloading() {
        downloadNextChapter();
    }

    /**
     * Compares totals rather than individual files, and needs the chapter list built by
     * initialize.
     */
    public boolean isDownloadComplete() {
        long current = 0;
        long target = 0;
        for (AudioDownload download : chapters) {
            current = current + download.getFile().length();
            target = target + download.getExpectedSize();
        }

        return current >= target;
    }

    private void downloadNextChapter() {
        // finished stops completion from being reported twice within one initialize.
        if (chapters == null || chapters.size() <= 0 || finished) {
            return;
        }

        if (isDownloadComplete()) {
            finished = true;
            notifyFinished(audiobook);
            return;
        }

        // Wraps to the first chapter after the last one, or at the very start. With three
        // chapters, for example, index 2 goes back to 0.
        if (currentChapterIndex == chapters.size() - 1 || currentChapterIndex == -1) {
            currentChapterIndex = 0;
        } else {
            currentChapterIndex++;
        }

        currentChapterIndex = currentChapterIndex % chapters.size();

        AudioDownload download = chapters.get(currentChapterIndex);
        // A complete file moves on to the next chapter. The recursion ends within one pass because
        // the totals check above guarantees some file is still below its expected size.
        if (download.getFile().length() == download.getExpectedSize()) {
            Logger.log("Download.audio", download.getFile().getName() + " is loaded, go find next chapter");
            downloadNextChapter();
        } else {
            Logger.log("Download.audio", download.getFile().getName() + " is start downloading");
            download.startDownloadSilently();
        }
    }

    private AudioDownloadCallback listener;

    public void setDownloadCallback(AudioDownloadCallback listener) {
        this.listener = listener;
    }

    private void notifyFinished(AudioBookIssue audiobook) {
        if (listener != null) {
            listener.onComplete(audiobook);
        }
    }

    private void notifyProgress(int percent) {
        if (listener != null) {
            listener.onProgress(percent);
        }
    }

    public AudioBookIssue getCurrentAudiobook() {
        return audiobook;
    }

    @Override
    public void onAudioBookFinished(AudioBookIssue audiobook) {
        // Completion is passed on only for the book this manager currently holds.
        if (this.audiobook != null && this.audiobook.getAudioId() == audiobook.getAudioId()) {
            notifyFinished(audiobook);
        }
    }

    @Override
    public void onChapterRequested(AudioDownload download) {
        if (audiobook == null) {
            return;
        }

        // Requests are ignored while this manager's book is the one marked current through
        // AudioBookIssue.setAsCurrent.
        if (AudioBookIssue.getCurrentAudiobook() != null && audiobook.getAudioId() == AudioBookIssue.getCurrentAudiobook().getAudioId()) {
            return;
        }

        if (download.getFile().length() == download.getExpectedSize()) {
            downloadNextChapter();
        } else {
            download.retryDownload();
        }
    }

    @Override
    public void onChapterStarted(AudioDownload download) {
        if (audiobook == null) {
            return;
        }

        if (canNotify && chapters != null && chapters.contains(download)) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    canNotify = true;
                }
            }, 1800);
            canNotify = false;
            notifyProgress(getProgress());
        }
    }
}

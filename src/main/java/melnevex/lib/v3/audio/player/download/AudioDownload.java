package melnevex.lib.v3.audio.player.download;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import melnevex.lib.audio.player.PlayerManager;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.AudioDecrypter;
import melnevex.lib.v3.audio.AudioDownloader;
import melnevex.lib.v3.audio.DecryptListener;
import melnevex.lib.v3.audio.player.info.AudioInfo;

/**
 * One chapter of an audiobook: its encrypted file on the device, the download of that file through
 * the shared AudioDownloader (appending with a Range request when part of it is there) and its
 * AudioInfo (key, decrypted size). MusicService holds one per chapter, in book order.
 */
public class AudioDownload {

    /** Posts the download's callbacks to the screen's thread. */
    public interface UiRunner {
        void runOnUi(Runnable runnable);
    }

    /** Pauses the running download and resumes it (appending to what is on the device). */
    public class DownloadTask {
        private long resumePosition;

        public void pause() {
            pauseDownload();
        }

        public void resumeFrom(long position) {
            resumePosition = position;
        }

        public long getResumePosition() {
            return resumePosition;
        }
    }

    private final int audioId;
    private final AudioChapter chapter;
    private Context context;
    private final AudioInfo info;
    private final ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
    private final DownloadTask downloadTask = new DownloadTask();
    private UiRunner uiRunner;
    private Activity activity;
    private InputStream inputStream;
    /** The chapter the service plays (the one last attached); only its download starts the player. */
    private static AudioDownload playing;
    private AudioDecrypter decrypter;
    private boolean streaming;

    public AudioDownload(AudioChapter chapter, Context context) {
        this(0, chapter, context);
    }

    public AudioDownload(int audioId, AudioChapter chapter, Context context) {
        this.audioId = audioId;
        this.chapter = chapter;
        this.context = context;
        this.info = new AudioInfo(chapter, this);
    }

    public void register(UiRunner uiRunner, Activity activity) {
        this.uiRunner = uiRunner;
        this.activity = activity;
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    /** Makes this chapter the one being played by the given context (MusicService). */
    public void attach(Context context) {
        this.context = context;
        playing = this;
        if (!isFileComplete() && !isRunning()) {
            startDownload();
        } else if (isFileComplete()) {
            notifyStarted();
        }
    }

    // ------------------------------------------------------------------ files and sizes

    public File getEncryptedFile() {
        if (!TextUtils.isEmpty(chapter.getFilePath())) {
            return new File(chapter.getFilePath());
        }
        // The same place ObAudioChapterData records for the chapter: the book's audio folder and
        // the last segment of the chapter URL without its query, so offline play finds the file.
        String url = chapter.getChapterUrl() == null ? "" : chapter.getChapterUrl();
        String[] segments = url.split("/");
        String fileName = segments[segments.length - 1].split("\\?")[0];
        if (TextUtils.isEmpty(fileName)) {
            fileName = "chapter_" + chapter.getNumber() + ".oba";
        }
        return new File(ContentFiles.getAudioDirectory("" + audioId), fileName);
    }

    public File getFile() {
        return getEncryptedFile();
    }

    public File getSourceFile() {
        return getEncryptedFile();
    }

    /** Opens the chapter's encrypted file, or returns null when it cannot be opened. */
    public InputStream openInputStream() {
        close();
        try {
            inputStream = new FileInputStream(getFile());
        } catch (IOException e) {
            inputStream = null;
        }
        return inputStream;
    }

    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            inputStream = null;
        }
    }

    public long getExpectedSize() {
        return chapter.getSize();
    }

    public long getFileSize() {
        return chapter.getSize();
    }

    public long getTotalSize() {
        return chapter.getSize();
    }

    public long getContentLength() {
        return chapter.getSize();
    }

    public boolean isFileComplete() {
        File file = getFile();
        return file.exists() && getExpectedSize() > 0 && file.length() >= getExpectedSize();
    }

    public boolean isAvailable() {
        return isFileComplete();
    }

    /** Percent of the chapter's file on the device, 0-100. */
    public int getProgress() {
        long size = getExpectedSize();
        if (size <= 0) {
            return 0;
        }
        return (int) Math.min(100, getFile().length() * 100 / size);
    }

    // ------------------------------------------------------------------ info

    public AudioInfo getInfo() {
        return info;
    }

    public String getTitle() {
        return chapter.getTitle();
    }

    public String getArtist() {
        return chapter.getTitle();
    }

    public int getChapterNumber() {
        return chapter.getNumber();
    }

    public AudioChapter getChapter() {
        return chapter;
    }

    public boolean isPlaying() {
        return playing == this;
    }

    // ------------------------------------------------------------------ download control

    /** The chapter the shared downloader is working on (this one or another). */
    public AudioDownload getActiveDownload() {
        return AudioDownloader.getInstance().getNewTrack();
    }

    public AudioDownload getCurrentDownload() {
        return getActiveDownload();
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public boolean isRunning() {
        return getActiveDownload() == this && AudioDownloader.getInstance().isDownloading();
    }

    public void startDownload() {
        download(true, true);
    }

    /** Downloads without telling the listeners that playback can start (background sync). */
    public void startDownloadSilently() {
        download(true, false);
    }

    public void resumeDownload() {
        download(true, true);
    }

    public void retryDownload() {
        download(true, false);
    }

    public void restartDownload() {
        download(false, true);
    }

    public void pauseDownload() {
        if (getActiveDownload() == this) {
            AudioDownloader.getInstance().requestStop();
        }
    }

    public void cancelDownload() {
        stopDecrypting();
        if (getActiveDownload() == this) {
            AudioDownloader.getInstance().requestStop();
        }
    }

    private void download(boolean append, final boolean notify) {
        if (isFileComplete()) {
            info.setDownloaded(true);
            if (notify) {
                notifyStarted();
            }
            notifyCompleted();
            return;
        }
        if (isRunning()) {
            // Asked again while it downloads: left running, as AudioDownloader.startDownload intends
            // (prepare and reset would stop it, and its task's clean-up would close the new one's connection).
            return;
        }
        try {
            AudioDownloader downloader = AudioDownloader.getInstance();
            downloader.prepare(new URL(chapter.getChapterUrl()), this);
            downloader.reset(new melnevex.lib.v3.audio.DownloadListener() {
                boolean started;

                @Override
                public void onComplete(AudioDownloader d) {
                    info.setDownloaded(true);
                    if (notify && isPlaying() && !started) {
                        started = true;
                        notifyStarted();
                    }
                    notifyCompleted();
                }

                @Override
                public void onError(AudioDownloader d, final int respond) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                                listener.onError(respond);
                            }
                        }
                    });
                }

                @Override
                public void onProgress(AudioDownloader d) {
                    if (notify && isPlaying() && !started) {
                        started = true;
                        notifyStarted();
                        startDecrypting();
                    }
                    final int loaded = getProgress();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                                listener.onProgress(AudioDownload.this, loaded);
                            }
                        }
                    });
                }

                @Override
                public void onStop(AudioDownloader d) {
                    stopDecrypting();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                                listener.onPaused();
                            }
                        }
                    });
                }

                @Override
                public void onConnectionError(AudioDownloader d) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                                listener.onError(getProgress());
                            }
                        }
                    });
                }
            });
            downloader.startDownload(append);
        } catch (IOException e) {
            e.printStackTrace();
            post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                        listener.onError(getProgress());
                    }
                }
            });
        }
    }

    /**
     * While the chapter streams, its growing encrypted file is decrypted block by block and each
     * block handed to the listeners (MusicService writes it into the player's buffer).
     */
    private void startDecrypting() {
        stopDecrypting();
        File file = getEncryptedFile();
        decrypter = new AudioDecrypter(info.getKeyPartA(), info.getKeyPartB(), new File(file.getPath() + ".dec"), file, this);
        decrypter.addListener(new DecryptListener() {
            @Override
            public void onData(final byte[] data) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Only for a player that streams this chapter (not one since prepared for the
                        // whole file or for another chapter).
                        if (!streaming || PlayerManager.getInstance().getMediaItem() != AudioDownload.this) {
                            return;
                        }
                        for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                            listener.onDataReceived(data);
                        }
                    }
                });
            }

            @Override
            public void onComplete() {
                info.setDecryptedSize(getFile().length());
            }

            @Override
            public void onError() {
            }

            @Override
            public void onStop() {
            }
        });
        decrypter.start();
    }

    private void stopDecrypting() {
        if (decrypter != null) {
            decrypter.requestStop();
            decrypter = null;
        }
    }

    private void notifyStarted() {
        post(new Runnable() {
            @Override
            public void run() {
                // The player is prepared in onStarted: it streams this chapter when the file is short.
                streaming = getFile().length() < getFileSize();
                for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                    listener.onStarted();
                }
            }
        });
    }

    private void notifyCompleted() {
        post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                    listener.onCompleted();
                }
            }
        });
    }

    private void post(final Runnable runnable) {
        if (uiRunner != null) {
            // The service hands it to each of its observers, and the player screen is one of them
            // once per connection to the service (twice when it bound twice): it runs once.
            final AtomicBoolean ran = new AtomicBoolean();
            uiRunner.runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (!ran.getAndSet(true)) {
                        runnable.run();
                    }
                }
            });
        } else if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }
}

/*
 * Plays one audio item at a time through ExoPlayer, as a lazily created singleton behind
 * AudioPlayer2. prepareAndPlay must come first: it stores the Context, tears down the previous
 * player with stopAll and bumps playGeneration. For a fully downloaded item it then decrypts the
 * file into an internal decrypted.mp4 in the background. For a partial one it opens decrypted.oba
 * for writeBuffer and polls until 5% of the expected size is on disk. Both paths end in playUri,
 * which builds an MP4 extractor source and an audio renderer and prepares the player; player
 * callbacks become PlaybackListener events, while finishedBuffering, playGeneration and the
 * decrypted file are shared between the UI thread, background tasks and those callbacks.
 */
package melnevex.lib.audio.player;

import AppLog.Logger;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;

import melnevex.lib.v3.audio.player.download.AudioDownload;

public class ExoPlayerEngine implements com.google.android.exoplayer.ExoPlayer.Listener, AudioPlayer2 {

    /**
     * Returned by getTag, which PlayerManager.getPlayerName passes on.
     */
    public static final String TAG = "ObExoPlayer";
    /**
     * 64 * 1024 = 65,536 bytes, used as the allocator's allocation size; times 160 it gives the
     * sample source's requested buffer of 10,485,760 bytes.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private final int bufferSize = 1;
    private static final int MIN_BUFFER_PERCENT = 160;
    /**
     * Created on the first getInstance call; the constructor builds the ExoPlayer at once.
     */
    private static ExoPlayerEngine instance;
    private com.google.android.exoplayer.ExoPlayer exoPlayer;
    private com.google.android.exoplayer.util.PlayerControl playerControl;
    private Context context;
    /**
     * Item of the current load; the streaming poll divides by its getFileSize.
     */
    private AudioDownload mediaItem;
    private PlaybackListener listener;
    /**
     * Internal file the current load plays from; both create methods set it, stopAll deletes it
     * and getPositionBytes reads its length.
     */
    private File decryptedOutputFile;

    private File decryptedFile;
    /**
     * Becomes true on the first ready state after the last stopAll, so onPrepared fires once per
     * load; isReadyToPlay returns it.
     */
    private boolean finishedBuffering;
    private boolean firstPlay = true;
    /**
     * Chosen per load in prepareAndPlay; it selects the data source in playUri and what
     * getPositionBytes reports.
     */
    private boolean streaming = true;
    private FileOutputStream fileOutput;
    /**
     * Stream on decrypted.oba, opened only by a streaming load; writeBuffer appends to it and
     * stopAll closes it.
     */
    private FileOutputStream bufferOutput;
    /**
     * Bumped by each prepareAndPlay; background tasks and the poll capture the value and drop
     * their work once it has moved on, so a newer load is never overridden by an older one.
     */
    private volatile int playGeneration;

    private ExoPlayerEngine() {
        finishedBuffering = false;
        initPlayers();
    }

    public static ExoPlayerEngine getInstance() {
        if (instance == null) {
            instance = new ExoPlayerEngine();
        }
        return instance;
    }

    private void initPlayers() {
        if (exoPlayer == null) {
            // One renderer slot, matching the single audio renderer that playUri passes to
            // prepare.
            exoPlayer = com.google.android.exoplayer.ExoPlayer.Factory.newInstance(1);
            exoPlayer.addListener(this);
        }
        if (playerControl == null) {
            playerControl = new com.google.android.exoplayer.util.PlayerControl(exoPlayer);
        }
    }

    @Override
    public void seekTo(int time) {
        // The seek is silently skipped unless the control allows seeking in at least one
        // direction.
        if (playerControl != null && (playerControl.canSeekForward() || playerControl.canSeekBackward())) {
            playerControl.seekTo(time);
        }
    }

    @Override
    public int getCurrentPosition() {
        if (playerControl != null) {
            return playerControl.getCurrentPosition();
        } else {
            return 0;
        }
    }


    @Override
    public long getPositionBytes() {
        long bytes = 0;
        if (playerControl != null) {
            // For a decrypted full download this is the size of the decrypted file on disk; while
            // streaming, or before that file exists, it is the player's buffered position; with no
            // control it is 0.
            if (!streaming && decryptedOutputFile != null && decryptedOutputFile.exists()) {
                long fileLength = decryptedOutputFile.length();
                bytes = fileLength;
            } else {
                bytes = exoPlayer.getBufferedPosition();
            }
        }
        return bytes;
    }

    @Override
    public void writeBuffer(final byte[] buffer) {

        try {
            // Needs a streaming load to have opened bufferOutput, since only IOException is caught
            // here; after stopAll has closed the stream, writes fail with an IOException that is
            // printed and dropped.
            bufferOutput.write(buffer);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isReadyToPlay() {
        return finishedBuffering;
    }

    @Override
    public void pause() {
        if (exoPlayer != null) {
            // onPaused is reported only when the control actually allowed the pause.
            if (playerControl.canPause()) {
                playerControl.pause();
                if (listener != null) {
                    listener.onPaused();
                }
            }
        }
    }

    @Override
    public void release() {
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    @Override
    public void stopAll() {
        try {
            // The player is torn down whenever it exists. Nulling the fields
            // lets initPlayers rebuild them.
            if (exoPlayer != null) {
                stop();
                seekTo(0);
                release();
                exoPlayer = null;
                playerControl = null;
            }
            firstPlay = false;
            // Cleared so the next load's first ready state reports onPrepared again.
            finishedBuffering = false;

            // Removes the previous load's decrypted output before the next load creates its own.
            if (decryptedOutputFile != null && decryptedOutputFile.exists()) {
                decryptedOutputFile.delete();
                decryptedOutputFile = null;
            }

            // bufferOutput is still null before the first streaming load; the resulting exception
            // lands in the empty catch, and as the last step it skips nothing.
            bufferOutput.close();
        } catch (Exception e) {
        }
    }

    @Override
    public int getDuration() {
        if (playerControl != null) {
            return playerControl.getDuration();
        } else {
            return 0;
        }
    }

    public void playUri(final Uri url, byte[] data, boolean autoPlay) {

        // Uses the Context stored by prepareAndPlay, so prepareAndPlay must have run first.
        String userAgent = com.google.android.exoplayer.util.Util.getUserAgent(context, "AudioApp");
        com.google.android.exoplayer.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer.upstream.DefaultBandwidthMeter();
        com.google.android.exoplayer.upstream.DefaultAllocator allocator = new com.google.android.exoplayer.upstream.DefaultAllocator(BUFFER_SIZE);
        com.google.android.exoplayer.upstream.DefaultUriDataSource baseDataSourceFactory = new com.google.android.exoplayer.upstream.DefaultUriDataSource(context, bandwidthMeter, userAgent);
        com.google.android.exoplayer.extractor.ExtractorSampleSource extractorSampleSource = null;
        // A streaming load reads the growing decrypted.oba through DataSourceWrapper; a full
        // download reads decrypted.mp4 through the plain data source.
        if (streaming) {

            DataSourceWrapper dataSourceWrapper = new DataSourceWrapper(baseDataSourceFactory);
            extractorSampleSource = new com.google.android.exoplayer.extractor.ExtractorSampleSource(url, dataSourceWrapper, allocator, BUFFER_SIZE * 160,
                    new com.google.android.exoplayer.extractor.Extractor[]{new com.google.android.exoplayer.extractor.mp4.Mp4Extractor()});
        } else {
            extractorSampleSource = new com.google.android.exoplayer.extractor.ExtractorSampleSource(url, baseDataSourceFactory, allocator, BUFFER_SIZE * 160,
                    new com.google.android.exoplayer.extractor.Extractor[]{new com.google.android.exoplayer.extractor.mp4.Mp4Extractor()});
        }

        com.google.android.exoplayer.MediaCodecAudioTrackRenderer audioRenderer = new com.google.android.exoplayer.MediaCodecAudioTrackRenderer(extractorSampleSource);
        // stopAll nulls the player, so it is rebuilt here before prepare.
        initPlayers();
        exoPlayer.prepare(new com.google.android.exoplayer.TrackRenderer[]{audioRenderer});
        // With autoPlay true, playback starts by itself once the player is ready.
        exoPlayer.setPlayWhenReady(autoPlay);
    }

    @Override
    public void onPlayerStateChanged(boolean flag, int state) {

        // Only the state number is used; the playWhenReady flag is ignored, and states 1 to 3
        // produce no event.
        switch (state) {
            case 1:
            case 2:
            case 3:
                break;
            // State 4 reports onPrepared only the first time after a reset, because
            // finishedBuffering stays true until stopAll.
            case 4:
                if (!finishedBuffering) {
                    finishedBuffering = true;
                    if (listener != null) {
                        listener.onPrepared();
                    }
                }
                break;
            case 5:
                if (listener != null) {
                    listener.onCompleted();
                }
                break;
            // Any state outside 1 to 5 is reported as an error with all three values zero.
            default:
                if (listener != null) {
                    listener.onPlaybackError(0, 0, 0);
                }
                break;
        }
    }


    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onPlayerError(com.google.android.exoplayer.ExoPlaybackException iExoPlaybackException) {
        // Every playback exception is reported with zeros, so the listener learns only that an
        // error happened.
        if (listener != null) {
            listener.onPlaybackError(0, 0, 0);
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void prepareAndPlay(Context context, AudioDownload mediaItem) {
        try {
            // Stored first because stopAll, playUri and both file-creating methods depend on it.
            this.context = context;
            // Tears down the previous item before the generation bump, so tasks of the earlier
            // load see a changed generation.
            stopAll();
            final int generation = ++playGeneration;
            this.mediaItem = mediaItem;

            // A file at least as long as the expected size counts as complete: 5,000,000 of
            // 5,000,000 bytes takes the decrypt path, while 4,999,999 takes the streaming path.
            if (this.mediaItem.getFile().length() >= this.mediaItem.getFileSize()) {
                streaming = false;
                //file exists

                this.mediaItem.getInfo().setDownloaded(true);


                // Runs on the thread pool executor, so decryption does not wait behind other tasks
                // on the serial executor.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        if (generation == playGeneration) {
                            downloadAndDecrypt();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            // onPostExecute runs on the UI thread; the generation is checked again
                            // because another load may have started while decrypting.
                            if (generation == playGeneration && decryptedOutputFile != null) {
                                StringBuilder dataSource = new StringBuilder();
                                dataSource.append(decryptedOutputFile.getPath());
                                String path = dataSource.toString();
                                if (!TextUtils.isEmpty(path)) {
                                    final Uri uri = Uri.parse(path);

                                    if (uri != null) {
                                        // Plays the decrypted file at once, then tells the
                                        // listener the item is loaded.
                                        playUri(uri, null, true);
                                        if (listener != null) {
                                            listener.onLoaded();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                streaming = true;

                //partial and download
                try {
                    // The create method also sets decryptedOutputFile; the stream opened on it is
                    // what writeBuffer fills.
                    decryptedOutputFile = createDecryptedObaFile();
                    bufferOutput = new FileOutputStream(decryptedOutputFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }


                // The background step is empty; the task only gets the poll started from
                // onPostExecute on the UI thread, so the Handler binds to the main looper.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (decryptedOutputFile != null) {


                            StringBuilder dataSource = new StringBuilder();
                            dataSource.append(decryptedOutputFile.getPath());
                            String path = dataSource.toString();
                            Logger.log("Dev.exoTest", "loaddata path " + path);

                            if (!TextUtils.isEmpty(path)) {
                                final Uri fileUri = Uri.parse(path);

                                // Poll until at least 5% of the file is buffered before playing
                                final Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The poll stops for good once a newer load has bumped the
                                        // generation.
                                        if (generation == playGeneration && decryptedOutputFile != null && fileUri != null) {
                                            long length = decryptedOutputFile.length();
                                            // With an expected size of 20,000,000 bytes and
                                            // 600,000 on disk this gives 3%, so it tries again; at
                                            // 1,000,000 bytes it reaches 5% and plays. An expected
                                            // size of zero gives NaN for an empty file, which
                                            // keeps polling, and infinity otherwise, which plays.
                                            float percentage = ((float) length / (float) mediaItem.getFileSize()) * 100;
                                            if (percentage >= 5) {


                                                playUri(fileUri, null, true);

                                            } else {
                                                // Reposts the same Runnable, checking once a second.
                                                h.postDelayed(this, 1000);
                                            }
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each read buffer goes through its own doFinal call, so every 1024-byte chunk is decrypted
     * independently of the others. Only the bytes read are decrypted, so the last, shorter chunk
     * gives no stale bytes.
     */
    private void downloadAndDecrypt() {

        OutputStream outStream = null;
        InputStream inStream = null;

        //output
        final AudioDownload item = mediaItem;
        // The create method already assigns decryptedOutputFile, so this assignment points at the
        // same file.
        final File outFile = this.createDecryptedMp4File();
        decryptedOutputFile = outFile;

        try {
            // If opening fails, outStream stays null and the loop below still drains the input
            // without writing.
            outStream = new BufferedOutputStream(new FileOutputStream(outFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        boolean errorOccur = false;

        try {
            inStream = item.openInputStream();

            if (inStream != null) {
                // The item's own Cipher decrypts every chunk.
                Cipher cipher = item.getInfo().getCipher();

                byte[] preData;
                preData = new byte[1024];
                int encryptLength;
                byte[] decrypted;
                // Set before the loop and cleared only after it ends without an exception, so a
                // partial decrypt never records a size; with no input stream it stays false and
                // records the empty file's length.
                errorOccur = true;

                try {
                    // read returns up to 1024 bytes per pass, and -1 at end of stream ends the
                    // loop.
                    while ((encryptLength = inStream.read(preData)) > 0) {
                        decrypted = cipher.doFinal(preData, 0, encryptLength);
                        if (outStream != null) {
                            outStream.write(decrypted);
                        }
                    }
                    errorOccur = false;
                } catch (Exception e) {
                    errorOccur = true;
                }

            }
        } catch (Throwable e) {
            //if error do not delete to stop repeat downloading
            try {
                // On a Throwable the partial size is still recorded, both streams are closed and
                // the error is thrown on to the task.
                if (item != null && item.getInfo() != null && outFile != null)
                    item.getInfo().setDecryptedSize(outFile.length());
            } catch (Exception e2) {
            }
            IOUtils.closeQuietly(inStream);
            IOUtils.closeQuietly(outStream);
            throw e;
        }
        try {
            // On a normal finish the size is recorded only when the decrypt loop completed.
            if (item != null && item.getInfo() != null && !errorOccur && outFile != null)
                item.getInfo().setDecryptedSize(outFile.length());
        } catch (Exception e2) {
        }
        IOUtils.closeQuietly(inStream);
        IOUtils.closeQuietly(outStream);
    }

    /**
     * Uses a fixed name in the app's internal files folder, so each load replaces the last one's
     * file; an IOException is printed and yields null, though decryptedOutputFile has already been
     * set.
     */
    private File createDecryptedMp4File() {
        File internalFolder = context.getFilesDir();
        File file = null;
        try {
            String fileName = "decrypted.mp4";
            decryptedOutputFile = new File(internalFolder, fileName);
            if (decryptedOutputFile.exists()) {
                decryptedOutputFile.delete();
            }
            decryptedOutputFile.createNewFile();

            file = decryptedOutputFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Same steps as createDecryptedMp4File with a different fixed name, used for the streaming
     * file.
     */
    private File createDecryptedObaFile() {
        File internalFolder = context.getFilesDir();
        File file = null;
        try {
            String fileName = "decrypted.oba";
            decryptedOutputFile = new File(internalFolder, fileName);
            if (decryptedOutputFile.exists()) {
                decryptedOutputFile.delete();
            }
            decryptedOutputFile.createNewFile();

            file = decryptedOutputFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    @Override
    public void start() {
        if (playerControl != null) {
            // onStarted fires whenever a control exists, without checking that playback began.
            playerControl.start();
            if (listener != null) {
                listener.onStarted();
            }
        }
    }

    @Override
    public void stop() {
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
    }

    @Override
    public boolean isPlaying() {
        // No control means not playing.
        return playerControl != null ? playerControl.isPlaying() : false;
    }
}

/*
 * Plays an encrypted chapter through android.media.MediaPlayer. prepareAndPlay first frees any
 * earlier playback, opens a loopback server socket on a free port, and starts one thread that
 * accepts MediaPlayer's connections and another that decrypts the file into a shared AudioBuffer.
 * Each connection is handed to an HttpStreamServer that reads from that buffer, while MediaPlayer
 * is pointed at the local URL and prepared asynchronously. Controls act only after onPrepared has
 * set prepared, and stopAll tears down the player, the stream server and the socket.
 */
package melnevex.lib.audio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.crypto.Cipher;

import melnevex.lib.v3.audio.player.download.AudioDownload;

/**
 * The AudioPlayer2 of releases before API 16: the chapter is decrypted into an AudioBuffer, which a
 * local HttpStreamServer on 127.0.0.1 serves to android.media.MediaPlayer while it fills.
 */
public class NativePlayer implements AudioPlayer2, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String TAG = "NativePlayer";
    /**
     * The one shared player, created on the first getInstance call.
     */
    private static NativePlayer instance;

    private MediaPlayer mediaPlayer;
    private PlaybackListener listener;
    private AudioBuffer buffer;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private HttpStreamServer streamServer;
    /**
     * Set by onPrepared and cleared by stop and stopAll. Every control and query checks it, so
     * MediaPlayer is not called before it is prepared or after it is stopped.
     */
    private boolean prepared;

    private NativePlayer() {
    }

    public static NativePlayer getInstance() {
        if (instance == null) {
            instance = new NativePlayer();
        }
        return instance;
    }

    @Override
    public void prepareAndPlay(Context context, final AudioDownload mediaItem) {
        // Clears the previous item's player, stream server and socket. The old accept thread ends
        // once its socket is closed.
        stopAll();
        // The buffer is sized from the chapter's file size, cast to int.
        buffer = new AudioBuffer((int) mediaItem.getFileSize());
        try {
            // Port 0 lets the system pick a free port. The backlog is 1, and the socket is bound
            // to loopback, so only this device can connect.
            serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            if (listener != null) listener.onPlaybackError(0, 0, 0);
            return;
        }
        // This local copy keeps the accept thread on its own socket even after a later
        // prepareAndPlay replaces serverSocket.
        final ServerSocket server = serverSocket;
        acceptThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!server.isClosed()) {
                        Socket socket = server.accept();
                        // A new connection interrupts the previous stream server, so only one
                        // server reads the buffer at a time.
                        if (streamServer != null) streamServer.interrupt();
                        streamServer = new HttpStreamServer(socket, buffer, NativePlayer.this);
                        streamServer.start();
                    }
                } catch (IOException e) {
                }
            }
        };
        acceptThread.start();
        // Decryption runs on its own thread while MediaPlayer is already reading, so the stream
        // server serves whatever the buffer holds so far.
        new Thread() {
            @Override
            public void run() {
                decryptInto(mediaItem);
            }
        }.start();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource("http://127.0.0.1:" + serverSocket.getLocalPort() + "/"
                    + mediaItem.getFile().getName());
            mediaPlayer.prepareAsync();
            // onLoaded is reported as soon as preparation starts, which is before onPrepared.
            if (listener != null) listener.onLoaded();
        } catch (IOException e) {
            if (listener != null) listener.onPlaybackError(0, 0, 0);
        }
    }

    /** Decrypts the chapter file as ExoPlayerEngine does (each 1024-byte block on its own). */
    private void decryptInto(AudioDownload mediaItem) {
        InputStream in = null;
        // Holds on to this item's buffer, so if a later prepareAndPlay replaces the field,
        // decryption still appends to its own buffer.
        AudioBuffer target = buffer;
        try {
            in = mediaItem.openInputStream();
            Cipher cipher = mediaItem.getInfo().getCipher();
            // Each read goes through its own doFinal call. When the reads fill the block, a
            // 2500-byte file is decrypted as pieces of 1024, 1024 and 452 bytes.
            byte[] block = new byte[1024];
            int n;
            // A read that returns 0 ends the loop, just as end of stream (-1) does.
            while ((n = in.read(block)) > 0) {
                if (target != null) target.append(cipher.doFinal(block, 0, n));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, a cipher error included, is reported as error 0 with what and extra
            // both 0.
            if (listener != null) listener.onPlaybackError(0, 0, 0);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void writeBuffer(byte[] data) {
        // Appends the bytes to the current item's buffer, and does nothing when no item has been
        // prepared.
        if (buffer != null) buffer.append(data);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before start() so that start's check passes and playback begins as soon
        // as MediaPlayer is ready.
        prepared = true;
        if (listener != null) listener.onPrepared();
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) listener.onCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) listener.onPlaybackError(0, what, extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            if (listener != null) listener.onStarted();
        }
    }

    @Override
    public void pause() {
        // Only a player that is playing is paused, so onPaused is not sent when playback is
        // already paused.
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (listener != null) listener.onPaused();
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.stop();
            // A stopped MediaPlayer needs a new prepare, so prepared is cleared and start does
            // nothing until the next prepareAndPlay.
            prepared = false;
        }
    }

    @Override
    public void stopAll() {
        // Cleared first, so queries made during teardown return 0 or false.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (streamServer != null) {
            streamServer.interrupt();
            streamServer = null;
        }
        if (serverSocket != null) {
            try {
                // Closing the socket makes the accept thread's accept call throw, which ends that
                // thread.
                serverSocket.close();
            } catch (IOException e) {
            }
            serverSocket = null;
        }
    }

    @Override
    public void release() {
        stopAll();
    }

    @Override
    public void seekTo(int time) {
        if (mediaPlayer != null && prepared) mediaPlayer.seekTo(time);
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public long getPositionBytes() {
        // The bytes the current stream server has sent to MediaPlayer, or 0 before any connection
        // and after stopAll.
        return streamServer != null ? streamServer.getBytesSent() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    @Override
    public boolean isReadyToPlay() {
        return prepared;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}

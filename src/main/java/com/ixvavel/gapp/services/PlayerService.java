/*
 * Runs a single MediaPlayer inside a service that plays local files by path, either from the
 * "path" extra of a start intent or from bound callers through PlayerBinder. A stopped flag,
 * separate from isPlaying, records whether playback was stopped or reset, so a paused track reads
 * as not stopped. Stopping also deletes the played file when its path ends in ".tmp".
 */
package com.ixvavel.gapp.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PlayerService extends Service {

    private final IBinder binder = new PlayerBinder();
    private MediaPlayer mediaPlayer;
    private String dataPath;
    /**
     * Starts true, becomes false only after a successful start, and returns to true on stop or
     * reset.
     */
    private boolean stopped = true;

    @Override
    public void onCreate() {
        super.onCreate();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // At the end of a track, rewind and stay paused instead of stopping
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.seekTo(0);
                player.pause();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("path");
        if (url != null) {
            play(url);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are pending.
        return START_NOT_STICKY;
    }

    public void play(String path) {
        // Anything that is not an existing regular file, including null, is ignored without a
        // message.
        if (path == null || !new File(path).isFile()) {
            return;
        }

        this.dataPath = path;
        try {
            FileInputStream inputStream = new FileInputStream(path);
            try {
                // setDataSource needs the player in its idle state, as after creation or reset;
                // otherwise the IllegalStateException below is caught and only printed.
                mediaPlayer.setDataSource(inputStream.getFD());
                mediaPlayer.prepare();
            } finally {
                // The stream is closed once prepare returns or throws.
                inputStream.close();
            }
            mediaPlayer.start();
            // Only reached after start succeeded, so a failed load leaves the flag as it was.
            stopped = false;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void resume() {
        mediaPlayer.start();
    }

    public void stop() {
        mediaPlayer.stop();

        // Temporary files are removed once playback stops
        if (dataPath != null && dataPath.endsWith(".tmp")) {
            new File(dataPath).delete();
        }

        stopped = true;
    }

    public void reset() {
        mediaPlayer.reset();
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void release() {
        mediaPlayer.release();
    }

    public void seekTo(int milliseconds) {
        mediaPlayer.seekTo(milliseconds);
    }

    /**
     * Handed out by onBind so a client in the same process can get this service object.
     */
    class PlayerBinder extends Binder {

        PlayerService getService() {
            return PlayerService.this;
        }
    }

}

/*
 * Plays one AudioItem at a time in a MediaPlayer. start() releases any earlier player and proxy,
 * then prepares the new source asynchronously. onPrepared sets the prepared flag, broadcasts
 * STARTED and starts playback only for auto-play items. A once-a-second ticker reports position
 * and duration while playing. Completion or a failure in start() broadcasts CLOSED, releases
 * everything and stops the service. TOGGLE_PLAY and SEEK do nothing until preparation has
 * finished.
 */
package com.ixvavel.gapp.audio;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ixvavel.gapp.audio.model.AudioItem;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.stream.StreamingProxy;

import java.io.File;

/**
 * Plays the audio of a section page. Intent actions: START (extra "audio", an AudioItem),
 * TOGGLE_PLAY and SEEK (extra "ms"). It broadcasts AudioReceiver's actions with the item as
 * "audio", and while playing "current_position" and "duration" once a second. A private file is
 * played through a StreamingProxy with the item's key.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = Logger.makeLogTag(AudioService.class);

    private MediaPlayer player;
    private AudioItem current;
    private StreamingProxy proxy;
    /**
     * Guards toggling, seeking and the ticker, because MediaPlayer rejects start, seek and
     * position calls before it is prepared. release() resets it.
     */
    private boolean prepared;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared && player.isPlaying()) {
                Intent playing = broadcast(AudioReceiver.PLAYING);
                playing.putExtra("current_position", player.getCurrentPosition());
                playing.putExtra("duration", player.getDuration());
                sendBroadcast(playing);
                // Reposts only while the player is playing, so a pause ends the loop. togglePlay()
                // posts it again on resume.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches.
        String action = intent == null ? null : intent.getAction();
        if ("START".equals(action)) {
            start((AudioItem) intent.getSerializableExtra("audio"));
        } else if ("TOGGLE_PLAY".equals(action)) {
            togglePlay();
        } else if ("SEEK".equals(action) && player != null && prepared) {
            player.seekTo(intent.getIntExtra("ms", 0));
        }
        return START_NOT_STICKY;
    }

    private void start(AudioItem item) {
        if (item == null) return;
        // Read before release() and before current is replaced. AUDIO_CHANGED goes out only when
        // an item is replaced, never for the first item. Because close() clears current, starting
        // again after a track completes also sends none.
        boolean changed = current != null;
        // Released first so that no more than one player and one proxy exist at a time.
        release();
        current = item;
        try {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            if (item.isPrivate()) {
                // For a private file the proxy is started before its URL is given to the player as
                // the data source.
                proxy = new StreamingProxy(new File(item.getPath()), item.getKey());
                proxy.start();
                player.setDataSource(proxy.getUrl());
            } else {
                player.setDataSource(item.getPath());
            }
            player.prepareAsync();
            if (changed) {
                sendBroadcast(broadcast(AudioReceiver.AUDIO_CHANGED));
            }
        } catch (Exception e) {
            Logger.e(TAG, "Cannot play " + item.getPath(), e);
            // current already holds the failed item at this point, so the CLOSED broadcast carries
            // it.
            close();
        }
    }

    private void togglePlay() {
        if (player == null || !prepared) return;
        if (player.isPlaying()) {
            player.pause();
            // Resuming sends no matching broadcast; listeners see the playing state again through
            // the ticker's PLAYING broadcasts.
            sendBroadcast(broadcast(AudioReceiver.PAUSED));
        } else {
            player.start();
            handler.post(ticker);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        sendBroadcast(broadcast(AudioReceiver.STARTED));
        // An item without auto-play stays prepared and waits for TOGGLE_PLAY.
        if (current != null && current.isAutoPlay()) {
            mp.start();
            handler.post(ticker);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        close();
    }

    private void close() {
        // Sent before current is cleared, so the broadcast still carries the item being closed.
        sendBroadcast(broadcast(AudioReceiver.CLOSED));
        release();
        current = null;
        stopSelf();
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Carries null when no item is current.
        intent.putExtra("audio", current);
        return intent;
    }

    private void release() {
        // The ticker is removed first so that no PLAYING broadcast reads a released player.
        handler.removeCallbacks(ticker);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}

/*
 * Keeps one process-wide player controller that starts and binds PlayerService, forwards playback
 * commands to it, and mirrors play state and track titles to a RemoteControlClient and to audio
 * focus. The first getInstance call stores its context and registers the media button receiver
 * and, on API 14 and later, the remote control client; later calls ignore their context. The first
 * play starts the service with the path as an extra, which begins playback there, and binds to it;
 * the service is only reachable once onServiceConnected runs. Until then the getters return fixed
 * defaults, while pause, stopPlayback, isStopped, seekTo and shutdown need the service bound
 * first.
 */
package com.ixvavel.gapp.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.IBinder;

/**
 * Lint's NewApi check is suppressed for the whole class; the API 14 calls are guarded by the SDK
 * check in registerRemoteClient and by the null checks on remoteClient.
 */
@SuppressLint("NewApi")
public class PlayerManager implements ServiceConnection, AudioManager.OnAudioFocusChangeListener {

    /**
     * Single instance returned by every getInstance call after the first.
     */
    private static PlayerManager instance;
    /**
     * Bound service, null until onServiceConnected sets it and again after shutdown.
     */
    private PlayerService service;

    private Context context;
    /**
     * Stays null below API 14, which turns setPlaybackState and updateMetadata into no-ops.
     */
    private RemoteControlClient remoteClient;
    private AudioManager audioManager;
    private ComponentName componentName;

    public static PlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerManager();
            instance.initialize(context);
        }
        return instance;
    }

    private void initialize(Context context) {
        this.context = context;

        componentName = new ComponentName(context, PlayerButtonReceiver.class);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(componentName);

        registerRemoteClient();
    }

    @TargetApi(14)
    private void registerRemoteClient() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(componentName);
            // Hardware media button presses are broadcast to PlayerButtonReceiver through this
            // pending intent, the same component registered with the audio manager.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            remoteClient = new RemoteControlClient(pendingIntent);
            // Only play/pause is advertised as a transport control.
            remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            audioManager.registerRemoteControlClient(remoteClient);
        }
    }

    @TargetApi(14)
    private void setPlaybackState(int state) {
        if (remoteClient != null) {
            remoteClient.setPlaybackState(state);
        }
    }

    @TargetApi(14)
    private void updateMetadata(String title, String artist) {
        if (remoteClient != null) {
            // editMetadata(true) starts from empty metadata, so the new title and artist replace
            // whatever the previous track set.
            remoteClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                    .apply();
        }
    }

    public void play(String url, String title, String artist) {
        // With no bound service, playback begins in onStartCommand from the "path" extra rather
        // than through service.play; bindService then delivers the service later through
        // onServiceConnected.
        if (service == null) {
            Intent intentService = new Intent(context, PlayerService.class);
            intentService.putExtra("path", url);
            context.startService(intentService);

            context.bindService(new Intent(context, PlayerService.class), this, Context.BIND_AUTO_CREATE);
        } else {
            service.play(url);
        }
        // Metadata, state and focus are updated right away in both branches, before the service
        // has necessarily started playing.
        updateMetadata(title, artist);
        setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void shutdown() {
        service.stop();
        service.release();

        context.unbindService(this);
        // Unbinding first removes this client's binding, so stopSelf leaves nothing keeping the
        // service alive.
        service.stopSelf();
        service = null;
        audioManager.abandonAudioFocus(this);
    }

    public boolean isPlaying() {
        return service == null ? false : service.isPlaying();
    }

    public int getDuration() {
        // Returns 1 rather than 0 without a service, so a position over duration ratio is 0/1 = 0
        // before binding.
        return service == null ? 1 : service.getDuration();
    }

    public int getPosition() {
        return service == null ? 0 : service.getPosition();
    }

    public void pause() {
        service.pause();
        setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
    }

    public void resume() {
        if (service != null) {
            service.resume();
            setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void stopPlayback() {
        service.stop();
        audioManager.abandonAudioFocus(this);
    }

    public boolean isStopped() {
        return service.isStopped();
    }

    public void release() {
        if (service != null) {
            service.reset();
        }
        audioManager.abandonAudioFocus(this);
    }

    public void seekTo(int milliseconds) {
        service.seekTo(milliseconds);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // PlayerBinder.getService hands back the service object itself, so later calls go straight
        // to it in this process.
        service = ((PlayerService.PlayerBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

}

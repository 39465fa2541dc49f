/*
 * Turns media-button broadcasts into calls on the shared PlayerManager instance and acts once per
 * press. Play/pause and the headset hook toggle according to isPlaying. Pause and stop act only
 * while something plays, and play always calls resume.
 */
package com.ixvavel.gapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media buttons (headset, lock screen) for the audio that PlayerManager plays: play/pause toggles,
 * stop stops.
 */
public class PlayerButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Each press sends a down event and an up event, and acting on both would toggle twice and
        // undo itself.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;

        PlayerManager player = PlayerManager.getInstance(context.getApplicationContext());
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.resume();
                }
                break;
            // Unlike the play/pause key, a dedicated pause key never resumes playback.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player.isPlaying()) player.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.resume();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (player.isPlaying()) player.stopPlayback();
                break;
        }
    }
}

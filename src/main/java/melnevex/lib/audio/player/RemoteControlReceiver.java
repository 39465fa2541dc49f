/*
 * Turns media-button broadcasts into MusicService commands. Play, pause, play-pause and the
 * headset hook all become "audio_play", while next and previous get their own actions. The action
 * reaches the service as an "AudioAction" extra through startService.
 */
package melnevex.lib.audio.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media buttons (headset, lock screen): hands them to MusicService as the same "AudioAction"
 * extras its notification buttons send.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down events are used, so each press is sent once rather than again on key-up.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                action = "audio_play";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "audio_next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "audio_prev";
                break;
            default:
                return;
        }
        // Nothing is sent when MusicService has no instance, so a media button never starts the
        // service on its own.
        if (MusicService.getInstance() != null) {
            Intent service = new Intent(context, MusicService.class);
            service.putExtra("AudioAction", action);
            context.startService(service);
        }
    }
}

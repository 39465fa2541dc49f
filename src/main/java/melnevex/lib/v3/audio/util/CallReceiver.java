package melnevex.lib.v3.audio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import melnevex.lib.audio.player.MusicService;

/**
 * Pauses the audiobook while a call rings, is made or is going on, and plays it again when the
 * call ends, if it was playing before.
 */
public class CallReceiver extends BroadcastReceiver {

    private static boolean pausedByCall;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())
                || TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (MusicService.getInstance() != null && MusicService.getInstance().isMediaPlaying()) {
                pausedByCall = true;
                MusicService.pauseIfPlaying();
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && pausedByCall) {
            pausedByCall = false;
            MusicService.resumeIfPaused();
        }
    }
}

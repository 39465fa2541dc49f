/*
 * Action names for AudioService's broadcasts. Subclasses supply onReceive and register for the
 * actions they need.
 */
package com.ixvavel.gapp.audio;

import android.content.BroadcastReceiver;

/**
 * Receives AudioService's broadcasts (extras "audio", "current_position", "duration").
 */
public abstract class AudioReceiver extends BroadcastReceiver {

    /**
     * AudioService sends STARTED once the player is prepared and PLAYING every second while
     * playing. It sends CLOSED on completion or on a failed start.
     */
    public static final String STARTED = "com.ixvavel.gapp.audio.broadcast.Started";
    public static final String PLAYING = "com.ixvavel.gapp.audio.broadcast.Playing";
    public static final String PAUSED = "com.ixvavel.gapp.audio.broadcast.Paused";
    public static final String AUDIO_CHANGED = "com.ixvavel.gapp.audio.broadcast.AudioChanged";
    public static final String CLOSED = "com.ixvavel.gapp.audio.broadcast.Closed";
}

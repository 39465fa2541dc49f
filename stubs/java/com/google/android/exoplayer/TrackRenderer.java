package com.google.android.exoplayer;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls; playback is handed on to android.media.MediaPlayer.
// A renderer handed to ExoPlayer.prepare: it names the source of one kind of track.

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** Messages the player does not handle itself are ignored. */
    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}

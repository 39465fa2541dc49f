/*
 * Adapts an ExoPlayer to MediaController's control interface: start and pause set play-when-ready,
 * positions are capped at a known duration, and an unknown duration reads as zero.
 */
package com.google.android.exoplayer.util;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// The MediaController.MediaPlayerControl view of an ExoPlayer: playing means "play when ready".

import android.widget.MediaController;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl implements MediaController.MediaPlayerControl {

    private final ExoPlayer exoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return exoPlayer.getBufferedPercentage();
    }

    @Override
    public int getCurrentPosition() {
        long duration = exoPlayer.getDuration();
        long position = exoPlayer.getCurrentPosition();
        return (int) (duration == ExoPlayer.UNKNOWN_TIME ? position : Math.min(position, duration));
    }

    @Override
    public int getDuration() {
        long duration = exoPlayer.getDuration();
        return duration == ExoPlayer.UNKNOWN_TIME ? 0 : (int) duration;
    }

    @Override
    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady();
    }

    @Override
    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void seekTo(int timeMillis) {
        long duration = exoPlayer.getDuration();
        exoPlayer.seekTo(duration == ExoPlayer.UNKNOWN_TIME ? timeMillis : Math.min(Math.max(0, timeMillis), duration));
    }
}

package com.google.android.exoplayer;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls; playback is handed on to android.media.MediaPlayer.
// The player: prepare() takes the media URI of the renderers' sample source and plays it with a
// MediaPlayer, reporting the ExoPlayer states (preparing, ready, ended) and errors to the
// listeners on the thread that made the player.

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class MediaPlayerExoPlayer implements ExoPlayer {

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Handler handler;
    private MediaPlayer mediaPlayer;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;
    private long pendingSeekMs = -1;
    private int bufferedPercentage;

    MediaPlayerExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        String uri = null;
        for (TrackRenderer renderer : renderers) {
            if (renderer instanceof MediaCodecAudioTrackRenderer
                    && ((MediaCodecAudioTrackRenderer) renderer).getSource() instanceof ExtractorSampleSource) {
                uri = ((ExtractorSampleSource) ((MediaCodecAudioTrackRenderer) renderer).getSource()).getUri().toString();
                break;
            }
        }
        releasePlayer();
        if (uri == null) {
            reportError(new ExoPlaybackException("no media to play"));
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeekMs >= 0) {
                    mp.seekTo((int) pendingSeekMs);
                    pendingSeekMs = -1;
                }
                if (playWhenReady) {
                    mp.start();
                }
                setState(STATE_READY);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra));
                return true;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferedPercentage = percent;
            }
        });
        try {
            mediaPlayer.setDataSource(uri);
            setState(STATE_PREPARING);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            reportError(new ExoPlaybackException(e));
        } catch (RuntimeException e) {
            reportError(new ExoPlaybackException(e));
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared && mediaPlayer != null) {
            if (playWhenReady && !mediaPlayer.isPlaying()) {
                if (state == STATE_ENDED) {
                    mediaPlayer.seekTo(0);
                    state = STATE_READY;
                }
                mediaPlayer.start();
            } else if (!playWhenReady && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        notifyState();
        for (Listener listener : listeners) {
            listener.onPlayWhenReadyCommitted();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (prepared && mediaPlayer != null) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.stop();
        }
        prepared = false;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        releasePlayer();
        listeners.clear();
        state = STATE_IDLE;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        bufferedPercentage = 0;
    }

    @Override
    public long getDuration() {
        return prepared && mediaPlayer != null ? mediaPlayer.getDuration() : UNKNOWN_TIME;
    }

    @Override
    public long getCurrentPosition() {
        if (prepared && mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return pendingSeekMs >= 0 ? pendingSeekMs : 0;
    }

    @Override
    public long getBufferedPosition() {
        long duration = getDuration();
        return duration == UNKNOWN_TIME ? UNKNOWN_TIME : duration * getBufferedPercentage() / 100;
    }

    @Override
    public int getBufferedPercentage() {
        // a local file is wholly buffered; a stream reports its progress
        return prepared && bufferedPercentage == 0 ? 100 : bufferedPercentage;
    }

    private void setState(int newState) {
        state = newState;
        notifyState();
    }

    private void notifyState() {
        final boolean play = playWhenReady;
        final int current = state;
        for (final Listener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlayerStateChanged(play, current);
                }
            });
        }
    }

    private void reportError(final ExoPlaybackException error) {
        releasePlayer();
        state = STATE_IDLE;
        for (final Listener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlayerError(error);
                }
            });
        }
        notifyState();
    }
}

/*
 * Drives one android.media.MediaPlayer from the first ExtractorSampleSource URI found on an audio
 * or video renderer, whereas ExoPlayer has its renderers read and decode their own sources on a
 * playback thread; here every call runs on the caller's thread, and the renderers only give a URI,
 * a track kind and a target for the video size.
 */
package com.google.android.exoplayer;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls; playback is handed on to android.media.MediaPlayer.
// The player: prepare() takes the media URI of the renderers' sample source and plays it with a
// MediaPlayer, reporting the ExoPlayer states (preparing, ready, ended) and errors to the
// listeners on the thread that made the player.

import android.media.MediaPlayer;
import android.view.Surface;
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
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private MediaCodecVideoTrackRenderer videoRenderer;
    private Surface surface;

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
        this.renderers = renderers;
        videoRenderer = null;
        for (TrackRenderer renderer : renderers) {
            SampleSource source = null;
            if (renderer instanceof MediaCodecAudioTrackRenderer) {
                source = ((MediaCodecAudioTrackRenderer) renderer).getSource();
            } else if (renderer instanceof MediaCodecVideoTrackRenderer) {
                videoRenderer = (MediaCodecVideoTrackRenderer) renderer;
                source = videoRenderer.getSource();
            }
            if (uri == null && source instanceof ExtractorSampleSource) {
                uri = ((ExtractorSampleSource) source).getUri().toString();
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
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (videoRenderer != null) {
                    videoRenderer.notifyVideoSizeChanged(width, height);
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && prepared) {
                    setState(STATE_READY);
                }
                return false;
            }
        });
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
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
        // Listeners hear the state even when playWhenReady did not change, and
        // onPlayWhenReadyCommitted comes at once on the caller's thread; ExoPlayer does nothing
        // for an unchanged value and posts that callback only once its playback thread has applied
        // it.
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
        // The position is derived from MediaPlayer's percentage, e.g. a duration of 60000 ms at 25
        // percent gives 15000 ms, while ExoPlayer works the other way and derives the percentage
        // from the buffered position.
        return duration == UNKNOWN_TIME ? UNKNOWN_TIME : duration * getBufferedPercentage() / 100;
    }

    @Override
    public int getBufferedPercentage() {
        // a local file is wholly buffered; a stream reports its progress
        return prepared && bufferedPercentage == 0 ? 100 : bufferedPercentage;
    }

    /** The platform player's tracks of the kind the renderer at rendererIndex plays. */
    private int[] tracksOf(int rendererIndex) {
        if (!prepared || mediaPlayer == null || rendererIndex < 0 || rendererIndex >= renderers.length) {
            return new int[0];
        }
        // Any renderer that is neither MediaCodec audio nor video is matched to timed-text tracks,
        // and a track index is a position among MediaPlayer's tracks of that kind, e.g. types
        // [video, audio, audio] give audio indexes 0 and 1 for tracks 1 and 2, unlike ExoPlayer,
        // where tracks come from the renderer's own source.
        int type = renderers[rendererIndex] instanceof MediaCodecVideoTrackRenderer
                ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO
                : renderers[rendererIndex] instanceof MediaCodecAudioTrackRenderer
                ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
        MediaPlayer.TrackInfo[] info;
        try {
            info = mediaPlayer.getTrackInfo();
        } catch (RuntimeException e) {
            return new int[0];
        }
        int count = 0;
        int[] tracks = new int[info == null ? 0 : info.length];
        for (int i = 0; i < tracks.length; i++) {
            if (info[i].getTrackType() == type) {
                tracks[count++] = i;
            }
        }
        int[] result = new int[count];
        System.arraycopy(tracks, 0, result, 0, count);
        return result;
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return tracksOf(rendererIndex).length;
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        int track = tracksOf(rendererIndex)[trackIndex];
        MediaPlayer.TrackInfo info = mediaPlayer.getTrackInfo()[track];
        android.media.MediaFormat format = info.getFormat();
        String mime = format != null && format.containsKey(android.media.MediaFormat.KEY_MIME)
                ? format.getString(android.media.MediaFormat.KEY_MIME) : null;
        return new MediaFormat(track, mime, intOf(format, android.media.MediaFormat.KEY_BIT_RATE), false,
                intOf(format, android.media.MediaFormat.KEY_WIDTH), intOf(format, android.media.MediaFormat.KEY_HEIGHT),
                intOf(format, android.media.MediaFormat.KEY_CHANNEL_COUNT),
                intOf(format, android.media.MediaFormat.KEY_SAMPLE_RATE), info.getLanguage());
    }

    private static int intOf(android.media.MediaFormat format, String key) {
        return format != null && format.containsKey(key) ? format.getInteger(key) : -1;
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        int[] tracks = tracksOf(rendererIndex);
        if (tracks.length == 0) {
            return TRACK_DISABLED;
        }
        int type = mediaPlayer.getTrackInfo()[tracks[0]].getTrackType();
        int selected = mediaPlayer.getSelectedTrack(type);
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == selected) {
                return i;
            }
        }
        return TRACK_DISABLED;
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        int[] tracks = tracksOf(rendererIndex);
        if (trackIndex >= 0 && trackIndex < tracks.length) {
            mediaPlayer.selectTrack(tracks[trackIndex]);
        } else if (trackIndex == TRACK_DISABLED && tracks.length > 0) {
            int selected = getSelectedTrack(rendererIndex);
            if (selected != TRACK_DISABLED) {
                mediaPlayer.deselectTrack(tracks[selected]);
            }
        }
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // The surface goes to MediaPlayer instead of the renderer, and other messages are handled
        // at once on the caller's thread, so blockingSendMessage behaves the same as this method;
        // ExoPlayer delivers both kinds on its playback thread.
        if (target instanceof MediaCodecVideoTrackRenderer && messageType == MediaCodecVideoTrackRenderer.MSG_SET_SURFACE) {
            surface = (Surface) message;
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
            return;
        }
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            reportError(e);
        }
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        sendMessage(target, messageType, message);
    }

    private void setState(int newState) {
        state = newState;
        notifyState();
    }

    private void notifyState() {
        final boolean play = playWhenReady;
        final int current = state;
        final MediaPlayer source = mediaPlayer;
        for (final Listener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // a state of a media player that was since prepared again (e.g. ready, with
                    // no duration yet) is not told
                    if (source == mediaPlayer) listener.onPlayerStateChanged(play, current);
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

/*
 * Plays short audio samples on one shared MediaPlayer that is created lazily and reused. The
 * player listens to its own prepare, completion and error events and passes them to a single
 * SamplePlayerListener. Each new sample goes through setDataSource, which stops and resets the
 * player first; the caller must then prepare it, and playback starts in onPrepared. Samples loop
 * on the music stream.
 */
package melnevex.lib.ookbeeme.custom;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class SamplePlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
	private final String tag = "PlaySamplePlayer";
	private SamplePlayerListener listener;
	private static SamplePlayer instance;

	private SamplePlayer()
	{
		super();

		setOnCompletionListener(this);
		setOnPreparedListener(this);
		setOnErrorListener(this);

		setAudioStreamType(AudioManager.STREAM_MUSIC);

		setLooping(true);
	}

	public static SamplePlayer getInstance()
	{
		// Created on the first call and returned on every later call, so all samples share one
		// player and one listener.
		if (instance == null) instance = new SamplePlayer();
		return instance;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (listener != null)
		{
			listener.onSamplePrepared(mp);
		}
		// Starts playback right after telling the listener, so preparing the player is enough to
		// begin playing.
		mp.start();
	}

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // This calls the overridden stop, so the listener receives onSampleStopped even when
        // nothing was playing.
        this.stop();
        this.reset();
        // reset clears these settings, so they are applied again for every sample.
        setAudioStreamType(AudioManager.STREAM_MUSIC);
        setLooping(true);
        super.setDataSource(path);
    }

    @Override
	public void stop() throws IllegalStateException
	{
		// super.stop() is called only while playing, so stop() from a non-playing state still
		// notifies the listener without reaching MediaPlayer.stop().
		if (this.isPlaying()) super.stop();
		if (listener != null) listener.onSampleStopped(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (listener != null)
		{
			listener.onSampleCompleted(mp);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		switch (what)
		{
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.e(tag, "unknown media playback error");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.e(tag, "server connection died");
			break;
		default:
			Log.e(tag, "generic audio playback error");
			break;
		}
		switch (extra)
		{
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			Log.e(tag, "unsupported media content");
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			Log.e(tag, "media error, malformed");
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			Log.e(tag, "IO media error");
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			Log.e(tag, "media timeout error");
			break;
		default:
			Log.e(tag, "unknown playback error");
			break;
		}
		return true;
	}

	public void setListener(SamplePlayerListener listener)
	{
		this.listener = listener;
	}
}

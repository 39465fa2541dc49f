/*
 * Callbacks that SamplePlayer sends to its single listener when a sample is prepared, stopped or
 * completed.
 */
package melnevex.lib.ookbeeme.custom;

import android.media.MediaPlayer;

public interface SamplePlayerListener {
    public void onSamplePrepared(MediaPlayer mp);
    
	public void onSampleStopped(MediaPlayer mp);
	
	public void onSampleCompleted(MediaPlayer mp);
}

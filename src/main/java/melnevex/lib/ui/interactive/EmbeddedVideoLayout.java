/*
 * Wraps a plain VideoView in a black RelativeLayout placed over a page region. The constructor
 * sizes and positions the layout from the video's frame, scale and offsets, centers the video
 * inside it, attaches a MediaController, and wires looping and error handling. Playback calls are
 * forwarded to the inner VideoView. A playback error marks the video as unused and is reported
 * through ErrorCallback.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import melnevex.lib.data.ui.EmbeddedVideo;

public class EmbeddedVideoLayout extends RelativeLayout {

	private int videoWidth;
	private int videoHeight;
	
	private Matrix transform = new Matrix();

	private EmbeddedVideo video;

	private VideoView videoView;

	private ErrorCallback listener;

	private float scale = 1.0f;

	private float offsetX = 0.0f;
	private float offsetY = 0.0f;

	/**
	 * onError calls this without a null check, so the constructor must receive a non-null
	 * listener.
	 */
	public interface ErrorCallback {
		void onErrorOccurred();
	}
	
	public EmbeddedVideoLayout( Context context, EmbeddedVideo video,
								float scale, float offsetX, float offsetY,
			ErrorCallback listener) {
		super(context);
		this.listener = listener;
		this.scale = scale;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.video = video;
		
		videoView = new VideoView(getContext());
		
		RectF rect = video.getVideoFrame();

		MediaController mediaController = new MediaController(context);
		// The layout's size is the frame size times scale, and its margins are the frame origin
		// times scale plus the offsets. Example: frame left 20, width 100, scale 1.5 and offsetX
		// 10 give a width of 150 and a leftMargin of 40.
		RelativeLayout.LayoutParams mParam = new LayoutParams(
				(int)(rect.width() * scale), (int)(rect.height() * scale));
		mParam.leftMargin = (int)(rect.left * scale + this.offsetX);
		mParam.topMargin = (int)(rect.top * scale + this.offsetY);

		// Looping is set in onPrepared because the MediaPlayer is only handed out once preparation
		// completes. The repeat flag is read from the video on each prepare.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(EmbeddedVideoLayout.this.video.isRepeat());
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The video is flagged unused before the callback runs, so the callback already
				// sees the flag.
				video.setUnuse();
				// Fatal error!
				EmbeddedVideoLayout.this.listener.onErrorOccurred();

				// Returning false so that the onCompletion listener is notified.
				return false;
			}
		});

		// With WRAP_CONTENT and CENTER_IN_PARENT the video sits centered, and the black background
		// shows wherever it is smaller than the frame.
		LayoutParams params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		this.setLayoutParams(mParam);
		videoView.setMediaController(mediaController);
		videoView.setLayoutParams(params);
		this.addView(videoView);
		this.setBackgroundColor(Color.BLACK);
	}
	
	/**
	 * Sets the matrix used to transform the view.
	 * 
	 * @param transform the transform matrix.
	 */
	
	public void setTransform(Matrix transform) {
		this.transform = transform;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	public boolean isPlaying() {
		return videoView.isPlaying();
	}
	
	public void togglePlayback() {
		if (isPlaying()==true)
			videoView.pause();
		else
			videoView.start();
	}

	public void setVideoSize(int fixedWidth, int fixedHeight) {
	}
	
	public void stopPlayback() {
		videoView.stopPlayback();
	}

	public void setScale(float scale) {
	}

	/**
	 * Only the path is set here; nothing in this class starts playback except togglePlayback.
	 */
	public void setVideoPath(String url) {
	    videoView.setVideoPath(url);
	}

}

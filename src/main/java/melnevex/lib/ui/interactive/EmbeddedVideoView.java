/*
 * Plays an embedded page video with the VideoView itself as the placed element. The constructor
 * turns the video's frame, scale and offsets into RelativeLayout params, attaches a
 * MediaController, and wires looping and error reporting. resizeVideo later changes both the
 * view's layout size and its surface buffer size. togglePlayback switches between start and pause.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import melnevex.lib.data.ui.EmbeddedVideo;

public class EmbeddedVideoView extends VideoView {
	
	private int videoWidth;
	private int videoHeight;
	
	private Matrix transform = new Matrix();

	private EmbeddedVideo video;

	private VideoErrorListener listener;

	private float scale = 1.0f;

	private float offsetX = 0.0f;
	private float offsetY = 0.0f;

	public interface VideoErrorListener {
		public void onVideoError();
	}
	
	public EmbeddedVideoView(Context context, EmbeddedVideo video,
			float scale, float offsetX, float offsetY,
			VideoErrorListener listener) {
		
		
		super(context);

		this.listener = listener;
		this.scale = scale;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.video = video;

		RectF rect = video.getVideoFrame();

		MediaController mediaController = new MediaController(context);
		// Size is the frame size times scale, and the margins add the offsets to the scaled
		// origin. Example: frame top 30, height 80, scale 2 and offsetY 5 give a height of 160 and
		// a topMargin of 65.
		RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams((int)(rect.width() * scale), (int)(rect.height() * scale));
		mParam.leftMargin = (int)(rect.left * scale + this.offsetX);
		mParam.topMargin = (int)(rect.top * scale + this.offsetY);

		this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The repeat flag is applied on each prepare, since the MediaPlayer only exists
				// from that point.
				mp.setLooping(EmbeddedVideoView.this.video.isRepeat());
			}
		});
		this.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The video is flagged unused first, and then the VideoErrorListener is called;
				// that listener must be non-null.
				video.setUnuse();
				// Fatal error!
				EmbeddedVideoView.this.listener.onVideoError();

				// Returning false so that the onCompletion listener is notified.
				return false;
			}
		});

		this.setLayoutParams(mParam);
		this.setMediaController(mediaController);
	}

	/**
	 * Sets the matrix used to transform the view.
	 * 
	 * @param transform
	 *            the transform matrix.
	 */
	public void setTransform(Matrix transform) {
		this.transform = transform;
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}
	
	public void togglePlayback() {
		// Pauses when playing and starts otherwise, so repeated calls alternate.
		if (isPlaying()==true)
			pause();
		else
			start();
	}

	public void setVideoSize(int fixedWidth, int fixedHeight) {
	}
	
	public void resizeVideo(int w, int h) {
		// The params object is changed in place, and then requestLayout is called, because editing
		// width and height alone does not start a layout pass. Example: resizeVideo(640, 360)
		// gives both the view and its surface 640 by 360.
		ViewGroup.LayoutParams lParm = this.getLayoutParams();
		lParm.width = w;
		lParm.height = h;
		SurfaceHolder sh = this.getHolder();
		// Matching the SurfaceHolder's buffer size keeps the rendered frame the same size as the
		// new layout.
		sh.setFixedSize(w, h);
		requestLayout();
		invalidate();
	}

}

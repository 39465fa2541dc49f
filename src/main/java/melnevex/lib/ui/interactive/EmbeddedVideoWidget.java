/*
 * Shows an embedded page video as a tappable widget whose video content is built on demand. The
 * constructor builds and starts it only for an auto-play video whose file exists; otherwise a
 * click builds it through setupContent and then plays. setupContent creates a CustomVideoView that
 * fills the widget and adds a zoom button that opens the file in an external viewer. setTransform
 * supplies the page matrix scale that gives the surface a non-zero size. Start and completion go
 * to the VideoEventListener, and errors go to the PlaybackErrorListener.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

import melnevex.lib.AppResources;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.ui.PageRenderView;
import melnevex.lib.ui.interactive.playback.PlaybackControl;

public class EmbeddedVideoWidget extends WidgetButtonLayout implements ViewTreeObserver.OnGlobalLayoutListener, PlaybackControl {

	private static final String TAG = "ObEmbeddedVideo_V3";

	private EmbeddedVideo video;

	private CustomVideoView videoView;

	private MediaController mediaController;

	private Matrix transform = new Matrix();

	private PlaybackErrorListener errorListener;

	/**
	 * Stays 0 until setTransform runs, so the video surface is 0 by 0 before then.
	 */
	private float matrixScale = 0.0f;

	private float offsetX = 0.0f;
	private float offsetY = 0.0f;

	private boolean opened2;
	private VideoEventListener videoListener;
	
	private File videoFile;

	/**
	 * Frame size times the widget scale, set in setupContent and then multiplied by matrixScale
	 * when the surface is sized.
	 */
	private int videoWidth;
	private int videoHeight;
	
	private ViewGroup parent;
	private boolean fileExists;

	/**
	 * An interface providing a callback mechanism for notifying whether the
	 * video has started playing or has completed.
	 */
	public interface VideoEventListener {
		void onVideoStarted();
		void onVideoCompleted(EmbeddedVideo video);
	}
	
	/**
	 * An interface to notify if any playback errors have occurred.
	 */
	public interface PlaybackErrorListener {
		void onPlaybackError();
	}
	
	public EmbeddedVideoWidget(Context context, EmbeddedVideo video, float scale, float offsetX, float offsetY,
							   PlaybackErrorListener errorListener,
							   File videoFile, ViewGroup parent, ColorMatrixColorFilter colorFilter) {
		super(context, video, scale, AppResources.DrawableIds.iconEmbeddedVideo, colorFilter);
		
		this.parent = parent;
		this.videoFile = videoFile;
		
		this.errorListener = errorListener;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.video = video;

		if (!videoFile.exists()) {
			this.fileExists = false;
		} else {
			// Only auto-play videos are built here. Others, and missing files, wait for onClick,
			// which calls setupContent whenever no video view exists yet.
			if (video.isAutoPlay()) {
				setupContent();
				play2();
			}
		}
	}
	
	private void removeLayoutListener() {
		
		if (videoView != null && videoView.getViewTreeObserver() != null)
		{
			// removeOnGlobalLayoutListener exists from API 16; older releases only offer
			// removeGlobalOnLayoutListener.
			if (Build.VERSION.SDK_INT >= 16)
		    	videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			else {
				videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
			}		
		}
		
	}
	
	@Override
	public void onGlobalLayout() {
		
		// Fires on every layout pass while playing, so onVideoStarted may arrive many times.
		// videoListener must be set before playback starts.
		if(videoView !=null) {
			if (videoView.isPlaying()) {
				videoListener.onVideoStarted();
			}
		}
	}
	
	/**
	 * Get video object
	 * */
	public EmbeddedVideo getVideo() {
		return video;
	}
	
	/**
	 * Sets a listener to monitor if the video has started playing.
	 */
	public void setListener(VideoEventListener listener) {
		videoListener = listener;
	}

	@Override
	public void addButton() {
		super.addButton();
		invalidate();
	}
	
	/**
	 * Return video view
	 */
	public VideoView getVideoView() {
		return videoView;
	}
	
	/**
	 * Sets the matrix used to transform the view.
	 * 
	 * @param transform
	 *            the transform matrix.
	 */
	public void setTransform(Matrix transform) {
		this.transform = transform;
		matrixScale = PageRenderView.getMatrixScale(this.transform);

		if (videoView != null) {
			// Example: videoWidth 300 and a page matrix scale of 1.5 resize the CustomVideoView
			// and its surface to 450 wide.
			videoView.setVideoSize((int) (videoWidth * matrixScale), (int) (videoHeight * matrixScale));
			invalidate();
		}
	}

	/**
	 * Play video
	 * */
	public void play2() {
		if (videoView != null) {
			videoView.start();
			// new Handler() binds to the calling thread's Looper, so play2 must run on a thread
			// with one, such as the UI thread. videoListener is checked when the callback runs, so
			// a listener set within the 800 ms still receives it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(videoListener!=null) {
						videoListener.onVideoStarted();
					}
				}
			}, 800); // notify after the video has had time to start
		}
	}

	@Override
	public void onClick(View v) {
		if (videoView == null) {
			// Content is built before super.onClick so that its setOpened(true) finds a non-null
			// videoView. play2 then runs on every click, even when the widget is already opened.
			setupContent();
		}
		super.onClick(v);

		if (videoView != null) {
			play2();
		}
	}

	/**
	 * Pause video
	 * */
	public void pause2() {
		if (videoView != null) {
			videoView.pause();
		}
	}

	/**
	 * Check if playing
	 * */
	public boolean isPlaying2() {
		// Reports false until setupContent has created the view.
		return videoView != null?videoView.isPlaying():false;
	}

	/** Setup Content */
	@Override
	public void setupContent() {
		videoView = new CustomVideoView(getContext());
		// Lets onGlobalLayout report playback start. The completion listener removes it again.
		videoView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		videoView.setOnCompletionListener(completionListener);
		
		RectF rect = video.getVideoFrame();

		float scale = getScale();
		// Example: a 200 by 100 frame at scale 1.5 gives videoWidth 300 and videoHeight 150.
		videoWidth = (int) (rect.width() * scale);
		videoHeight = (int) (rect.height() * scale);
		// Until setTransform sets matrixScale this size is 0 by 0. setTransform resizes the view once
		// the page matrix is known.
		videoView.setVideoSize((int) (videoWidth * matrixScale), (int) (videoHeight * matrixScale));

		LayoutParams mParam = new LayoutParams(videoWidth, videoHeight);
		// Margins are the scaled frame origin plus the offsets. Example: frame left 10, scale 2
		// and offsetX 5 give a leftMargin of 25.
		mParam.leftMargin = (int) (rect.left * scale + this.offsetX);
		mParam.topMargin = (int) (rect.top * scale + this.offsetY);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {

				mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

						// The controller is attached only once the player reports a video size,
						// and a new one replaces it on each later size change.
						mediaController = new MediaController(getContext());
						videoView.setMediaController(mediaController);
						mediaController.setAnchorView(videoView);
					}
				});

				mp.setLooping(video.isRepeat());
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The video is marked unused before the error listener, which must be non-null, is
				// called.
				video.setUnuse();
				// Fatal error!
				errorListener.onPlaybackError();

				// Returning false so that the onCompletion listener is
				// notified.
				return false;
			}
		});

		// The video view fills the widget; its surface size is set separately through
		// setVideoSize.
		LayoutParams params = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		setLayoutParams(mParam);
		
		// The zoom button is a square of the dimension resource's size in the widget's top-right
		// corner.
		int btnSize = (int)getResources().getDimension(AppResources.DimenIds.videoZoomButtonSize);
		LayoutParams zoomLayoutParams = new LayoutParams(btnSize, btnSize);
		zoomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView btnZoom = new ImageView(getContext());
		btnZoom.setImageResource(AppResources.DrawableIds.btnVideoZoom);
		btnZoom.setScaleType(ImageView.ScaleType.FIT_CENTER);
		btnZoom.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The content URI and the read and write grant let another app open the local
				// video file.
				Uri attachmentUri = FileProvider.getUriForFile(
						EmbeddedVideoWidget.this.getContext(),
						"com.melnevex.appstart.provider",
						videoFile);
				intent.setDataAndType(attachmentUri, "video/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContext().startActivity(intent);
			}
		});
		btnZoom.setLayoutParams(zoomLayoutParams);
		
		videoView.setLayoutParams(params);
		addView(videoView);
		this.setBackgroundColor(Color.BLACK);
		
		// With button style 0 the zoom button is added. Otherwise it is built but never added to
		// the layout.
		if (video.getButtonStyle()==0)
			addView(btnZoom);
		else
		{
			btnZoom.setVisibility(View.INVISIBLE);
			btnZoom.setEnabled(false);
		}
			

		// The path is set last, after the view and its listeners are in place.
		setVideoPath(videoFile.getPath());
	}

	public void setVideoPath(String url) {
		videoView.setVideoPath(url);
	}

	@Override
	public void setOpened(boolean opened) {
		super.setOpened(opened);

		// Dereferences videoView, so setupContent must already have run. onClick guarantees this
		// before it opens the widget.
		if(opened) {
			this.videoView.setVisibility(VideoView.VISIBLE);
		} else {
			this.videoView.setVisibility(VideoView.GONE);
		}
	}

	@Override
	public void play() {
		parent.removeView(this);
	}

	@Override
	public boolean isPlaying() {
		return fileExists;
	}

	@Override
	public void pause() {
	}

	@Deprecated
	private void layoutVideo(int cw, int ch, LayoutParams params, int vw, int vh) {
		double ra = vh * 1.0 / ch;
		double rb = vw * 1.0 / cw;
		double r = ra / rb;

		params.leftMargin = (int) (r <= 1.0 ? 0 : Math.round( - (r - 1.0) / 2.0 * vw));
		params.topMargin = (int) (r >= 1.0 ? 0 : Math.round( (- (1 / r) + 1) / 2.0 * vh));
		params.width = vw - params.leftMargin - params.leftMargin;
		params.height = vh - params.topMargin - params.topMargin;

		videoView.setLayoutParams(params);
		videoView.requestLayout();
		videoView.invalidate();

		requestLayout();
		invalidate();
	}
	
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Removing the layout listener stops onGlobalLayout from reporting starts after
			// playback has finished.
			removeLayoutListener();
			if(videoListener!=null)
				videoListener.onVideoCompleted(video);
		}
	};
}

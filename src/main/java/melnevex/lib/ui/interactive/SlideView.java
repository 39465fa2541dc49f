/*
 * setOpened(true) shows the image view at the first image and starts play. Play posts the step
 * runnable on the given handler every STEP_MS; pause and setOpened(false) remove it. The image
 * frame is the slideshow's popup frame scaled by the widget scale, offset by the margins and
 * mapped through the page matrix. setTransform recomputes that frame. Images load from the folder
 * of the page's file and wrap to the first after the last.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.ui.interactive.playback.InteractiveListener2;
import melnevex.lib.ui.interactive.playback.PlaybackControl;

/**
 * A slideshow shown inline on the page (popup style 2): a button that, once tapped, shows the images in
 * the slideshow's frame and steps through them every few seconds; a tap on the image shows the next.
 * It follows the page's zoom (setTransform) and stops with the page's other media (pause).
 */
public class SlideView extends WidgetButtonLayout implements PlaybackControl {
	/**
	 * Delay between automatic steps, in milliseconds.
	 */
	private static final long STEP_MS = 3000;

	private final SlideshowButton slideshow;
	private final File directory;
	private final Handler handler;
	/**
	 * The constructor and setTransform copy into this matrix; it stays identity when no matrix is
	 * given.
	 */
	private final Matrix pageMatrix = new Matrix();
	private final float marginX;
	private final float marginY;
	private final ImageView imageView;
	private int index;
	private boolean playing;

	/**
	 * Reposts itself after each image, so one post from play keeps stepping until pause clears
	 * playing and removes the queued step.
	 */
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (playing) {
				showImage(index + 1);
				handler.postDelayed(this, STEP_MS);
			}
		}
	};

	public SlideView(Context context, SlideshowButton slideshow, PageInfo pageInfo, Handler handler, Matrix matrix,
			float scale, float marginX, float marginY, ColorMatrixColorFilter colorFilter) {
		super(context, slideshow, scale, AppResources.DrawableIds.slideshowIcon, colorFilter);
		this.slideshow = slideshow;
		this.directory = new File(pageInfo.getFilePath()).getParentFile();
		this.handler = handler;
		this.marginX = marginX;
		this.marginY = marginY;
		if (matrix != null) {
			pageMatrix.set(matrix);
		}
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setVisibility(View.GONE);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap advances one image but doesn't reset the timer, so the next automatic step
				// may come sooner than STEP_MS.
				showImage(index + 1);
			}
		});
		// Runs only after the fields are set, because layoutImage reads the slideshow, the margins
		// and the matrix.
		setupContent();
	}

	@Override
	protected void setupContent() {
		addButton();
		addView(imageView);
		layoutImage();
	}

	public void setInteractiveListener(InteractiveListener2 listener) {
		setListener(listener);
	}

	public boolean isPopupShown() {
		return isOpened();
	}

	@Override
	public void setOpened(boolean opened) {
		super.setOpened(opened);
		if (opened) {
			imageView.setVisibility(View.VISIBLE);
			showImage(0);
			play();
		} else {
			pause();
			imageView.setVisibility(View.GONE);
		}
	}

	/** The page's display matrix changed: the image frame follows it. */
	public void setTransform(Matrix matrix) {
		pageMatrix.set(matrix);
		layoutImage();
	}

	private void layoutImage() {
		RectF frame = new RectF(slideshow.getPopupFrame());
		// Example: a left of 10 with scale 2 and marginX 5 becomes 25 before the page matrix maps
		// it.
		frame.set(frame.left * getScale() + marginX, frame.top * getScale() + marginY,
				frame.right * getScale() + marginX, frame.bottom * getScale() + marginY);
		pageMatrix.mapRect(frame);
		imageView.setLayoutParams(createLayoutParams((int) frame.width(), (int) frame.height(), (int) frame.left, (int) frame.top));
	}

	private void showImage(int i) {
		List<String> images = slideshow.getImageFileNames();
		if (images == null || images.isEmpty()) {
			return;
		}
		// The index wraps; with 3 images, showImage(3) shows image 0.
		index = i % images.size();
		File file = AppUtils2.getDownloadFile(directory, images.get(index));
		imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	}

	@Override
	public void play() {
		// The guard keeps a second play call from starting a second step chain.
		if (!playing) {
			playing = true;
			handler.postDelayed(step, STEP_MS);
		}
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public void pause() {
		playing = false;
		handler.removeCallbacks(step);
	}
}

package melnevex.lib.ui.interactive;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view that measures itself to the fixed size set with setVideoSize.
 */

public class CustomVideoView extends VideoView {

	private int fixedWidth;
	private int fixedHeight;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the fixed width and height of the video view.
	 */

	public void setVideoSize(int width, int height) {
		fixedWidth = width;
		fixedHeight = height;
		// Fixes the surface buffer to the same size as the measured view.
		getHolder().setFixedSize(fixedWidth, fixedHeight);

		// resize the view
		layout(getLeft(), getTop(), getLeft() + fixedWidth, getTop() + fixedHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always reports the size last passed to setVideoSize and ignores the parent's
		// constraints. Before that call both values are 0, so the view measures 0 by 0.
		setMeasuredDimension(fixedWidth, fixedHeight);
	}
}

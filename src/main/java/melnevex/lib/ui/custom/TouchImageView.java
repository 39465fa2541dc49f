package melnevex.lib.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Full-screen image that the reader can pinch to zoom, double tap and pan (EpubImageViewer).
 */
public class TouchImageView extends ImageViewTouch {

	public TouchImageView(Context context) {
		super(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

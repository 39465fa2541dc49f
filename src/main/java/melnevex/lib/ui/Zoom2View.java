/*
 * Draws two page images side by side as a spread, applying the base class's imageMatrix before
 * drawing. Each image is aspect-fitted into half the view width; the left page is right-aligned to
 * the centre line and the right page starts there. Setting a drawable switches the matching side
 * of the ArrowController between loading and loaded, so setListener must be called before any
 * drawable setter. Left and right ViewerInfo values are stored and returned unchanged.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;

import melnevex.lib.data.ui.ViewerInfo;
import melnevex.lib.ui.custom.ArrowController;

public class Zoom2View extends BaseZoomView {

	private static final int INVALID_ID = -1;

	private Drawable leftDrawable;
	private Drawable rightDrawable;

	private float touchStartX2 = 0;
	private float touchStartY2 = 0;

	private int pointerIdA = INVALID_ID;
	private int pointerIdB = INVALID_ID;

	private int zoomMode = 0;

	private ArrowController arrowController;
	
	private ViewerInfo leftInfo;
	private ViewerInfo rightInfo;

	public Zoom2View(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Zoom2View(Context context, double zoomLevel) {
		this(context, null, 0);
	}

	public Zoom2View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setZoomLevel(double zoomLevel) {
		// Zoom level is ignored.
	}

	public Zoom2View(Context context, Drawable leftDrawable, Drawable rightDrawable) {

		this(context, null, 0);
		this.leftDrawable = leftDrawable;
		this.rightDrawable = rightDrawable;
	}

	public void setLeftInfo(ViewerInfo leftInfo) {
		this.leftInfo = leftInfo;

	}

	public void setRightInfo(ViewerInfo rightInfo) {
		this.rightInfo = rightInfo;

	}
	
	/**
	 * Returns the info stored by setLeftInfo; calculatePosition below returns the one from
	 * setRightInfo.
	 */
	public ViewerInfo resetTouchState(){
		return this.leftInfo;
	}
	
	public ViewerInfo calculatePosition(){
		return this.rightInfo;
	}

	/**
	 * The handler argument is not read. A null drawable marks the left side as loading.
	 */
	public void setLeftDrawable(Drawable drawable, Handler handler) {
		leftDrawable = drawable;

		if (leftDrawable == null) {
			arrowController.setLoading(true, ArrowController.Alignment.Left);
		} else {
			arrowController.setLoading(false, ArrowController.Alignment.Left);
		}

		invalidate();
	}

	public void setRightDrawable(Drawable drawable, Handler handler) {
		rightDrawable = drawable;

		if (rightDrawable == null) {
			arrowController.setLoading(true, ArrowController.Alignment.Right);
		} else {
			arrowController.setLoading(false, ArrowController.Alignment.Right);
		}
		
		invalidate();
	}

	public void setDrawables(Drawable leftDrawable, Drawable rightDrawable) {
		this.leftDrawable = leftDrawable;
		this.rightDrawable = rightDrawable;

		if (this.leftDrawable == null) {
			arrowController.setLoading(true, ArrowController.Alignment.Left);
		} else {
			arrowController.setLoading(false, ArrowController.Alignment.Left);
		}
		
		if (this.rightDrawable == null) {
			arrowController.setLoading(true, ArrowController.Alignment.Right);
		} else {
			arrowController.setLoading(false, ArrowController.Alignment.Right);
		}

		invalidate();
	}

	@Override
	public void setListener(ArrowController arrowController) {
		this.arrowController = arrowController;
		// Both sides start as loading until their drawables arrive.
		this.arrowController.setLoading(true, ArrowController.Alignment.Left);
		this.arrowController.setLoading(true, ArrowController.Alignment.Right);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// w is half the view width, the space each page may use.
		int w = this.getWidth() / 2;
		int h = this.getHeight();

		final int[] sizeLeft;
		final int[] sizeRight;

		if (leftDrawable != null) {
			sizeLeft = this.fitSize(leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight(), w, h);
		} else {
			sizeLeft = null;
		}

		if (rightDrawable != null) {
			sizeRight = this.fitSize(rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight(), w, h);
		} else {
			sizeRight = null;
		}

		// Each size array is non-null whenever its drawable is, so the fallback only keeps both
		// arrays set when one page is missing; a page is always drawn with its own size.
		final int[] left = sizeLeft == null ? sizeRight : sizeLeft;
		final int[] right = sizeRight == null ? sizeLeft : sizeRight;

		// The bounds below are in unzoomed view coordinates, and this matrix maps them to the
		// current zoom and pan.
		canvas.concat(imageMatrix);
		
		try {
			if (leftDrawable != null) {
				leftDrawable.setBounds(w - left[0], 0, w, left[1]);
				leftDrawable.draw(canvas);
			}

			if (rightDrawable != null) {
				rightDrawable.setBounds(w, 0, w + right[0], right[1]);
				rightDrawable.draw(canvas);
			}
		} catch (Exception exception) {
		}

	}

	@Override
	public int[] fitSize(int originalWidth, int originalHeight, int containerWidth, int containerHeight) {
		int[] size = new int[2];

		// Compares aspect ratios by cross-multiplying instead of using floats. Example: a 600x800
		// page in a 540x960 half gives 600*960 = 576000 > 800*540 = 432000, so the width is 540
		// and the height 540*800/600 = 720. Integer division rounds down.
		if (originalWidth * containerHeight > originalHeight * containerWidth) {
			size[0] = containerWidth;
			size[1] = size[0] * originalHeight / originalWidth;
		} else {
			size[1] = containerHeight;
			size[0] = size[1] * originalWidth / originalHeight;
		}

		return size;
	}

}

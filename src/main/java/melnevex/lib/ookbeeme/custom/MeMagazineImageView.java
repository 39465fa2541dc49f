/*
 * Image view that overlays a mask bitmap and at most one corner ribbon on top of the drawn image.
 * The overlay is drawn only after setImageBitmap has supplied a bitmap, and it is painted in the
 * drawable's coordinate space by applying the image matrix. The show methods each set exactly one
 * ribbon flag and hideRibbons clears them all; none of them redraws the view itself. Mask and
 * ribbon bitmaps are created lazily and kept in static fields shared across all instances.
 */
package melnevex.lib.ookbeeme.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.melnevex.buffet.R;

public class MeMagazineImageView extends ImageView {
	/**
	 * Static, so each bitmap is created once per process on first use and reused by every
	 * instance.
	 */
	private static Bitmap premiumRibbon, basicRibbon, freeRibbon, maskBitmap, disneyRibbon, valueRibbon;
	private Paint borderPaint, maskPaint;
	/**
	 * Assigned only in setImageBitmap; other ways of setting the image leave it unchanged, and the
	 * overlay is skipped while it is null.
	 */
	private Bitmap image;
	private boolean showPremiumRibbon, showBasicRibbon, showFreeRibbon, showValueRibbon, showDisneyRibbon;

	public MeMagazineImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		maskPaint.setFilterBitmap(true);
		
		borderPaint = new Paint();
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStrokeWidth(2);
		borderPaint.setTextSize(22);
		borderPaint.setStyle(Paint.Style.STROKE);

		
	}

	public MeMagazineImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MeMagazineImageView(Context context) {
		this(context, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {


			super.onDraw(canvas);
			if (image != null) {
				canvas.save();
				// Concatenating the image matrix lets the mask and ribbon use drawable bounds
				// directly and scale with the image.
				canvas.concat(getImageMatrix());

				drawMask(canvas);

				if (showPremiumRibbon) {
					drawPremiumRibbon(canvas);
				}

				if (showBasicRibbon) {
					drawBasicRibbon(canvas);
				}

				if (showValueRibbon) {
					drawValueRibbon(canvas);
				}

				if (showFreeRibbon) {
					drawFreeRibbon(canvas);
				}

				if (showDisneyRibbon) {
					drawDisneyRibbon(canvas);
				}

				canvas.restore();
			}
		}catch (Exception ex){
			Crashlytics.log("draw view error");
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		image = bm;
	}

	/**
	 * Renders a drawable resource at its intrinsic size into a new ARGB_8888 bitmap, so it can
	 * later be drawn scaled into any rectangle.
	 */
	private Bitmap loadRibbonBitmap(int resId) {
		Drawable drawable = getResources().getDrawable(resId);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

		Bitmap ribbon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		drawable.draw(new Canvas(ribbon));
		return ribbon;
	}

	private void drawMask(Canvas canvas) {
		if (maskBitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true; 
			maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.im_mask_cover, options);
		}

		// A null source rectangle draws the whole mask, stretched over the drawable's bounds.
		canvas.drawBitmap(maskBitmap, null, getDrawable().getBounds(), maskPaint);
		invalidate();
	}

	private void drawPremiumRibbon(Canvas canvas) {
		if (premiumRibbon == null) {
			premiumRibbon = loadRibbonBitmap(R.drawable.im_ribbon_premium);
		}

		drawRibbon(canvas, premiumRibbon);
		invalidate();
	}

	private void drawBasicRibbon(Canvas canvas) {
		if (basicRibbon == null) {
			basicRibbon = loadRibbonBitmap(R.drawable.im_ribbon_basic);
		}
		drawRibbon(canvas, basicRibbon);
		invalidate();
	}

	private void drawValueRibbon(Canvas canvas) {
		if (valueRibbon == null) {
			valueRibbon = loadRibbonBitmap(R.drawable.im_ribbon_value);
		}
		drawRibbon(canvas, valueRibbon);
		invalidate();
	}

	private void drawFreeRibbon(Canvas canvas) {
		if (freeRibbon == null) {
			freeRibbon = loadRibbonBitmap(R.drawable.im_ribbon_free);
		}

		drawRibbon(canvas, freeRibbon);
		invalidate();
	}

	private void drawDisneyRibbon(Canvas canvas) {
		if (disneyRibbon == null) {
			disneyRibbon = loadRibbonBitmap(R.drawable.im_ribbon_disney);
		}

		drawRibbon(canvas, disneyRibbon);
		invalidate();
	}

	/**
	 * Returns the largest size with the image's aspect ratio that fits in dw by dh, using
	 * truncating integer maths. Example: 100x150 into 200x200 compares 20000 with 30000, so the
	 * height is 200 and the width is 200*100/150 = 133.
	 */
	private int[] fitSize(int imageWidth, int imageHeight, int dw, int dh) {
		int[] size = new int[2];
		// Compare Aspect Ratio. 
		// if (w/h > dw/dh), that means w is proportionally more than h.
		// We need to multiply both sides by h*dw to avoid divide-by-zero error.
		if (imageWidth * dh > imageHeight * dw) {
			size[0] = dw;
			size[1] = size[0] * imageHeight / imageWidth;
		}
		else {
			size[1] = dh;
			size[0] = size[1] * imageWidth / imageHeight;
		}

		return size;
	}

	private void drawRibbon(Canvas canvas, Bitmap ribbon) {
		int w = image.getWidth();
		int h = image.getHeight();

		int[] size = fitSize(w, h, getDrawable().getBounds().width(), getDrawable().getBounds().height());
		float scaleX = (float)size[0] / w;
		float scaleY = (float)size[1] / h;

		float left = 0f + +0f;
		float top = 0f + +0f;
		float right = left + w * scaleX;
		float bottom = top + h * scaleY;
		RectF imageBound = new RectF(left, top, right, bottom);

		Rect ribbonSource = new Rect(0, 0, ribbon.getWidth(), ribbon.getHeight());
		
		// The ribbon is a square that starts 3/5 of the way across the fitted image and sticks out
		// 9 pixels past its right and top edges. For a 133x200 fit: left 79.8, right 142, top -9,
		// side 62.2, bottom 53.2.
		left = imageBound.left + imageBound.width() * 3.0f / 5.0f;
		right = imageBound.right + 9;
		
		top = imageBound.top - 9;
		bottom = imageBound.top - 9 + (right - left);
		RectF ribbonBound = new RectF(left, top, right, bottom);

		canvas.drawBitmap(ribbon, ribbonSource, ribbonBound, maskPaint);
	}

	public void showPremium() {
		showPremiumRibbon = true;
		showBasicRibbon = false;
		showValueRibbon = false;
		showFreeRibbon = false;
		showDisneyRibbon = false;
	}

	public void showBasic() {
		showPremiumRibbon = false;
		showBasicRibbon = true;
		showValueRibbon = false;
		showFreeRibbon = false;
		showDisneyRibbon = false;
	}

	public void showValue() {
		showPremiumRibbon = false;
		showBasicRibbon = false;
		showValueRibbon = true;
		showFreeRibbon = false;
		showDisneyRibbon = false;
	}

	public void showFree() {
		showBasicRibbon = false;
		showPremiumRibbon = false;
		showValueRibbon = false;
		showFreeRibbon = true;
		showDisneyRibbon = false;
	}


	public void showDisney() {
		showBasicRibbon = false;
		showPremiumRibbon = false;
		showValueRibbon = false;
		showFreeRibbon = false;
		showDisneyRibbon = true;
	}

	public void hideRibbons() {
		showBasicRibbon = false;
		showPremiumRibbon = false;
		showValueRibbon = false;
		showFreeRibbon = false;
		showDisneyRibbon = false;
	}
}

/*
 * Draws highlight bitmaps over interactive page areas and pulses their opacity. Rects in markers
 * get the bitmap stretched into them. Rects in centerMarkers get the bitmap at its own size,
 * centered on the rect's center, under a canvas scale of scaleX and scaleY. startFadeAnimation
 * runs a background thread that steps the shared alphaValue and sends an invalidate message to the
 * handler; onDraw applies that alpha on each redraw.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.ui.PageRenderView;

public class MarkerOverlayView extends View {

	/**
	 * Starts at 0, so the markers are invisible until the fade animation raises it.
	 */
	private int alphaValue = 0;

	private Handler handler;

	private List<RectF> markers = new ArrayList<RectF>();
	private List<RectF> centerMarkers = new ArrayList<RectF>();

	private float scaleX = 1.0f, scaleY = 1.0f;
	private Matrix matrix = new Matrix();

	private Bitmap bitmap;
	private boolean fadingOut;

	private Paint alphaPaint;
	private Paint fillPaint;

	/**
	 * Instantiates a new marker overlay view.
	 *
	 * @param context the context
	 * @param handler the callback handler
	 */
	public MarkerOverlayView(Context context, Handler handler, List<RectF> markers, List<RectF> centerMarkers, float scaleX, float scaleY) {
		super(context);

		this.handler = handler;
		this.markers = markers;
		this.centerMarkers = centerMarkers;

		alphaPaint = new Paint();
		alphaPaint.setAlpha(alphaValue);
		this.scaleX = scaleX;
		this.scaleY = scaleY;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		bitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.interactiveHighlight, options);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.CYAN);
	}

	public void recycleBitmap() {
		// onDraw reads the bitmap's size, so this must only be called once the view no longer
		// draws.
		this.bitmap.recycle();
		this.bitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		alphaPaint.setAlpha(alphaValue);
		Rect rect = new Rect();

		for (RectF m : markers)
			canvas.drawBitmap(bitmap, null, m, alphaPaint);

		canvas.save();
		// Example: at scale 2, a center of (100, 50) and a 40 by 20 bitmap give the rect (80, 40,
		// 120, 60), which lands at (160, 80, 240, 120) on screen.
		canvas.scale(scaleX, scaleY);
		// The matrix is captured while the scale is applied, so getMatrix returns the scaled
		// drawing matrix from the last draw.
		matrix = canvas.getMatrix();
		for (RectF centerMarker : centerMarkers) {
			float left = centerMarker.centerX();
			float top = centerMarker.centerY();

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			int lp = (int) left - (w / 2);
			int tp = (int) top - (h / 2);
			int rp = lp + w;
			int bp = tp + h;

			rect.set(lp, tp, rp, bp);
			canvas.drawBitmap(bitmap, null, rect, alphaPaint);
		}
		// Restoring keeps the scale from affecting anything drawn after this view.
		canvas.restore();
	}

	/**
	 * Return marker's transformation matrix.
	 */
	@Override
	public Matrix getMatrix() {
		return matrix;
	}

	/**
	 * Perform fade animation.
	 */
	public void startFadeAnimation() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Alpha rises 10 per 20 ms step and is clamped at 255 after 26 steps, then falls
				// 10 per step to 0 after 26 more, where the loop ends. The whole pulse takes about
				// one second.
				while (true) {
					if (fadingOut) {
						alphaValue -= 10;
						handler.sendEmptyMessage(PageRenderView.MSG_INVALIDATE);

						if (alphaValue < 0) {
							alphaValue = 0;
							fadingOut = false;
							break;
						}
					}
					else {
						alphaValue += 10;
						handler.sendEmptyMessage(PageRenderView.MSG_INVALIDATE);

						if (alphaValue > 0xff) {
							alphaValue = 0xff;
							fadingOut = true;
						}
					}

					try {
						sleep(20);
					}
					catch (InterruptedException e) {
						// An interrupt only prints the stack trace, and the loop continues.
						e.printStackTrace();
					}
				}
			}
		};

		thread.start();
	}

}

package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/**
 * An interactive view on a page that takes the page's gestures while the finger is on it. The page view
 * asks containsPoint first, then hands it the gesture; each on... method returns whether it used it.
 */
public abstract class GestureViewBase extends View {

	public GestureViewBase(Context context) {
		super(context);
	}

	/** Whether the point (in the page view's coordinates) lies on this view. */
	public boolean containsPoint(float x, float y) {
		Rect r = new Rect();
		getHitRect(r);
		return getVisibility() == View.VISIBLE && r.contains((int) x, (int) y);
	}

	/** The finger left the view at (x, y). */
	public void onRelease(float x, float y) {
	}

	public abstract boolean onTapHit(float x, float y);

	public abstract boolean onLongHit(float x, float y);

	public abstract boolean onSwipe(float dx, float dy);

	public abstract boolean onFling(float vx, float vy);

	public abstract boolean onPinch(float scale, float span);
}

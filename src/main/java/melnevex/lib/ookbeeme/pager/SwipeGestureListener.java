/*
 * Turns touches on a view into swipe callbacks. onTouch feeds each event to a GestureDetector
 * whose listener sorts flings into left, right, up or down, and forwards down and scroll events to
 * the subclass.
 */
package melnevex.lib.ookbeeme.pager;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeGestureListener implements View.OnTouchListener {

	private final GestureDetector detector;

	public SwipeGestureListener(Context context) {
		detector = new GestureDetector(context, new SwipeDetector());
	}

	public abstract void onSwipeLeft();

	public abstract void onSwipeRight();

	public abstract void onSwipeUp();

	public abstract void onSwipeDown();

	public abstract void onDown2(MotionEvent e);

	public abstract void onScroll2(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	private final class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

		private static final int MIN_DISTANCE = 100;
		private static final int MIN_VELOCITY = 100;
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			onScroll2(e1, e2, distanceX, distanceY);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on the down event makes onTouch return true, so the view keeps
			// receiving the gesture's later events.
			onDown2(e);
			
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;

			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger axis decides. For example, a drag of 150 px right and 40 px down at
				// 300 px/s horizontal passes both 100 limits and calls onSwipeRight.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > MIN_DISTANCE && Math.abs(velocityX) > MIN_VELOCITY) {
						if (diffX > 0) {
							onSwipeRight();

						} else {
							onSwipeLeft();
						}
					}
				} else {
					if (Math.abs(diffY) > MIN_DISTANCE && Math.abs(velocityY) > MIN_VELOCITY) {
						if (diffY > 0) {
							onSwipeDown();

						} else {
							onSwipeUp();
						}
					}
				}
				result = true;
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			return result;
		}

	}

}

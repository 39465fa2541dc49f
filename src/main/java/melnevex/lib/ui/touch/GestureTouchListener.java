package melnevex.lib.ui.touch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a page view that tells when a touch starts (first finger down) and ends (last finger up
 * or cancel). Subclasses add their gesture handling in onTouch after calling super.
 */
public abstract class GestureTouchListener implements View.OnTouchListener {
	protected final Context context;

	public GestureTouchListener(Context context) {
		this.context = context;
	}

	public void onTouchStart() {
	}

	public void onTouchEnd() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onTouchStart();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onTouchEnd();
			break;
		default:
			break;
		}
		return false;
	}
}

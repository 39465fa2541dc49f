/*
 * Every event has an empty default, so a page view can call any of them on one listener while the
 * reader overrides only the ones it uses.
 */
package melnevex.lib.ui.touch;

import android.view.MotionEvent;

import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.UrlLink;
import melnevex.lib.analytic.AnalyticsTracker.ZoomState;

/** Taps, links and zoom on a reader page. */
public interface PageEventListener {
	default void onScrollStarted() {}
	default void onTap(float x, float y) {}
	default void openPage(String pageName) {}
	default void openUrl(UrlLink link) {}
	default void sendEmail(EmailLink link) {}
	/**
	 * onZoomChanged and trackZoom take the same arguments, but neither calls the other, so each
	 * must be overridden on its own.
	 */
	default void onZoomChanged(ZoomState state, PageInfo page) {}
	default void trackZoom(ZoomState state, PageInfo page) {}
	default void onPageTouch(MotionEvent event) {}
	default void onCloseMenu() {}
}

package melnevex.lib.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The EPUB page view of the children's read-along reader (DisneyActivity).
 */
public class ObEpubDisneyWebView extends ObEpubWebView {

    public ObEpubDisneyWebView(Context context) {
        super(context);
    }

    public ObEpubDisneyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Taps left of this x turn back a page. */
    public float getLeftEdge() {
        return getWidth() * 0.2f;
    }

    /** Taps right of this x turn to the next page. */
    public float getRightEdge() {
        return getWidth() * 0.8f;
    }

    /** A double tap zooms the fixed-layout page in or out. */
    public void handleDoubleTap() {
        toggleZoom();
    }

    /** The chapter finished loading: the page bounds are measured again. */
    public void notifyPageReady() {
        updateScrollBounds();
    }

    /** Stops the chapter loading and any page turn (before a reload or a layout change). */
    public void stopPageLoading() {
        stopLoading();
        stopTransition();
    }
}

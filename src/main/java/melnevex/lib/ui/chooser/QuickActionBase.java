/*
 * Wraps one PopupWindow tied to an anchor view and its context. A subclass supplies the content
 * through setContentView, may set a background or turn off animation, then calls preShow and
 * places the window itself. preShow rejects a missing content view and applies the size, touch,
 * focus and background settings in one place. A touch outside the window closes it, and the
 * dismiss listener, if set, is notified by the window.
 */
package melnevex.lib.ui.chooser;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popups anchored to a view: one PopupWindow holding the content view the subclass
 * sets, closed by a touch outside it. Subclasses place it (popupWindow.showAtLocation) after
 * preShow.
 */
public class QuickActionBase {

    protected final View anchor;
    protected final PopupWindow popupWindow;
    protected final WindowManager windowManager;
    protected View rootView;
    protected Drawable background;
    private boolean animated = true;

    public QuickActionBase(View anchor) {
        this.anchor = anchor;
        this.popupWindow = new PopupWindow(anchor.getContext());
        this.windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
        // ACTION_OUTSIDE reaches this interceptor because preShow makes the window
        // outside-touchable. That event closes the popup and is consumed, while every other event
        // goes on to the content.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sets up the window before it is shown; the content view must be set by then.
     */
    protected void preShow() {
        // Without a content view the window would have nothing to show, so this fails early
        // instead.
        if (rootView == null) {
            throw new IllegalStateException("setContentView was not called before the popup was shown");
        }
        // An empty BitmapDrawable is used when no background is set, so the window always has a
        // background.
        popupWindow.setBackgroundDrawable(background == null ? new BitmapDrawable() : background);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // The content is set again here, so the window holds rootView even if the window's content
        // was changed after setContentView.
        popupWindow.setContentView(rootView);
        // An animation style of 0 turns the show and hide animations off; when animated, the
        // window's default style is left alone.
        if (!animated) {
            popupWindow.setAnimationStyle(0);
        }
    }

    public void setBackgroundDrawable(Drawable background) {
        this.background = background;
    }

    public void setContentView(View root) {
        // Stored as well as set, so preShow can check it and apply it again.
        rootView = root;
        popupWindow.setContentView(root);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}

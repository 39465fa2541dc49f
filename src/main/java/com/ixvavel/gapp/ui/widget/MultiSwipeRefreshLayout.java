package com.ixvavel.gapp.ui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout that asks its screen (ScrollChecker) whether the content can still scroll
 * up, so a pull starts a refresh only at the top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface ScrollChecker {
        boolean canScrollUp();
    }

    private ScrollChecker scrollChecker;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollChecker(ScrollChecker scrollChecker) {
        this.scrollChecker = scrollChecker;
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollChecker != null) {
            return scrollChecker.canScrollUp();
        }
        return super.canChildScrollUp();
    }
}

/*
 * Scroll view that reports every change of scroll position to one optional listener, passing
 * itself with the new and previous horizontal and vertical offsets.
 */
package melnevex.lib.ookbeeme.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import melnevex.lib.ookbeeme.utils.ScrollListener;

public class ObservableScrollView extends ScrollView {

    private ScrollListener scrollListener = null;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // ScrollView's own handling runs first, so the listener sees the view already at its new
        // position; a null listener, the default, turns reporting off.
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}

/*
 * Passes the span count and orientation unchanged to StaggeredGridLayoutManager, adding no
 * behavior of its own.
 */
package melnevex.lib.ui.custom;

import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * The library grid's layout manager.
 */
public class MyStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public MyStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}

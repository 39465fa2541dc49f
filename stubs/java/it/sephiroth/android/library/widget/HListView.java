package it.sephiroth.android.library.widget;

// Stand-in for the HListView library (it.sephiroth.android.library.widget, not served by any
// registry), written from the project's calls: the horizontal list of AbsHListView with header and
// footer views and a selection set from a left offset.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HListView extends AbsHListView {

    public HListView(Context context) {
        super(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Adds a fixed view before the adapter's items (data and selectable are not used here). */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        headerViews.add(v);
        markDataChanged();
    }

    /** Adds a fixed view after the adapter's items (data and selectable are not used here). */
    public void addFooterView(View v, Object data, boolean isSelectable) {
        footerViews.add(v);
        markDataChanged();
    }

    public int getHeaderViewsCount() {
        return headerViews.size();
    }

    public int getFooterViewsCount() {
        return footerViews.size();
    }

    /** Shows position (headers counted) with its left edge x pixels from the list's left edge. */
    public void setSelectionFromLeft(int position, int x) {
        if (position < 0) {
            return;
        }
        firstPosition = position;
        firstLeft = getPaddingLeft() + x;
        markDataChanged();
    }
}

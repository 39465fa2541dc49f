/*
 * Lays out only the on-screen items of a horizontal list from an adapter, with headers and footers
 * kept in lists of their own, and handles drags, flings and taps. The library's list, like
 * ListView, wraps the adapter in a HeaderViewListAdapter once headers or footers are added and
 * returns that wrapper from getAdapter; this stub returns the adapter as given and has no
 * long-press handling.
 */
package it.sephiroth.android.library.widget;

// Stand-in for the HListView library (it.sephiroth.android.library.widget, not served by any
// registry), written from the project's calls: a working horizontal list. Only the items that are
// on screen have views (views that scroll off are kept per view type and handed back to the
// adapter); the list scrolls with a drag and flings, reports scrolling to its OnScrollListener and
// item taps to its OnItemClickListener. Headers and footers are fixed views before and after the
// adapter's items.

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        int viewType = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    protected ListAdapter adapter;
    protected final List<View> headerViews = new ArrayList<View>();
    protected final List<View> footerViews = new ArrayList<View>();
    /** position (headers included) of the first child, and that child's left edge */
    protected int firstPosition;
    protected int firstLeft;
    /** set when the children must be built again from the adapter on the next layout */
    private boolean dataChanged = true;

    private OnScrollListener onScrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            markDataChanged();
        }

        @Override
        public void onInvalidated() {
            markDataChanged();
        }
    };

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private float downX, downY, lastX;
    private boolean dragging;
    private int lastFlingX;

    public AbsHListView(Context context) {
        this(context, null);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrap.clear();
        removeAllViewsInLayout();
        firstPosition = 0;
        firstLeft = getPaddingLeft();
        markDataChanged();
    }

    protected void markDataChanged() {
        dataChanged = true;
        requestLayout();
        invalidate();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
        reportScroll();
    }

    /** All positions: headers, then the adapter's items, then footers. */
    public int getCount() {
        return headerViews.size() + (adapter == null ? 0 : adapter.getCount()) + footerViews.size();
    }

    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    public int getLastVisiblePosition() {
        return firstPosition + getChildCount() - 1;
    }

    private boolean isFixed(int position) {
        return position < headerViews.size() || position >= getCount() - footerViews.size();
    }

    private View fixedView(int position) {
        if (position < headerViews.size()) {
            return headerViews.get(position);
        }
        return footerViews.get(position - (getCount() - footerViews.size()));
    }

    protected long getItemIdAt(int position) {
        if (isFixed(position) || adapter == null) {
            return -1;
        }
        return adapter.getItemId(position - headerViews.size());
    }

    // ---- building and placing the children ----

    private View obtainView(int position) {
        if (isFixed(position)) {
            return fixedView(position);
        }
        int itemPosition = position - headerViews.size();
        int type = adapter.getItemViewType(itemPosition);
        View convert = null;
        if (type >= 0) {
            ArrayList<View> views = scrap.get(type);
            if (views != null && !views.isEmpty()) {
                convert = views.remove(views.size() - 1);
            }
        }
        View child = adapter.getView(itemPosition, convert, this);
        LayoutParams lp = toListParams(child.getLayoutParams());
        lp.viewType = type;
        child.setLayoutParams(lp);
        return child;
    }

    private LayoutParams toListParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return (LayoutParams) p;
        }
        if (p == null) {
            return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return new LayoutParams(p);
    }

    private void recycle(View child) {
        removeViewInLayout(child);
        ViewGroup.LayoutParams p = child.getLayoutParams();
        int type = p instanceof LayoutParams ? ((LayoutParams) p).viewType : -1;
        if (type >= 0 && !headerViews.contains(child) && !footerViews.contains(child)) {
            ArrayList<View> views = scrap.get(type);
            if (views == null) {
                views = new ArrayList<View>();
                scrap.put(type, views);
            }
            views.add(child);
        }
    }

    private void measureChild(View child) {
        LayoutParams lp = toListParams(child.getLayoutParams());
        int innerHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        int innerWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        int widthSpec;
        if (lp.width >= 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        } else if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            widthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int heightSpec;
        if (lp.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }

    private View addChild(int position, int left, boolean atEnd) {
        View child = obtainView(position);
        if (child.getParent() != null && child.getParent() != this) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        addViewInLayout(child, atEnd ? -1 : 0, child.getLayoutParams(), true);
        measureChild(child);
        int top = getPaddingTop();
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        return child;
    }

    private View addChildBefore(int position, int right) {
        View child = addChild(position, right, false);
        child.offsetLeftAndRight(-child.getMeasuredWidth());
        return child;
    }

    /** Adds views after the last child and before the first until the list's width is covered. */
    private void fill() {
        int count = getCount();
        int end = getWidth() - getPaddingRight();
        int start = getPaddingLeft();
        int last = firstPosition + getChildCount() - 1;
        int right = getChildCount() == 0 ? firstLeft : getChildAt(getChildCount() - 1).getRight();
        while (right < end && last + 1 < count && !(isFixed(last + 1) && fixedView(last + 1).getParent() == this)) {
            last++;
            right = addChild(last, right, true).getRight();
        }
        int left = getChildCount() == 0 ? firstLeft : getChildAt(0).getLeft();
        while (left > start && firstPosition > 0 && !(isFixed(firstPosition - 1) && fixedView(firstPosition - 1).getParent() == this)) {
            firstPosition--;
            left = addChildBefore(firstPosition, left).getLeft();
        }
        if (getChildCount() > 0) {
            firstLeft = getChildAt(0).getLeft();
        }
    }

    /** Removes the children that are wholly outside the list's width. */
    private void trim() {
        while (getChildCount() > 1 && getChildAt(0).getRight() <= getPaddingLeft()) {
            recycle(getChildAt(0));
            firstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= getWidth() - getPaddingRight()) {
            recycle(getChildAt(getChildCount() - 1));
        }
        if (getChildCount() > 0) {
            firstLeft = getChildAt(0).getLeft();
        }
    }

    /** Scrolls the children by dx pixels (positive moves them right); returns the pixels moved. */
    protected int scrollListBy(int dx) {
        if (getChildCount() == 0 || dx == 0) {
            return 0;
        }
        offsetChildren(dx);
        int moved = dx + clampToEnds();
        if (moved != 0) {
            invalidate();
            reportScroll();
        }
        return moved;
    }

    private void offsetChildren(int dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
        trim();
        fill();
        trim();
    }

    /** Keeps the first item from leaving a gap at the start and the last one at the end; returns the shift. */
    private int clampToEnds() {
        if (getChildCount() == 0) {
            return 0;
        }
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        View first = getChildAt(0);
        View last = getChildAt(getChildCount() - 1);
        int correction = 0;
        if (firstPosition == 0 && first.getLeft() > start) {
            correction = start - first.getLeft();
        } else if (firstPosition + getChildCount() - 1 == getCount() - 1 && last.getRight() < end) {
            correction = end - last.getRight();
            if (firstPosition == 0) {
                correction = Math.min(correction, start - first.getLeft());
            }
        }
        if (correction != 0) {
            offsetChildren(correction);
        }
        return correction;
    }

    private void reportScroll() {
        if (onScrollListener != null) {
            onScrollListener.onScroll(this, firstPosition, getChildCount(), getCount());
        }
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED && getChildCount() > 0) {
            height = getChildAt(0).getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    /** Rebuilds the children from firstPosition/firstLeft (after a change of data, size or selection). */
    protected void layoutChildren() {
        if (!dataChanged && getChildCount() > 0) {
            // same items: measure and place the views already shown again, then cover any new width
            int left = firstLeft;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureChild(child);
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                left = child.getRight();
            }
            fill();
            trim();
            clampToEnds();
            reportScroll();
            return;
        }
        dataChanged = false;
        while (getChildCount() > 0) {
            recycle(getChildAt(getChildCount() - 1));
        }
        int count = getCount();
        if (count == 0) {
            firstPosition = 0;
            firstLeft = getPaddingLeft();
            reportScroll();
            return;
        }
        if (firstPosition >= count) {
            firstPosition = count - 1;
        }
        addChild(firstPosition, firstLeft, true);
        fill();
        trim();
        clampToEnds();
        reportScroll();
    }

    // ---- touch: drag, fling and item taps ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    lastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                scroller.forceFinished(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                if (dragging) {
                    scrollListBy((int) (ev.getX() - lastX));
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        lastFlingX = 0;
                        scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                        postInvalidateOnAnimation();
                    } else {
                        setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                    }
                } else {
                    tapAt(ev.getX(), ev.getY());
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void tapAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                int position = firstPosition + i;
                performItemClick(child, position, getItemIdAt(position));
                return;
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int moved = scrollListBy(x - lastFlingX);
                boolean blocked = moved != x - lastFlingX;
                lastFlingX = x;
                if (blocked) {
                    scroller.forceFinished(true);
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                } else {
                    postInvalidateOnAnimation();
                }
            } else {
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return toListParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}

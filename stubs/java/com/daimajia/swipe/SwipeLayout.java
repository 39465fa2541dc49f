package com.daimajia.swipe;

// Stand-in for daimajia's AndroidSwipeLayout (com.daimajia.swipe, not served by any registry),
// written from the project's calls: a FrameLayout whose last child (the surface) can be dragged
// from its drag edge to uncover the child below it (the bottom view); it stays open when dragged
// past half of the bottom view, else it closes. open()/close() do the same from code.

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge {
        Left, Right, Top, Bottom
    }

    /** Told when the layout opens or closes (used by BaseSwipeAdapter). */
    public interface SwipeListener {
        /**
         * The library's SwipeListener also declares onStartOpen, onStartClose, onUpdate and
         * onHandRelease, but this stub's interface has and calls only onOpen and onClose.
         */
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private DragEdge dragEdge = DragEdge.Right;
    private boolean swipeEnabled = true;
    private boolean open;
    private final int touchSlop;
    private float downX, downY, startOffset;
    private boolean dragging;
    private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private final Runnable longPress = this::showContextMenu;   // a press held still: the list's item long-click

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
        applyOffset(open ? openOffset() : 0);
    }

    public DragEdge getDragEdge() {
        return dragEdge;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * This stub moves the surface to the open position at once, while the library's open() slides
     * it there with an animation by default.
     */
    public void open() {
        applyOffset(openOffset());
        setOpen(true);
    }

    /**
     * This stub snaps the surface back at once, while the library's close() animates it by
     * default.
     */
    public void close() {
        applyOffset(0);
        setOpen(false);
    }

    public void addSwipeListener(SwipeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 2);
    }

    private boolean horizontal() {
        return dragEdge == DragEdge.Left || dragEdge == DragEdge.Right;
    }

    /** The surface's offset when fully open: the bottom view's size, signed by the edge. */
    private float openOffset() {
        View bottom = getBottomView();
        if (bottom == null) {
            return 0;
        }
        switch (dragEdge) {
            case Left:
                return bottom.getWidth();
            case Right:
                return -bottom.getWidth();
            case Top:
                return bottom.getHeight();
            default:
                return -bottom.getHeight();
        }
    }

    private float currentOffset() {
        View surface = getSurfaceView();
        if (surface == null) {
            return 0;
        }
        return horizontal() ? surface.getTranslationX() : surface.getTranslationY();
    }

    private void applyOffset(float offset) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        float max = openOffset();
        // keep the offset between closed (0) and fully open, on the side of the drag edge
        if (max >= 0) {
            offset = Math.max(0, Math.min(max, offset));
        } else {
            offset = Math.min(0, Math.max(max, offset));
        }
        surface.setTranslationX(horizontal() ? offset : 0);
        surface.setTranslationY(horizontal() ? 0 : offset);
    }

    private void setOpen(boolean nowOpen) {
        if (open == nowOpen) {
            return;
        }
        open = nowOpen;
        for (SwipeListener listener : new ArrayList<SwipeListener>(listeners)) {
            if (nowOpen) {
                listener.onOpen(this);
            } else {
                listener.onClose(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffset(open ? openOffset() : currentOffset());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getBottomView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = currentOffset();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDrag(ev)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private boolean isDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return horizontal() ? dx > touchSlop && dx > dy : dy > touchSlop && dy > dx;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getBottomView() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = currentOffset();
                dragging = false;
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isDrag(ev)) {
                    dragging = true;
                    removeCallbacks(longPress);
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float delta = horizontal() ? ev.getX() - downX : ev.getY() - downY;
                    applyOffset(startOffset + delta);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (dragging) {
                    if (Math.abs(currentOffset()) > Math.abs(openOffset()) / 2) {
                        open();
                    } else {
                        close();
                    }
                    dragging = false;
                    return true;
                }
                return super.onTouchEvent(ev);
            default:
                return true;
        }
    }
}

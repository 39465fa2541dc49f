/*
 * Handles one gesture at a time. The down event picks the list child under the finger, and a move
 * becomes a vertical drag only once it passes the touch slop and is more vertical than horizontal.
 * From then on the card's translation follows the finger until up or cancel animates it back to
 * zero. It returns true only while dragging, so taps and horizontal scrolls reach the list.
 */
package com.ixvavel.gapp.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nineoldandroids.view.ViewHelper;

import it.sephiroth.android.library.widget.HListView;

/**
 * Lets the lane's section cards be dragged up or down with the finger (the card follows, up to
 * its own height) and springs them back when released. Horizontal moves are left to the list.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private final HListView listView;
    private final int slop;
    private View card;
    private float downX;
    private float downY;
    private boolean dragging;

    public SwipeDismissTouchListener(HListView listView) {
        this.listView = listView;
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                card = findCard((int) downX, (int) downY);
                // Returning false on down leaves the gesture with the list until a drag starts.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (card == null) return false;
                float dy = event.getY() - downY;
                if (!dragging && Math.abs(dy) > slop && Math.abs(dy) > Math.abs(event.getX() - downX)) {
                    dragging = true;
                    // Stops the list from taking over the rest of the gesture once it is known to
                    // be a vertical drag.
                    listView.requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float limit = card.getHeight();
                    // Clamped to plus or minus the card height: a 150-pixel card dragged 400
                    // pixels down moves only 150.
                    ViewHelper.setTranslationY(card, Math.max(-limit, Math.min(limit, dy)));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && card != null) {
                    // Springs back to 0 over 200 ms, so the card always returns and is never
                    // removed.
                    card.animate().translationY(0).setDuration(200).start();
                    dragging = false;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Compares the touch point with each visible child's bounds. A point on no child returns null,
     * and the rest of that gesture is ignored.
     */
    private View findCard(int x, int y) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }
}

package uk.co.senab.actionbarpulltorefresh.library;

// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh; only an old apklib
// with another API is served), written from the project's calls: a FrameLayout whose pullable
// children, when scrolled to their top, can be pulled down; pulling far enough (a third of the
// layout's height) starts a refresh, which the header view at the top shows until
// setRefreshComplete()/setRefreshing(false). The header holds the views the app looks up by the
// ids header_container, header_content, header_text and header_child (ids of the app's resources).

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private final int touchSlop;
    private View headerView;
    private TextView headerText;
    private ProgressBar headerProgress;
    private boolean allChildrenPullable;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean pulling;
    private float downX, downY;
    private View pulledView;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(Activity activity, boolean allChildrenPullable, OnRefreshListener listener) {
        this.allChildrenPullable = allChildrenPullable;
        this.listener = listener;
        if (headerView == null) {
            headerView = createHeaderView(getContext());
            headerView.setVisibility(View.GONE);
            // The activity passed to setup is not used: this stub adds the header as a child at
            // the top of this layout. The library instead attaches its header to the activity's
            // window, where it covers the action bar.
            addView(headerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    private int appId(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    private View createHeaderView(Context context) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        FrameLayout container = new FrameLayout(context);
        container.setId(appId("header_container"));

        LinearLayout content = new LinearLayout(context);
        content.setId(appId("header_content"));
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.DKGRAY);
        content.setPadding(padding, padding, padding, padding);
        headerText = new TextView(context);
        headerText.setId(appId("header_text"));
        headerText.setTextColor(Color.WHITE);
        content.addView(headerText);
        container.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        headerProgress.setId(appId("header_child"));
        headerProgress.setMax(100);
        container.addView(headerProgress, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return container;
    }

    public View getHeaderView() {
        return headerView;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        showHeader(refreshing, "Refreshing...", 100);
        if (headerProgress != null) {
            headerProgress.setIndeterminate(refreshing);
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    private void showHeader(boolean show, String text, int progress) {
        if (headerView == null) {
            return;
        }
        headerView.setVisibility(show ? View.VISIBLE : View.GONE);
        headerText.setText(text);
        headerProgress.setProgress(progress);
        headerView.bringToFront();
    }

    /** The pullable child under the point, if it is scrolled to its top. */
    private View pullableChildAt(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == headerView || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                // Here a child can be pulled only after allChildrenArePullable(). The library's
                // set-up can also name chosen children with theseChildrenArePullable, which this
                // stub does not have.
                return allChildrenPullable && !child.canScrollVertically(-1) ? child : null;
            }
        }
        return null;
    }

    private float refreshDistance() {
        return getHeight() / 3f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener == null || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pulledView = pullableChildAt(downX, downY);
                pulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (pulledView != null && dy > touchSlop && dy > Math.abs(ev.getX() - downX)) {
                    pulling = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return super.onTouchEvent(ev);
        }
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                boolean ready = dy >= refreshDistance();
                showHeader(dy > 0, ready ? "Release to refresh" : "Pull to refresh",
                        (int) Math.min(100, 100 * dy / refreshDistance()));
                return true;
            case MotionEvent.ACTION_UP:
                pulling = false;
                if (dy >= refreshDistance()) {
                    setRefreshing(true);
                    listener.onRefreshStarted(pulledView);
                } else {
                    showHeader(false, "", 0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                showHeader(false, "", 0);
                return true;
            default:
                return true;
        }
    }
}

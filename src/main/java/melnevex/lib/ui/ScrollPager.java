package melnevex.lib.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ui.custom.ThumbnailGridListener;

/**
 * ViewPager whose page views come from a PageViewProvider. pages holds one slot per page, and a
 * slot is null while that page is not instantiated. pageState must be set before the adapter
 * creates any page.
 */
public class ScrollPager extends ViewPager implements AdapterView.OnItemSelectedListener {
    static final int MAX_PAGES = 100;

    private List<View> pages = new ArrayList<View>();
    private Handler handler = new Handler();
    private ThumbnailGridListener pendingPage;
    private ThumbnailGridListener currentPage;
    private int selectedPosition = -1;
    private float edgeLeft;
    private float edgeRight;
    private GestureDetector gestureDetector;
    private PagerAdapter adapter;

    private float lastX;
    private float lastY;

    private int unusedCount = 0;

    private PageViewProvider pageState;

    private List<View> overlays = new ArrayList<View>();

    private int touchSlop;
    private float touchStartX;
    private float touchStartY;

    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

        // The previous page goes to Standby and is released before the new one becomes Active. The
        // new slot may be null if that page is not instantiated.
        public void onPageSelected(int pos) {
            if (currentPage != null) {
                pageState.updatePageView(currentPage, selectedPosition, PageViewProvider.PageStage.Standby);
                currentPage.release();
            }

            selectedPosition = pos;
            currentPage = (ThumbnailGridListener) pages.get(pos);

            if (currentPage != null) {
                pageState.updatePageView(currentPage, pos, PageViewProvider.PageStage.Active);
            }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {
        }

    };

    public ScrollPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(false);

        adapter = createAdapter();

        setupGestureDetector();

        setLongClickable(false);
        setHorizontalFadingEdgeEnabled(false);
        setAdapter(adapter);

        addOnPageChangeListener(pageChangeListener);

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();


    }

    private PagerAdapter createAdapter() {
        return new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return instantiatePage(container, position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view is also its own adapter key.
                return view == object;
            }

            public View instantiatePage(ViewGroup container, int position) {
                View view = pageState.getPageView(position, new PageEdgeListener() {

                    public void onPreviousPage(boolean pinchZoom) {
                        // Edge events caused by pinch zooming never turn the page. Otherwise the
                        // target is clamped to the first or last page.
                        if (!pinchZoom) {
                            int newPosition = getCurrentItem() - 1;
                            if (newPosition < 0) {
                                newPosition = 0;
                            }
                            setCurrentItem(newPosition);
                        }
                    }

                    public void onNextPage(boolean pinchZoom) {
                        if (!pinchZoom) {
                            int newPositon = getCurrentItem() + 1;
                            if (newPositon >= pages.size()) {
                                newPositon = pages.size() - 1;
                            }
                            setCurrentItem(newPositon);
                        }
                    }
                });

                // The slot must already exist, because resetPages sizes the list. An index past
                // its end throws.
                pages.set(position, view);
                container.addView(view);
                // Every new page starts in Standby. A page with no instantiated neighbour, which
                // is the first page created, is also made Active.
                if (((position - 1 >= 0) && (pages.get(position - 1) != null)) || ((position + 1 <= pages.size() - 1) && (pages.get(position + 1) != null))) {
                    pageState.updatePageView(view, position, PageViewProvider.PageStage.Standby);
                }
                else {
                    pageState.updatePageView(view, position, PageViewProvider.PageStage.Standby);
                    pageState.updatePageView(view, position, PageViewProvider.PageStage.Active);
                }

                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                // The slot is cleared so pages only refers to views still in the container.
                pages.set(position, null);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        };
    }

    /**
     * Detaching the adapter lets the pager drop and rebuild its pages. The current page is
     * released and its slot cleared before the adapter is attached again.
     */
    public int detachPage(int position) {
        setAdapter(null);
        if (currentPage != null) {

            currentPage.release();
            currentPage = null;
        }
        pages.set(position, null);
        setAdapter(adapter);
        return position;
    }

    private void setupGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            public void onShowPress(MotionEvent e) {

            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {

                return true;
            }

            public void onLongPress(MotionEvent e) {

            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }

            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
    }

    /** Releases every page view and empties the pager. */
    public void release() {
        for (View page : pages) {
            if (page != null) {
                ((ThumbnailGridListener) page).release();
            }
        }
        currentPage = null;
        pages.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void setPageState(PageViewProvider pageState) {
        this.pageState = pageState;
    }

    /**
     * Creates max empty slots; a max of 0 gives an empty pager.
     */
    public void resetPages(int max) {
        pages.clear();
        for (int i = 0; i < max; i++) {
            pages.add(null);
        }
        adapter.notifyDataSetChanged();
    }

    public void resetAdapter() {
        adapter = createAdapter();
        setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Edges are set once, at 10% of the width from each side; a width of 1080 gives 108 and
        // 972. Later size changes keep the first values.
        if (w > 0) {
            if (edgeLeft == 0) {
                edgeLeft = (float) (getWidth() * 0.1);
                edgeRight = getWidth() - edgeLeft;
            }
        }
    }

    public float getEdgeLeft() {
        return edgeLeft;
    }

    public float getEdgeRight() {
        return edgeRight;
    }

    public void onPagesReset() {
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    public int getPageCount() {
        return pages.size();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While zoomed or zoom-unlocked, the pager never takes the gesture, so the page under the
        // finger gets it.
        if (ZoomStateManager.getInstance().isZoom() || ZoomStateManager.getInstance().isUnlockZoom()) {
            // Never allow swiping to switch between pages when zoomed
            return false;
        }
        else {
            // Non-zoomed, let ViewPager handle the touch events
            try {
                // Any exception from ViewPager here is treated as "not intercepted".
                return super.onInterceptTouchEvent(ev);
            }
            catch (Exception e) {
            }
        }

        return false;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // During a move, parents are asked not to intercept. Up and cancel allow it again.
                requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                requestDisallowInterceptTouchEvent(false);
                break;

        }

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    public void resetScales() {
        // Every page view from the provider must implement ThumbnailGridListener, or these casts
        // fail.
        for (View page : pages) {
            if (page != null) {
                ((ThumbnailGridListener) page).setScale(1f);
            }
        }

    }
    
    public void applyColorFilter(ColorMatrixColorFilter filter) {
    	for (View page : pages) {
            if (page != null) {
                ((ThumbnailGridListener) page).applyColorFilter(filter);
            }
        }
    	
    	// step one page forward and back again without animation
    	new Handler().post(new Runnable() {
			
			public void run() {
				 int current = getCurrentItem();
				 setCurrentItem(offsetPage(1), false);
				 setCurrentItem(current, false);
			}
		});
    }
    
    private int offsetPage(int offset) {
    	return getCurrentItem() + offset;
    }

    public interface PageEdgeListener {
        void onPreviousPage(boolean pinchZoom);

        void onNextPage(boolean pinchZoom);
    }

}

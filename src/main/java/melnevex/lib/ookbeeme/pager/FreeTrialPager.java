/*
 * Shows a black, auto-advancing ViewPager with a row of circle dots that marks the selected page.
 * A self-reposting task moves the pager one page forward every 4000 ms while the view is attached;
 * a touch pauses it and the release resumes it. setAdapter builds one dot per page and hooks a
 * page listener that moves the selected dot. setAdapter must run before refresh, which uses the
 * stored adapter.
 */
package melnevex.lib.ookbeeme.pager;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;

public class FreeTrialPager extends RelativeLayout{
	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	private PagerAdapter adapter;
	private List<ImageView> indicators = new ArrayList<>();
	private int currentPage = 0;
	private boolean autoScroll = true;
	private boolean pageListenerAdded = false;

	/**
	 * Reposts itself on each run, so one post keeps it going until removeCallbacks; when
	 * autoScroll is false it only waits. ViewPager clamps the target index, so on the last page
	 * the pager stays put.
	 */
	private Runnable autoScrollTask = new Runnable() {
		@Override
		public void run() {
			if (viewPager != null && autoScroll) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
			}

			postDelayed(this, 4000);
		}
	};

	public FreeTrialPager(Context context) {
		super(context);
	}

	/**
	 * Takes views built elsewhere instead of inflating the layout. The context-only constructor
	 * sets neither, leaving viewPager null, which the auto-scroll task checks.
	 */
	public FreeTrialPager(Context context, ViewPager viewpager, LinearLayout indicator) {
		super(context);
		viewPager = viewpager;

		viewPager.setPageTransformer(false, new FreeTrialPageTransformer());

		indicatorLayout = indicator;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the chain each time the view is attached. Detaching removes it so no posted run
		// outlives the window.
		postDelayed(autoScrollTask, 4000);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(autoScrollTask);
		super.onDetachedFromWindow();
	}

	/**
	 * Set auto scroll view pager.
	 * @param autoScroll true to start, false otherwise.
	 */
	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	/**
	 * Get an auto scroll status.
	 * @return True if auto scroll is turned on, false otherwise.
	 */
	public boolean getAutoScroll() {
		return this.autoScroll;
	}

	public FreeTrialPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public FreeTrialPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.me_pager_freetrial, this, true);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		indicatorLayout = (LinearLayout) findViewById(R.id.indicator);

		viewPager.setPageTransformer(false, new FreeTrialPageTransformer());

		setBackgroundColor(Color.BLACK);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A finger down removes the pending run. On release a new run is posted only when
		// autoScroll is on, so after turning it off and touching, the chain stays stopped until
		// the view is attached again.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			removeCallbacks(autoScrollTask);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (autoScroll) {
				postDelayed(autoScrollTask, 4000);
			}
		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * No bounds check here: both currentPage and i must index a dot. setAdapter keeps this by
	 * resetting currentPage to 0 and calling this only when pages exist.
	 */
	private void selectIndicator(int i) {
		indicators.get(currentPage).setSelected(false);
		indicators.get(i).setSelected(true);

		currentPage = i;
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	public void setAdapter(PagerAdapter adapter) {
		this.indicatorLayout.removeAllViews();
		this.indicators.clear();
		this.currentPage = 0;

		int count = adapter.getCount();
		Context context = getContext();

		for (int i = 0; i < count; i++) {
			ImageView indicator = new ImageView(context);
			indicator.setLayoutParams(new LayoutParams((int)this.getResources().getDimension(R.dimen.indicator_promo_size), (int)this.getResources().getDimension(R.dimen.indicator_promo_size)));
			
			int padding = (int)this.getResources().getDimension(R.dimen.indicator_promo_padding);
			indicator.setPadding(padding, padding, padding, padding);
			indicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
			indicator.setImageResource(R.drawable.me_dw_circle);

			indicatorLayout.addView(indicator);
			indicators.add(indicator);
		}

		this.viewPager.setAdapter(adapter);
		// ViewPager keeps every added listener, so the flag stops later setAdapter calls from
		// stacking listeners that would each move the dot.
		if (!pageListenerAdded) {
			this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					selectIndicator(position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			pageListenerAdded = true;
		}
		if (count > 0) {
			this.selectIndicator(viewPager.getCurrentItem());
		}

		this.adapter = adapter;
	}

	public class FreeTrialPageTransformer  implements ViewPager.PageTransformer {
		private float minScale = 0.85f;
		private float edgeOffset = 0.5f;

		@Override
		public void transformPage(View page, float position) {
			int pageWidth = page.getWidth();
			int pageHeight = page.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
			} else if (position <= 1) { // [-1,1]
				float scaleFactor = Math.max(minScale, 1 - Math.abs(position));
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				// Pages within one width of centre are nudged 1 px toward it: left pages right,
				// right pages left.
				if (position < 0) {
					page.setTranslationX(+1);
				} else {
					page.setTranslationX(-1);
				}
			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
			}
		}
	}
}

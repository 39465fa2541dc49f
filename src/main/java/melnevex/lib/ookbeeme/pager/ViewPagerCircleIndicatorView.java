/*
 * Wraps an inflated ViewPager with a row of circle dots for the current page, and pages forward on
 * its own every 4000 ms while attached. A self-reposting task drives the paging and touches pause
 * it. setAdapter rebuilds the dots and swaps in a page listener that moves the selected dot. Dot
 * selection is bounds-checked, so empty adapters and stale indexes are tolerated.
 */
package melnevex.lib.ookbeeme.pager;

import android.content.Context;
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

public class ViewPagerCircleIndicatorView extends RelativeLayout {
	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	private ImageView logoView;
	private PagerAdapter adapter;
	private List<ImageView> indicators = new ArrayList<>();
	private int currentPage = 0;
	private boolean autoScroll = true;

	/**
	 * Reposts itself after each run, so once posted it runs until removed. setCurrentItem clamps
	 * the index, so the last page stays selected.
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
	
	public ViewPagerCircleIndicatorView(Context context) {
		// Passes a null attribute set on, so this constructor also inflates the layout.
		this(context, null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching removes the chain; attaching starts a fresh one.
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

	public ViewPagerCircleIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ViewPagerCircleIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView();
	}
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.me_viewpager_indicator, this, true);
		
		// The inflated layout must contain the indicator, viewpager and img_logo_melnevex ids, or
		// these casts fail.
		indicatorLayout = (LinearLayout) findViewById(R.id.indicator);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		logoView = (ImageView) findViewById(R.id.img_logo_melnevex);

		viewPager.setPageTransformer(false, new IndicatorPageTransformer());
	}
	
	public int getCurrentPage() {
		// Delegates to the pager; currentPage only tracks the selected dot.
		return viewPager.getCurrentItem();
	}
	
	public void setCurrentPage(int page) {
		// Scrolls with animation; the page listener then moves the dot.
		viewPager.setCurrentItem(page, true);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Pauses paging while a finger is down. On release the 4000 ms delay restarts, and the
		// task itself skips paging while autoScroll is false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			removeCallbacks(autoScrollTask);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			postDelayed(autoScrollTask, 4000);
		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Indexes outside indicators are skipped. The previous dot is cleared before the
	 * new one is selected.
	 */
	private void selectIndicator(int i) {
		if (currentPage >= 0 && currentPage < indicators.size()) {
			indicators.get(currentPage).setSelected(false);
		}
		if (i >= 0 && i < indicators.size()) {
			indicators.get(i).setSelected(true);
		}

		// Stored even when out of range, so the next call skips the clear step for it. For
		// example, with no pages getCurrentItem gives 0, both checks fail and currentPage becomes
		// 0.
		currentPage = i;
	}
	
	public void setAdapter(PagerAdapter adapter) {
		
		this.indicatorLayout.removeAllViews();
		// currentPage is not reset here; the bounds check in selectIndicator covers a stale index
		// left from a longer adapter.
		this.indicators.clear();
		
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
		// setOnPageChangeListener keeps one listener, so calling setAdapter again replaces the old
		// one instead of stacking another.
		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
		// Runs even with no pages, which the bounds checks in selectIndicator allow.
		this.selectIndicator(viewPager.getCurrentItem());
		
		this.adapter = adapter;
		
	}

	public class IndicatorPageTransformer  implements ViewPager.PageTransformer {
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
				// Pages within one width of centre are moved 1 px toward it.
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

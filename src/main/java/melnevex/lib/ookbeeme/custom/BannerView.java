/*
 * Shows a banner strip as a Gallery whose adapter repeats the banner list many times so it seems
 * to scroll without end, with a row of dot indicators that follow the selected banner. setBanners
 * stores the list, starts auto-sliding, refreshes the adapter, moves the selection to the middle
 * of the repeated range and rebuilds the dots when their count changes. A Handler reposts
 * slideRunnable every 5 seconds to advance the gallery. The touching flag, set by gallery touches,
 * makes the next tick skip its advance. Sliding stops on setAutoSlide(false) or when the view is
 * detached.
 */
package melnevex.lib.ookbeeme.custom;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;

import AppLog.Logger;
import melnevex.lib.ookbeeme.service.catalogapi.BannerInfo;
import melnevex.lib.ui.custom.ParentContainer;

public class BannerView extends LinearLayout {

	private Gallery gallery;
	private LinearLayout indicatorLayout;
	private List<ImageView> indicatorViews;
	/**
	 * Index of the dot now marked selected; setSelectedIndicator clears this dot before marking
	 * the new one.
	 */
	private int currentIndicator;
	private ArrayAdapter<BannerInfo> adapter;
	private List<BannerInfo> banners;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * Set by a touch on the gallery, and by startSliding, so that the next slideRunnable tick does
	 * not advance; every tick resets it to false.
	 */
	private boolean touching;
	private ParentContainer parentContainer;
	private Handler handler;
	private SlideListener slideListener;
	/**
	 * Factor for the adapter count; with 3 banners the gallery has 3000 positions, each mapped
	 * back to a banner by modulo.
	 */
	private int loopMultiplier = 1000;

	public BannerView(Context context) {
		super(context);

		this.handler = new Handler();
		this.indicatorViews = new ArrayList<>();
		this.currentIndicator = 0;
		this.banners = new ArrayList<>();

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.me_feature_gallery_banner, this, true);

		gallery = (Gallery) mainLayout.findViewById(R.id.gallery1);
		indicatorLayout = (LinearLayout) mainLayout
				.findViewById(R.id.feature_gallery_indicator);

		// Nothing is ever added to ArrayAdapter's own list; getItem, getView and getCount all read
		// the banners field instead.
		adapter = new ArrayAdapter<BannerInfo>(context, 0) {

			@Override
			public BannerInfo getItem(int position) {
				return getBanner(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled item view when one is passed in and inflates a new one only
				// otherwise.
				if (convertView == null) {
					LayoutInflater layoutInflater2 = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater2.inflate(
							R.layout.me_feature_book_item_banner, null);
				}

				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				Glide.with(getContext()).load(getBanner(position).getImageUrl()).into(icon);
				return convertView;
			}

			// Wraps any position into the list, e.g. position 1501 with 3 banners gives index 1501
			// % 3 = 1; with no banners it returns null.
			public BannerInfo getBanner(int position) {
				return banners.size() == 0 ? null : banners.get(position
						% banners.size());
			}

			// the banners are repeated so the gallery can scroll on endlessly
			@Override
			public int getCount() {
				return banners.isEmpty() ? 0 : banners.size() * loopMultiplier;
			}

		};

		gallery.setAdapter(adapter);
		gallery.setSpacing(1);

		gallery.setSelection(2);

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v("Changed----->", position + "");
				// Maps the repeated position back to a real banner index, e.g. position 1501 with
				// 3 banners highlights dot 1.
				setSelectedIndicator(position % banners.size());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				adapter.getItem(position);

			}
		});
		gallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				// The parent container is disabled while a gesture is in progress, so it does not
				// take the swipe, and is enabled again on up or cancel.
				if (parentContainer != null)
					parentContainer.getContainer().setEnabled(false);
				if (action == MotionEvent.ACTION_CANCEL
						|| action == MotionEvent.ACTION_UP) {
					if (parentContainer != null)
						parentContainer.getContainer().setEnabled(true);
				}

				if (v.getId() == R.id.gallery1) {
					touching = true;
				}
				// Returning false leaves the event to the Gallery, so it still scrolls and flings.
				return false;
			}
		});
	}

	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
		// Replaces the click listener set in the constructor.
		gallery.setOnItemClickListener(itemClickListener);
	}

	public void setParentContainer(ParentContainer parentContainer) {
		this.parentContainer = parentContainer;
	}

	/**
	 * Unless a touch happened since the last tick, notifies slideListener and moves one item right
	 * with a simulated key press, or jumps to position 0 from the last position; it always reposts
	 * itself 5000 ms later, so it repeats until removed.
	 */
	private Runnable slideRunnable = new Runnable() {

		@Override
		public void run() {
			if (!touching) {
				Logger.log("bannerrun", "slide banner");

				if (slideListener != null)
					slideListener.onSlide();

				if (gallery.getSelectedItemPosition() == gallery.getCount() - 1) {
					gallery.setSelection(0);
				} else {
					gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				}
			}
			// Clearing the flag here means a touch holds back only one tick of auto-sliding.
			touching = false;
			handler.postDelayed(slideRunnable, 5000);
		}
	};

	public void setSlideListener(SlideListener slideListener) {
		this.slideListener = slideListener;
	}
	
	public void setAutoSlide(boolean autoSlide) {
		if (autoSlide) {
			startSliding();
		} else {
			handler.removeCallbacks(slideRunnable);
		}
	}

	/**
	 * Needs at least two banners. Setting touching makes the immediate first run skip its advance,
	 * so the first slide comes 5 seconds later; removing callbacks first leaves a single pending
	 * chain.
	 */
	private void startSliding() {
		if (handler != null && banners.size() > 1) {
			touching = true;
			handler.removeCallbacks(slideRunnable);
			handler.post(slideRunnable);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		Logger.log("bannerrun", "onAttachedToWindow");
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		Logger.log("bannerrun", "onDetachedFromWindow");
		// Stops the self-reposting runnable so it does not keep running after the view leaves the
		// window.
		handler.removeCallbacks(slideRunnable);
		super.onDetachedFromWindow();
	}

	public void setBanners(List<BannerInfo> banners) {

		// Keeps the caller's list by reference; later changes to it show through the adapter.
		this.banners = banners;
		startSliding();
		adapter.notifyDataSetChanged();
		// Starts in the middle so the user can scroll either way, e.g. 4 banners give 4000
		// positions and selection 2000, which is banner 0.
		gallery.setSelection(banners.size() * loopMultiplier / 2);
		// Dots are rebuilt only when their count differs from the banner count.
		if ((indicatorViews != null && indicatorViews.size() != banners.size())) {
			updateIndicators();
		}
	}

	private void updateIndicators() {

		// Resets dot state; no dot is selected until the next onItemSelected call.
		indicatorLayout.removeAllViews();
		indicatorViews.clear();
		currentIndicator = 0;

		int indicatorCount = banners.size();

		for (int i = 0; i < indicatorCount; i++) {
			ImageView imageView = new ImageView(getContext());

			imageView.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			int padding = (int) getResources().getDimension(
					R.dimen.indicator_promo_padding);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			imageView.setImageResource(R.drawable.banner_circle_indicator);
			imageView.setClickable(false);
			indicatorLayout.addView(imageView);
			indicatorViews.add(imageView);

		}

		// Raises the dot row above its siblings in drawing order, so the dots stay visible where
		// they overlap the gallery.
		indicatorLayout.bringToFront();

	}

	private void setSelectedIndicator(int index) {

		// Ignores indices that have no matching dot.
		if (indicatorViews == null
				|| (index >= indicatorViews.size() || indicatorViews.isEmpty()))
			return;

		indicatorViews.get(currentIndicator).setSelected(false);
		indicatorViews.get(index).setSelected(true);

		currentIndicator = index;
	}

	public interface SlideListener {
		void onSlide();
	}
}

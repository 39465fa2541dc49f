/*
 * Shows the sections of a lane as list rows, each with a thumbnail, a title and description, a
 * lock icon, a selected marker and a download progress bar. getView reuses a row's ViewHolder,
 * detaches the download listener left from the row's previous item, sets padding, then calls
 * bindRow. bindRow resets the recycled state and starts a Picasso load. When the image arrives,
 * ImageLoadCallback arranges the text around the image's real size. Download state changes come in
 * through a listener and are posted to the main looper by ProgressHandler before the progress bar
 * is updated.
 */
package com.ixvavel.gapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ixvavel.gapp.R;
import com.ixvavel.gapp.download.DownloadManager;
import com.ixvavel.gapp.download.LaneDownload;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Section;
import com.ixvavel.gapp.m.CommonUtils;
import com.ixvavel.gapp.m.ImageTagTransform;
import com.ixvavel.gapp.m.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter {
	private static final String TAG = Logger.makeLogTag(ItemListAdapter.class);

	/**
	 * The adapter holds the same list object as laneIndex.sections, not a copy.
	 */
	private ArrayList<Section> items;
	private LayoutInflater inflater;
	private Lane lane;
	private Context context;
	private int itemWidth;
	private int maxImageHeight;
	private int rightPadding;
	private Typeface regularTypeface;
	private Typeface lightTypeface;
	/**
	 * Holds the LaneDownload fetched by the most recent bindDownloadProgress call, and
	 * unbindDownloadListener removes listeners from it.
	 */
	private LaneDownload downloader;

	public ItemListAdapter(Context context, Lane lane, LaneIndex laneIndex) {
		super();
		this.context = context;
		this.lane = lane;

		// A null index or null sections gives an empty list, so getCount returns 0 instead of
		// throwing.
		if (laneIndex == null || laneIndex.sections == null) {
			this.items = new ArrayList<Section>();
		} else {
			this.items = laneIndex.sections;
		}

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemWidth = context.getResources().getDimensionPixelSize(
				R.dimen.item_width);
		maxImageHeight = context.getResources().getDimensionPixelSize(
				R.dimen.item_max_image_height);
		rightPadding = context.getResources().getDimensionPixelSize(
				R.dimen.item_right_padding);
		// Both fonts are loaded from assets once per adapter and shared by every row.
		regularTypeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/GuardianEgyp.ttf");
		lightTypeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/GuardianEgyp-Light.ttf");
	}

	public void setItems(ArrayList<Section> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow a section if the list changes
		// order.
		return position;
	}

	/**
	 * Inflates one row, stores weak references to its child views in the holder, sets the fonts,
	 * and tags the layout with the holder so getView can get it back on reuse.
	 */
	private View createRowView(final ViewGroup parent, final ViewHolder holder) {
		// create layout and fill up ui components
		View layout = inflater.inflate(R.layout.item_list_row,
				parent, false);
		holder.thumbnail = new WeakReference<ImageView>(
				(ImageView) layout.findViewById(R.id.thumbnail));
		holder.textContainer = new WeakReference<LinearLayout>(
				(LinearLayout) layout.findViewById(R.id.text_container));
		holder.titleView = new WeakReference<TextView>(
				(TextView) layout.findViewById(R.id.title));
		// The returned layout still holds its children strongly at this point, so get() returns
		// the view.
		holder.titleView.get().setTypeface(regularTypeface);
		holder.descriptionView = new WeakReference<TextView>(
				(TextView) layout.findViewById(R.id.description));
		holder.descriptionView.get().setTypeface(lightTypeface);
		holder.lockIcon = new WeakReference<ImageView>(
				(ImageView) layout.findViewById(R.id.lock_icon));
		holder.selectedIcon = new WeakReference<ImageView>(
				(ImageView) layout.findViewById(R.id.selected_icon));
		holder.progressBar = new WeakReference<ProgressBar>(
				(ProgressBar) layout.findViewById(R.id.progress_bar));

		layout.setTag(holder);
		return layout;
	}

	private void bindRow(final ViewHolder holder, int position) {

		final Section item = items.get(position);

		// set icon and description
		if (lane.getAccessLevel() > 0 || item.access.equals("public")) {
			holder.lockIcon.get().setVisibility(View.GONE);
		} else {
			holder.lockIcon.get().setVisibility(View.VISIBLE);
		}
		// Only the row at lane.selectedPosition shows the selected marker.
		if (lane.selectedPosition != position) {
			holder.selectedIcon.get().setVisibility(View.GONE);
		} else {
			holder.selectedIcon.get().setVisibility(View.VISIBLE);
		}

		bindDownloadProgress(holder, item);

		// A recycled row keeps the scale type, bitmap and height that onSuccess() set for its previous
		// item, so they are reset before loading.
		ImageView thumbnail = holder.thumbnail.get();
		thumbnail.setScaleType(ScaleType.FIT_START);
		thumbnail.setImageBitmap(null);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
		layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		thumbnail.setLayoutParams(layoutParams);

		LinearLayout textContainer = holder.textContainer.get();
		// Text is shown only for a title that is not blank and a section that is not image-only.
		// For example, a title of "  " trims to empty, so the container is hidden.
		if (item.title != null && item.title.trim().length() != 0 && (!item.isImageOnly())) {
			textContainer.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textContainer
					.getLayoutParams();
			// Passing 0 clears rules that onSuccess() or positionText() may have added when this view
			// showed another item.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.BELOW, 0);
			params.topMargin = 0;
			params.bottomMargin = 0;
			textContainer.setLayoutParams(params);

			TextView titleView = holder.titleView.get();
			titleView.setText(item.title);

			// Top padding starts at 10dp, and onSuccess() may reduce it to 5dp.
			titleView.setPadding(titleView.getPaddingLeft(),
					CommonUtils.dpToPx(10.0F), titleView.getPaddingRight(),
					titleView.getPaddingBottom());

			TextView descriptionView = holder.descriptionView.get();

			descriptionView.setText(item.description);
			descriptionView.setVisibility(View.VISIBLE);
		} else {
			textContainer.setVisibility(View.GONE);
		}

		String localPath = lane.localDir + "/" + item.image;
		// baseUrl is joined without a separator, so it must end with its own slash.
		String remotePath = lane.baseUrl + item.image;

		thumbnail
				.setBackgroundResource(R.drawable.bg_image_default);
		// set picture
		// asset
		if (new File(localPath).isFile()
				|| item.image == null
				|| item.image.trim().length() == 0
				)
				Picasso.with(context)
						.load("file://" + localPath)
						.transform(new ImageTagTransform(itemWidth))
						.into(thumbnail, new ImageLoadCallback(holder));
		else
			// remote
			Picasso.with(context)
					.load(remotePath)
					.transform(new ImageTagTransform(itemWidth))
					.into(thumbnail,
							new ImageLoadCallback(holder));
	}

	/**
	 * Looks up the lane's download by isbn. With none, the bar is hidden. Otherwise the bar is set
	 * from the section's current state and a listener is registered that forwards later state
	 * changes.
	 */
	private void bindDownloadProgress(final ViewHolder holder,
			final Section item) {
		// The downloader field is shared by all rows. When lane.isbn is null, the value from an
		// earlier bind stays.
		if (lane.isbn != null) {
			downloader = DownloadManager.getInstance().getLane(lane.isbn);
		}
		if (downloader == null) {
			holder.progressBar.get().setVisibility(View.GONE);
		} else {

			updateProgress(holder, downloader.getSectionState(item.fileName));

			// The holder keeps the listener so unbindDownloadListener can remove it when the row
			// is reused. Because the reference is weak, the holder alone does not keep the
			// listener alive.
			holder.listener = new WeakReference<LaneDownload.LaneStateListener>(
					new LaneDownload.LaneStateListener() {

						@Override
						public void onResumed() {
							Logger.error(TAG, "Read permission not allowed");
						}

						@Override
						public void onProgressChanged(float currentProgress) {
						}

						@Override
						public void onPaused() {
							Logger.error(TAG,
									"Reach limited memebership items exception");

						}

						@Override
						public void onStateChanged(int state) {
							// The handler is bound to the main looper, so updateProgress runs on
							// the main thread whatever thread calls onStateChanged. The state is
							// boxed into msg.obj here and unboxed in handleMessage.
							new ProgressHandler(holder, item).obtainMessage(
									ProgressHandler.WHAT_UPDATE_PROGRESS,
									state).sendToTarget();
						}
					});
			downloader.addSectionListener(holder.listener.get(), item.fileName);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The holder is null when no view is offered or the view carries no tag.
		ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag();
		// Detaching first stops a reused row from still getting updates for the section it showed
		// before.
		unbindDownloadListener(holder);
		if (convertView == null || holder == null) {
			holder = new ViewHolder();
			convertView = createRowView(parent, holder);
		}

		Section item = items.get(position);

		// A hero section with an image gets no padding. Otherwise only the last row loses its
		// right padding: with 5 items, position 4 gets zero and positions 0 to 3 get rightPadding.
		if (item.type != null
				&& item.type.equalsIgnoreCase("hero")
				&& item.image != null
				&& item.image.trim().length() > 0)
			convertView.setPadding(0, 0, 0, 0);
		else {
			if (position == items.size() - 1) {
				convertView.setPadding(0, 0, 0, 0);
			} else {
				convertView.setPadding(0, 0, rightPadding, 0);
			}
		}

		bindRow(holder, position);

		return convertView;
	}

	/**
	 * Returns early when no downloader was fetched or the weak listener is gone. Otherwise it
	 * removes the listener from every section and hides the bar.
	 */
	private void unbindDownloadListener(ViewHolder holder) {
		if (downloader == null) {
			return;
		}
		if (holder == null || holder.listener == null
				|| holder.listener.get() == null) {
			return;
		}

		downloader.removeFromAllSections(holder.listener.get());

		holder.progressBar.get().setVisibility(View.GONE);
	}

	class ProgressHandler extends Handler {
		private ViewHolder holder;
		@SuppressWarnings("unused")
		private Section item;

		/**
		 * This is the only message code the handler acts on. Any other code is passed to the
		 * default Handler handling.
		 */
		public static final int WHAT_UPDATE_PROGRESS = 1;

		public ProgressHandler(ViewHolder holder, Section item) {
			super(Looper.getMainLooper());
			this.holder = holder;
			this.item = item;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPDATE_PROGRESS:
				int state = (Integer) msg.obj;
				updateProgress(holder, state);
				break;
			default:
				super.handleMessage(msg);
			}
		}

	}

	private void updateProgress(ViewHolder holder, int state) {
		// Returns early because the weak references may have been cleared by the time a posted
		// message arrives.
		if (holder == null || holder.progressBar == null || holder.progressBar.get() == null)
			return;
		
		// Only STATE_DOWNLOADING shows the bar, and every other value hides it.
		if (state == LaneDownload.STATE_DOWNLOADING)
			holder.progressBar.get().setVisibility(View.VISIBLE);
		else
			holder.progressBar.get().setVisibility(View.GONE);
	}

	/**
	 * ViewHolder for each of row view
	 */
	public static class ViewHolder {
		public WeakReference<ImageView> thumbnail;
		public WeakReference<LinearLayout> textContainer;
		public WeakReference<TextView> titleView;
		public WeakReference<TextView> descriptionView;
		public WeakReference<ImageView> lockIcon;
		public WeakReference<ImageView> selectedIcon;
		public WeakReference<ProgressBar> progressBar;
		public WeakReference<LaneDownload.LaneStateListener> listener;
	}

	/**
	 * Runs after Picasso loads a thumbnail. It either puts the text below the image, or pins only
	 * the title to the bottom of the row and hides the description.
	 */
	public class ImageLoadCallback implements Callback {

		private ViewHolder holder;

		public ImageLoadCallback(ViewHolder holder) {
			this.holder = holder;
		}

		private boolean isTextTooTall(ImageView thumbnail, TextView titleView,
				TextView descriptionView) {

			// The result is true when the description is empty, or when the image height plus the
			// title's measured height plus one description line plus 10dp exceeds maxImageHeight.
			// Example: 200 + 40 + 20 + 20 (10dp at density 2) = 280, which is over a maximum of
			// 250, so it returns true.
			return descriptionView.getText().length() == 0
					|| thumbnail.getDrawable().getIntrinsicHeight()
							+ titleView.getMeasuredHeight()
							+ descriptionView.getLineHeight()
							+ CommonUtils.dpToPx(10.0F) > maxImageHeight;

		}

		@Override
		public void onSuccess() {

			LinearLayout textContainer = holder.textContainer.get();
			// Measures at the exact item width with unbounded height to get the text's natural
			// height before layout.
			textContainer.measure(
					View.MeasureSpec.makeMeasureSpec(itemWidth,
							View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int textHeight = textContainer.getMeasuredHeight();
			ImageView thumbnail = holder.thumbnail.get();
			TextView titleView = holder.titleView.get();
			TextView descriptionView = holder.descriptionView.get();

			int height = thumbnail.getDrawable().getIntrinsicHeight();
			int width = thumbnail.getDrawable().getIntrinsicWidth();
			if (isTextTooTall(thumbnail, titleView, descriptionView)
					|| textContainer.getVisibility() != View.VISIBLE) {
				// The image counts as wide when width divided by height is above 1.3. For example,
				// 400x300 gives 1.33 and is wide, while 390x300 gives exactly 1.3 and is not.
				boolean isWideImage = width * 1.0 / (height * 1.0) > 1.3;
				// Only a wide image shorter than maxImageHeight uses FIT_CENTER with the wide
				// background. Every other image uses CENTER_INSIDE with the default background.
				if (height < maxImageHeight && isWideImage) {
					thumbnail.setScaleType(ScaleType.FIT_CENTER);
					thumbnail
							.setBackgroundResource(R.drawable.bg_image_wide);
				} else {
					thumbnail.setScaleType(ScaleType.CENTER_INSIDE);

					thumbnail
							.setBackgroundResource(R.drawable.bg_image_default);
				}

				// In this layout the title padding is cut to 5dp, the description is hidden, and
				// the container is pinned to the parent bottom with a 10dp margin.
				titleView.setPadding(titleView.getPaddingLeft(),
						CommonUtils.dpToPx(5.0F), titleView.getPaddingRight(),
						titleView.getPaddingBottom());
				descriptionView.setVisibility(View.GONE);
				RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) textContainer
						.getLayoutParams();

				titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				titleParams.bottomMargin = CommonUtils.dpToPx(10.0F);

				textContainer.setLayoutParams(titleParams);

			} else {
				positionText(textContainer, height, textHeight);
			}
		}

		@Override
		public void onError() {
		}

		private void positionText(LinearLayout textContainer, int height,
				int textHeight) {
			RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) textContainer
					.getLayoutParams();
			// If the image, the text and 10dp all fit under maxImageHeight, the text starts just
			// below the image. Otherwise it is pinned to the bottom with a 5dp margin. Example:
			// 150 + 60 + 20 = 230, which is under 250, so topMargin becomes 150.
			if ((height + textHeight + CommonUtils.dpToPx(10.0F)) < maxImageHeight) {
				titleParams.topMargin = height;
			} else {
				titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				titleParams.bottomMargin = CommonUtils.dpToPx(5.0F);
			}
			textContainer.setLayoutParams(titleParams);
		}

	}
}

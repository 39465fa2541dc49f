/*
 * Row view for one ContentItem in a list. The constructor inflates its layout into this view,
 * caches the child widgets and builds one DisplayImageOptions that every cover load reuses.
 * setIssue stores the item, clears the cover and asks the shared ImageLoader for a cover URL, then
 * sets the badge and the three text views. onSizeChanged repeats the same cover request once the
 * view has a nonzero width, so the cover is asked for again after layout. The cover is taken from
 * the library info when the item reports having it, and from getCoverUrl2 otherwise.
 */
package melnevex.lib.v3.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import melnevex.lib.AppResources;
import melnevex.lib.v3.data.item.ContentItem;

public class IssueItemView extends LinearLayout {
	private String tag = " UsageItemView ";
	private TextView titleView;
	private TextView authorView;
	private TextView subtitleView;
	private ImageView coverView;
	private ImageView badgeView;
	/**
	 * Stays null until setIssue runs; onSizeChanged checks it so a layout pass before binding
	 * loads nothing.
	 */
	private ContentItem issue;
	private LinearLayout actionsLayout;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private ImageView lockView;

	public IssueItemView(Context context, ImageLoader loader) {
		super(context);
		((LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				AppResources.Layout2.issue_item_view, this, true);

		this.imageLoader = loader;
		this.titleView = (TextView) this
				.findViewById(AppResources.Id.title_text);
		this.authorView = (TextView) this
				.findViewById(AppResources.Id.author_text);
		this.subtitleView = (TextView) this
				.findViewById(AppResources.Id.subtitle_text);
		this.coverView = (ImageView) this.findViewById(AppResources.Id.cover_image);
		this.badgeView = (ImageView) this
				.findViewById(AppResources.Id.badge_image);
		this.actionsLayout = (LinearLayout) this
				.findViewById(AppResources.Id.actions_layout);
		this.coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// RGB_565 stores 2 bytes per pixel instead of 4, and power-of-2 subsampling decodes large
		// covers at 1/2, 1/4 and so on of their size. new Handler() binds to the Looper of the
		// thread running the constructor, so the view must be built on a thread that has one, such
		// as the UI thread.
		this.options = (new DisplayImageOptions.Builder())
				.showStubImage(AppResources.DrawableIds.cover_placeholder)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.displayer(new FadeInBitmapDisplayer(250)).cacheOnDisc(true)
				.handler(new Handler()).build();
		this.lockView = (ImageView) this
				.findViewById(AppResources.Id.lock_image);
	}

	public LinearLayout getActionsLayout() {
		return this.actionsLayout;
	}

	/**
	 * Repeats the lookup when the cached reference is null, so a missing lock view is searched for
	 * again on each call.
	 */
	public ImageView getLockView() {
		if (this.lockView == null) {
			this.lockView = (ImageView) this.findViewById(AppResources.Id.lock_image);
		}

		return this.lockView;
	}

	/**
	 * The issue must be non-null because it is dereferenced at once. The cover is cleared first so
	 * a reused view does not keep showing the previous item's cover while the new one loads.
	 */
	public void setIssue(ContentItem issue) {
		this.issue = issue;
		this.coverView.setImageBitmap(null);
		// When hasLibraryInfo is true but getLibraryInfo returns null, no load is requested and
		// the cover stays cleared.
		if (issue.hasLibraryInfo()) {
			if (issue.getLibraryInfo() != null) {
				this.imageLoader.displayImage(this.issue.getLibraryInfo()
						.getCoverImageUrl(), this.coverView, this.options);
			}
		} else {
			this.imageLoader.displayImage(this.issue.getCoverUrl2(),
					this.coverView, this.options);
		}

		// The badge shows only for items whose type equals VIEW_TYPE_FOOTER; every other type
		// hides it without reserving space.
		if (issue.getType() == ContentItem.VIEW_TYPE_FOOTER) {
			this.badgeView.setVisibility(VISIBLE);
		} else {
			this.badgeView.setVisibility(GONE);
		}

		this.subtitleView.setText(issue.getTitle());
		this.titleView.setText(issue.getStorageName());
		this.authorView.setText(issue.getDownloadPath());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// This branch mirrors the one in setIssue, so a change to how the cover URL is chosen has
		// to be made in both places.
		if (w > 0 && this.issue != null) {
			if (this.issue.hasLibraryInfo()) {
				if (this.issue.getLibraryInfo() != null) {
					this.imageLoader.displayImage(this.issue.getLibraryInfo()
							.getCoverImageUrl(), this.coverView, this.options);
				}
			} else {
				this.imageLoader.displayImage(this.issue.getCoverUrl2(),
						this.coverView, this.options);
			}
		}

	}

	public ContentItem getIssue() {
		return this.issue;
	}
}

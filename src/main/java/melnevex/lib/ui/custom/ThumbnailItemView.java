package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import melnevex.lib.AppResources;
import melnevex.lib.data.ui.ThumbnailInfo;

/**
 * One item of the thumbnail strip and grid: a pair of page thumbnails side by side (left_image and
 * right_image; the right one is empty for a single page). Each image sits in a frame with the id the
 * thumbnail grid knows a page by (leftThumbnail, rightThumbnail): the strip finds the image
 * (findChildAt), the grid the frame (getPageAt).
 */
public class ThumbnailItemView extends LinearLayout {
	private final ImageView leftImage;
	private final ImageView rightImage;
	private ThumbnailInfo leftThumbnail;
	private ThumbnailInfo rightThumbnail;

	public ThumbnailItemView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		leftImage = image(AppResources.Id.left_image, AppResources.Id.leftThumbnail);
		rightImage = image(AppResources.Id.right_image, AppResources.Id.rightThumbnail);
	}

	private ImageView image(int id, int pageId) {
		FrameLayout page = new FrameLayout(getContext());
		page.setId(pageId);
		ImageView v = new ImageView(getContext());
		v.setId(id);
		v.setAdjustViewBounds(true);
		v.setScaleType(ImageView.ScaleType.FIT_CENTER);
		page.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(page, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		return v;
	}

	public void setThumbnails(ThumbnailInfo left, ThumbnailInfo right) {
		leftThumbnail = left;
		rightThumbnail = right;
		show(leftImage, left);
		show(rightImage, right);
	}

	private void show(ImageView view, ThumbnailInfo info) {
		((View) view.getParent()).setVisibility(info == null ? View.INVISIBLE : View.VISIBLE);
		if (info == null) {
			view.setImageDrawable(null);
			view.setVisibility(View.INVISIBLE);
			return;
		}
		view.setVisibility(View.VISIBLE);
		if (info.exists()) {
			view.setImageBitmap(BitmapFactory.decodeFile(info.getFilePath()));
		} else {
			view.setImageResource(AppResources.DrawableIds.page_placeholder_logo);
		}
	}

	public ThumbnailInfo getLeftThumbnail() {
		return leftThumbnail;
	}

	public ThumbnailInfo getRightThumbnail() {
		return rightThumbnail;
	}

	/** The thumbnail image under a point in screen coordinates (the left one when neither holds it). */
	public View findChildAt(int rawX, int rawY) {
		Rect r = new Rect();
		if (rightImage.getVisibility() == View.VISIBLE && rightImage.getGlobalVisibleRect(r) && r.contains(rawX, rawY)) {
			return rightImage;
		}
		return leftImage;
	}

	/** The frame (leftThumbnail or rightThumbnail) of the thumbnail under a point, as the grid names it. */
	public View getPageAt(int rawX, int rawY) {
		return (View) findChildAt(rawX, rawY).getParent();
	}
}

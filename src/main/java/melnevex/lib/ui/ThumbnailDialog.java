/*
 * Shows page thumbnails in a full-screen dialog over a screenshot and reports the tapped page to a
 * ThumbnailSelectListener. The constructor builds the window, layout and close button once. show
 * sets brightness, background and grid contents, and registers this object as the grid's click
 * listener, which reports the choice and closes the dialog.
 */
package melnevex.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.ui.custom.ThumbnailGridView;
import melnevex.lib.ui.custom.ThumbnailItemView;
import melnevex.lib.ui.touch.ThumbnailSelectListener;
import melnevex.lib.ui.touch.ThumbnailClickListener;

public class ThumbnailDialog implements ThumbnailClickListener {
	private Dialog dialog;
	private Context context;
	private ThumbnailSelectListener callback;
	private ThumbnailGridView thumbnailGrid;
	private List<ThumbnailInfo> thumbnails;
	private int totalPages;
	private int selectedIndex;
	Drawable backgroundDrawable;
	private ImageView closeButton;

	public ThumbnailDialog(Context context, ThumbnailSelectListener callback,
			List<ThumbnailInfo> thumbnails) {
		this.thumbnails = thumbnails;
		this.callback = callback;
		this.context = context;
		dialog = new Dialog(this.context, AppResources.Styles.fullScreenDialog);
		dialog.getWindow().getAttributes().windowAnimations = AppResources.Styles.dialogAnimation;
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(AppResources.Layout2.dialogThumbnail);
		thumbnailGrid = (ThumbnailGridView) dialog
				.findViewById(AppResources.Id.thumbnailGrid);
		closeButton = (ImageView) dialog
				.findViewById(AppResources.Id.thumbnailClose);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	public void show(int selectedindex, int totalpages, Bitmap screenshot,
			int brightness) {
		// Starts at 0, the value of SCREEN_BRIGHTNESS_MODE_MANUAL, so a missing setting takes the
		// manual branch. The 0 to 255 brightness becomes a 0 to 1 window value; for example, 51
		// gives 0.2.
		int brightnessMode = 0;
		try {
			brightnessMode = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
			WindowManager.LayoutParams layoutpars = dialog.getWindow().getAttributes();
			layoutpars.screenBrightness = (float) brightness / (float) 255;
			dialog.getWindow().setAttributes(layoutpars);
		}
		backgroundDrawable = new BitmapDrawable(context.getResources(),
				screenshot);
		dialog.getWindow().setBackgroundDrawable(backgroundDrawable);

		this.selectedIndex = selectedindex;
		this.totalPages = totalpages;

		thumbnailGrid.setClickListener(this);
		thumbnailGrid.setThumbnails(thumbnails);
		// Applied after setThumbnails, so the selection refers to the new contents.
		thumbnailGrid.setSelection(selectedIndex);
	}

	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * Each grid row holds a left and a right thumbnail. The tapped side's source page index is
	 * reported, or 0 when that side is empty. Taps on any other view are ignored.
	 */
	@Override
	public void onThumbnailClick(View src, View holder) {
		int index = 0;
		if (src.getId() == AppResources.Id.leftThumbnail) {
			ThumbnailInfo leftHolder = ((ThumbnailItemView) holder)
					.getLeftThumbnail();
			if (leftHolder != null) {
				index = leftHolder.getSourcePageIndex();
			}
		} else if (src.getId() == AppResources.Id.rightThumbnail) {
			ThumbnailInfo rightHolder = ((ThumbnailItemView) holder)
					.getRightThumbnail();
			if (rightHolder != null) {

				index = rightHolder.getSourcePageIndex();
			}
		} else {
			return;
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra("position", index);

		// The grid's selected position is read before releaseAll. The callback gets both the page
		// index and that position, and then the dialog closes.
		callback.onThumbnailSelected(index, thumbnailGrid.getSelectedPosition());
		thumbnailGrid.releaseAll();
		dialog.dismiss();
	}

}

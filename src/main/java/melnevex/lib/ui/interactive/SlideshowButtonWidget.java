package melnevex.lib.ui.interactive;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.SlideshowButton;

/**
 * A page's slideshow shown in a dialog (popup styles other than 2): one image at a time, a tap shows
 * the next and the last one wraps to the first. The images are kept beside the page's file.
 */
public class SlideshowButtonWidget extends Dialog implements View.OnClickListener {
	private final List<String> images;
	private final File directory;
	private final ImageView imageView;
	private int index;

	public SlideshowButtonWidget(Context context, SlideshowButton button, PageInfo pageInfo) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		images = button.getImageFileNames();
		directory = new File(pageInfo.getFilePath()).getParentFile();
		imageView = new ImageView(context);
		imageView.setAdjustViewBounds(true);
		imageView.setBackgroundColor(button.getContentBackgroundColor());
		imageView.setOnClickListener(this);
		setContentView(imageView);
		setCanceledOnTouchOutside(true);
		showImage(0);
	}

	private void showImage(int i) {
		if (images == null || images.isEmpty()) {
			return;
		}
		index = i % images.size();
		File file = AppUtils2.getDownloadFile(directory, images.get(index));
		imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	}

	@Override
	public void onClick(View v) {
		showImage(index + 1);
	}
}

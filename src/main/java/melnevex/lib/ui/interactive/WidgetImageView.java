package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ImageWidget;

/**
 * One image of a scrolling image widget: placed at (left, top) in frame units times scale, sized
 * to the widget's frame, and loaded from the image file downloaded next to the page.
 */
public class WidgetImageView extends android.widget.ImageView {

	public WidgetImageView(Context context, PageInfo pageInfo, ImageWidget widget, float scale, float left, float top,
			int id, ImageLoadingListener listener, ColorMatrixColorFilter colorFilter) {
		super(context);
		setId(id);
		setScaleType(ScaleType.FIT_XY);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widget.getFrame().width() * scale),
				(int) (widget.getFrame().height() * scale));
		lp.leftMargin = (int) (left * scale);
		lp.topMargin = (int) (top * scale);
		setLayoutParams(lp);
		if (colorFilter != null) {
			setColorFilter(colorFilter);
		}
		File file = AppUtils2.getDownloadFile(new File(pageInfo.getFilePath()).getParentFile(),
				widget.getImageFileName(), pageInfo.getSourcePageIndex());
		ImageLoader.getInstance().displayImage(android.net.Uri.fromFile(file).toString(), this, listener);
	}
}

package melnevex.lib.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The magazine cover of the issue preview dialog (declared in its layout), shown or hidden with
 * the preview.
 */
public class ObMagazineImageView extends ImageView {

	public ObMagazineImageView(Context context) {
		super(context);
	}

	public ObMagazineImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObMagazineImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}

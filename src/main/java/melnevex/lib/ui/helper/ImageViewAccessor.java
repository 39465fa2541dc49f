package melnevex.lib.ui.helper;

import android.widget.ImageView;

/** Tween values of a ImageView (see ViewTweenAccessor). */
public class ImageViewAccessor extends ViewTweenAccessor<ImageView> {
}

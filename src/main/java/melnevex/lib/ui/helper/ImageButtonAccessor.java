package melnevex.lib.ui.helper;

import android.widget.ImageButton;

/** Tween values of a ImageButton (see ViewTweenAccessor). */
public class ImageButtonAccessor extends ViewTweenAccessor<ImageButton> {
}

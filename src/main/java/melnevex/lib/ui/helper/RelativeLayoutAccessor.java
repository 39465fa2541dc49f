package melnevex.lib.ui.helper;

import android.widget.RelativeLayout;

/** Tween values of a RelativeLayout (see ViewTweenAccessor). */
public class RelativeLayoutAccessor extends ViewTweenAccessor<RelativeLayout> {
}

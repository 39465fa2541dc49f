package melnevex.lib.data.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * A page widget's icon over a PDF page: a page-sized layer that holds the icon at the margins its
 * layout params give. An active widget's icon pulses; an inactive one stays still.
 */
public class BlingView extends FrameLayout {

    public BlingView(View icon, boolean active) {
        super(icon.getContext());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(icon);
        if (active) {
            AlphaAnimation pulse = new AlphaAnimation(1f, 0.4f);
            pulse.setDuration(700);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            icon.startAnimation(pulse);
        }
    }
}

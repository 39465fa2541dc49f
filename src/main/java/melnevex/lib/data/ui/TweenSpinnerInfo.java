package melnevex.lib.data.ui;

import android.view.View;

/**
 * One button of the reader's share fan: the view, its angle and distance on the circle around the
 * centre button, and where it sits open and closed.
 */
public class TweenSpinnerInfo {

    private final View view;
    private final float angle;
    private final float radius;
    private final float[] openPosition;
    private final float[] closePosition;

    public TweenSpinnerInfo(View view, float angle, float radius, float[] openPosition, float[] closePosition) {
        this.view = view;
        this.angle = angle;
        this.radius = radius;
        this.openPosition = openPosition;
        this.closePosition = closePosition;
    }

    public View getView() {
        return view;
    }

    public float[] getOpenPosition() {
        return openPosition;
    }
}

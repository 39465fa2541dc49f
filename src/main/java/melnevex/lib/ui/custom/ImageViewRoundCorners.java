/*
 * Draws the image clipped to a rectangle with rounded corners. The clip path is rebuilt on every
 * draw from the view's current size, so it follows any resize.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to rounded corners.
 */
public class ImageViewRoundCorners extends ImageView {

    private static final float RADIUS_DP = 8f;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public ImageViewRoundCorners(Context context) {
        super(context);
    }

    public ImageViewRoundCorners(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is in dp: at density 2 it is 16 pixels.
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        // The path is reused across draws; without the reset, each draw would add one more
        // rectangle to it.
        clipPath.reset();
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}

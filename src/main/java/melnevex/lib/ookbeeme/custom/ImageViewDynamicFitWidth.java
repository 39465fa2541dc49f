package melnevex.lib.ookbeeme.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that measures itself to fit its drawable into the available space
 * while keeping the drawable's aspect ratio.
 */
public class ImageViewDynamicFitWidth extends ImageView {

    /**
     * <p>Class constructor taking only a {@link Context} param.</p>
     *
     * @param context   A valid Context object.
     */
    public ImageViewDynamicFitWidth(Context context) {
        this(context, null);

    }

    /**
     * <p>Class constructor taking a {@link Context} and {@link AttributeSet}
     * params.</p>
     *
     * @param context   A valid Context object.
     * @param attrs     An AttributeSet object.
     */
    public ImageViewDynamicFitWidth(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * <p>Class constructor taking a {@link Context}, {@link AttributeSet}, and a
     * style resource.</p>
     *
     * @param context   A valid Context object.
     * @param attrs     An AttributeSet object.
     * @param defStyle  A style resource.
     */
    public ImageViewDynamicFitWidth(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            final Drawable d = getDrawable();

            // Without a drawable the view takes no space.
            if (d == null) {
                setMeasuredDimension(0, 0);
            } else {
                // For an 800x600 image (ratio 1.33) in a 400x600 spec (ratio 0.67), the width
                // branch gives 400x300.
                final float imageSideRatio = (float)d.getIntrinsicWidth() / (float)d.getIntrinsicHeight();
                final float viewSideRatio = (float)View.MeasureSpec.getSize(widthMeasureSpec) / (float)View.MeasureSpec.getSize(heightMeasureSpec);
                // Spec sizes are used whatever the spec mode, except that an unspecified height
                // always takes the width branch, and the result fills one side exactly.
                if (imageSideRatio >= viewSideRatio
                        || View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                    // Image is wider than the display (ratio)
                    final int width = View.MeasureSpec.getSize(widthMeasureSpec);
                    final int height = (int)(width / imageSideRatio);
                    setMeasuredDimension(width, height);
                } else {
                    // Image is taller than the display (ratio)
                    final int height = View.MeasureSpec.getSize(heightMeasureSpec);
                    final int width = (int)(height * imageSideRatio);
                    setMeasuredDimension(width, height);
                }
            }
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

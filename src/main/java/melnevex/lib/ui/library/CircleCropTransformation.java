/*
 * Glide transformation that ignores the requested output size and gives a circular bitmap whose
 * diameter is the source's shorter side. cropCircle copies the centred square out of the source,
 * then paints a circle of that square onto a bitmap taken from the pool, using the square as a
 * shader.
 */
package melnevex.lib.ui.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops a bitmap to a circle taken from the centered square of the source.
 */
public class CircleCropTransformation extends BitmapTransformation {


    public CircleCropTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        return cropCircle(pool, toTransform);

    }

    /** Crops circular bitmap */

    private static Bitmap cropCircle(BitmapPool pool, Bitmap source) {

        if (source == null) return null;

        // For a 200x120 source, size is 120, x is 40 and y is 0, so 40 columns are dropped from
        // each side.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The shader bitmap is the same size as the result, so it maps one-to-one onto the canvas,
        // and CLAMP only affects pixels outside the square.
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        // The centre at (r, r) with radius r makes the circle touch all four edges of the square.
        float cornerRadius = (float)size / 2f;
        canvas.drawCircle(cornerRadius, cornerRadius, cornerRadius, paint);

        return result;
    }

    @Override
    public String getId() {
        // The class name is enough for the id because the transformation has no settings that
        // change its output.
        return getClass().getName();
    }
}

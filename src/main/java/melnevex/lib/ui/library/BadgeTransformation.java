/*
 * Frames a bitmap loaded through Glide with a 2-pixel black border and can paint one image in the
 * top-right corner and another in the bottom-right. transform gets a canvas-sized bitmap 4 pixels
 * wider and taller than the source, and composeBitmap fills it black, draws the source inset by 2
 * and then calls the badge drawers. transform saves the pool in a field that both badge drawers
 * read, so they only work after transform has run. getId puts both flags into the id, so each mix
 * of badges gets its own cache entry in Glide.
 */
package melnevex.lib.ui.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import melnevex.lib.AppResources;

public class BadgeTransformation extends BitmapTransformation {

    private static final String TRANSFORMATION_ID = "LIBRARY_ITEMVIEW_BITMAP_TRANSFORMATION_ID";

    private boolean showTopBadge;
    private boolean showBottomBadge;

    private BitmapPool bitmapPool;
    private Context context;

    public BadgeTransformation(Context context, boolean showTopBadge, boolean showBottomBadge) {
        super(context);
        this.context = context;
        this.showTopBadge = showTopBadge;
        this.showBottomBadge = showBottomBadge;

    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Kept in a field because drawTopBadge and drawBottomBadge take their badge bitmaps from
        // this pool.
        this.bitmapPool = pool;

        // Adds 2 pixels on each side for the border, so a 100x60 source gives a 104x64 result. If
        // the pool has no bitmap of that size, a new one is created.
        Bitmap result = pool.get(toTransform.getWidth() + 4, toTransform.getHeight() + 4, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(toTransform.getWidth() + 4, toTransform.getHeight() + 4, Bitmap.Config.ARGB_8888);
        }

        composeBitmap(result, toTransform, 2, Color.BLACK);

        return result;
    }

    @Override
    public String getId() {
        // For example, with only the top badge the id ends in ".top=true.bottom=false".
        return TRANSFORMATION_ID + ".top=" + showTopBadge + ".bottom=" + showBottomBadge;
    }

    private Bitmap composeBitmap(Bitmap dstBitmap, Bitmap sourceBitmap, int borderWidth, int borderColor) {
        Canvas canvas = new Canvas(dstBitmap);

        // Fills the whole bitmap with the border colour first; drawing the source at (2,2) then
        // leaves only a 2-pixel frame visible.
        canvas.drawColor(borderColor);
        canvas.drawBitmap(sourceBitmap, borderWidth, borderWidth, null);

        if (showTopBadge) {
            drawTopBadge(canvas, dstBitmap);
        }

        // The bottom badge is drawn after the top one, so it covers the top badge wherever the two
        // overlap on small images.
        if (showBottomBadge) {
            drawBottomBadge(canvas, dstBitmap);
        }

        return dstBitmap;
    }

    private void drawBottomBadge(Canvas canvas, Bitmap dstBitmap) {

        // Draws the badge in the bottom-right corner

        Drawable drawable = context.getResources().getDrawable(AppResources.DrawableIds.bottomBadge);

        // The dimension is cut down to whole pixels, and the badge is drawn as a square of that
        // side.
        int size = (int) context.getResources().getDimension(AppResources.DimenIds.bottomBadgeSize);

        int right = dstBitmap.getWidth();
        int left = dstBitmap.getWidth() - size;
        int top = dstBitmap.getHeight() - size;
        int bottom = dstBitmap.getHeight();

        RectF badgeRect = new RectF(left, top, right, bottom);

        if(drawable != null) {
            drawable.setBounds(0, 0, size, size);
            Bitmap bitmap = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }

            Canvas drawableCanvas = new Canvas(bitmap);
            drawable.draw(drawableCanvas);

            // The offsets move the badge 2 pixels right and 2 up. With width 104 and size 24, left
            // is 80 and the badge spans 82 to 106, so its last 2 columns fall outside the canvas
            // and are clipped.
            canvas.drawBitmap(bitmap, badgeRect.left + 2, badgeRect.top - 2, null);
        }

    }

    private void drawTopBadge(Canvas canvas, Bitmap dstBitmap) {
        // Draws the badge in the top-right corner
        Drawable drawable = context.getResources().getDrawable(AppResources.DrawableIds.topBadge);

        int size = (int) context.getResources().getDimension(AppResources.DimenIds.topBadgeSize);

        int right = dstBitmap.getWidth();
        int left = dstBitmap.getWidth() - size;

        RectF badgeRect = new RectF(left, 0, right, size);

        if(drawable != null) {
            drawable.setBounds(0, 0, size, size);
            Bitmap bitmap = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }

            Canvas drawableCanvas = new Canvas(bitmap);
            drawable.draw(drawableCanvas);

            // Here top is 0, so the badge starts at y = -2 and its top 2 rows are clipped, along
            // with the 2 right columns as in the bottom badge.
            canvas.drawBitmap(bitmap, badgeRect.left + 2, badgeRect.top - 2, null);
        }
    }

}

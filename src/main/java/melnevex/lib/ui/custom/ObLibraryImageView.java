/*
 * Draws a bitmap scaled to fit inside the view's padded area, with a border around it, a badge
 * either in the bottom-right corner or as a strip on the left edge, and an optional indicator at
 * the top right. setImageBitmap keeps the source and builds from it a scaled copy, the image
 * rectangle and the overlay bitmap, and onDraw draws only these cached results. Because scaling
 * depends on getWidth, onSizeChanged applies the bitmap again the first time the view gets a
 * width. The corner and overlay drawables are static, so all instances share one loaded copy of
 * each.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import melnevex.lib.AppResources;

public class ObLibraryImageView extends ImageView {

    /**
     * Loaded on first use and shared by every instance.
     */
    private static Drawable cornerIcon, overlayIcon;
    protected Bitmap scaledBitmap;
    protected int bitmapPadding;
    private boolean showCorner = false;
    private Bitmap sourceBitmap, overlayBitmap;
    private float bitmapX, bitmapY, rectLeft, rectTop, rectRight, rectBottom;
    private boolean centerVertically = false;
    private RectF overlayRect;
    private Canvas overlayCanvas;
    private boolean sizeApplied;
    private boolean showIndicator = false;
    private Paint borderPaint = new Paint();
    private boolean selected = false;
    private boolean isNarrow;
    protected RectF imageRect = new RectF();

    public ObLibraryImageView(Context context) {
        super(context);
        // Every constructor turns on vertical centering.
        centerImage();
    }

    public ObLibraryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerImage();
    }

    public ObLibraryImageView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        centerImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (imageRect != null) {
            // The border is drawn 2 px outside the image rectangle on every side.
            canvas.drawRect(imageRect.left - 2, imageRect.top - 2, imageRect.right + 2, imageRect.bottom + 2, borderPaint);
        }
        try {
            if (sourceBitmap != null) {
                // Nothing is drawn for a recycled bitmap
                if (!sourceBitmap.isRecycled()) {
                    // A recycled source is skipped, since drawing from it would fail; the scaled
                    // copy is drawn at the offsets updateScaledBitmap computed.
                    canvas.drawRect(imageRect.left - 2, imageRect.top - 2, imageRect.right + 2, imageRect.bottom + 2, borderPaint);
                    canvas.drawBitmap(scaledBitmap, bitmapX, bitmapY, null);
                    canvas.save();
                    drawCorner(canvas, imageRect);

                    if (showIndicator) {
                        drawIndicator(canvas, imageRect);
                    }
                    canvas.restore();
                }
            } else {
                // With no source bitmap, drawing falls back to ImageView, which setImageBitmap has
                // left with no bitmap.
                super.onDraw(canvas);
            }
        } catch (OutOfMemoryError e) {

        } catch (Exception e) {
            Crashlytics.log("");
        }
    }

    public void setSelectedState(boolean selected) {
        this.selected = selected;
    }

    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    private void drawIndicator(Canvas canvas, RectF rect) {
        // A new buffer is created on every draw. The icon sits at the top right, 2 px beyond the
        // image's top and right edges.
        Drawable indicator = getResources().getDrawable(AppResources.DrawableIds.indicator_icon);
        indicator.setBounds(0, 0, indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight());
        Bitmap buffer = Bitmap.createBitmap(indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(buffer);
        indicator.draw(c);

        canvas.drawBitmap(buffer, rect.right - indicator.getIntrinsicWidth() + 2, rect.top - 2, null);
    }

    private void drawCorner(Canvas canvas, RectF rect) {
        if (showCorner) {
            RectF bounds = new RectF(rect);

            if (cornerIcon == null)
                cornerIcon = getResources().getDrawable(AppResources.DrawableIds.corner_icon);
            int w, h;
            if (isNarrow) {
                // Views narrower than 200 px get the badge at half size.
                w = cornerIcon.getIntrinsicWidth() / 2;
                h = cornerIcon.getIntrinsicHeight() / 2;
            } else {
                w = cornerIcon.getIntrinsicWidth();
                h = cornerIcon.getIntrinsicHeight();
            }
            // Only left and top move, so the badge keeps the image's bottom-right corner and
            // measures w by h.
            bounds.left = rect.right - w;
            bounds.top = rect.bottom - h;
            bounds.right = rect.right;
            cornerIcon.setBounds(0, 0, (int) bounds.width(), (int) bounds.height());

            Bitmap buffer = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(buffer);
            cornerIcon.draw(c);

            canvas.drawBitmap(buffer, bounds.left, bounds.top, null);
        } else
            canvas.drawBitmap(overlayBitmap, overlayRect.left, overlayRect.top, null);
    }

    public void setShowCorner(boolean showCorner) {
        this.showCorner = showCorner;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // ImageView gets null so it draws nothing itself; onDraw draws the scaled copy.
        super.setImageBitmap(null);
        sourceBitmap = bm;

        if (bm != null) {
            try {
                // Do not calculate if already recycled.
                if (!bm.isRecycled())
                    updateScaledBitmap();
            }
            catch (Exception e) {
            }
        }
        // postInvalidate schedules a redraw and can be called from any thread.
        this.postInvalidate();
    }

    private void updateScaledBitmap() {
        // Recycling the old scaled copy first frees its memory before the new one is made.
        if (scaledBitmap != null && !scaledBitmap.isRecycled())
            scaledBitmap.recycle();

        if (getWidth() < 200)
            isNarrow = true;
        else
            isNarrow = false;


        int bmpWidth = sourceBitmap.getWidth();
        int bmpHeight = sourceBitmap.getHeight();


        if (isNarrow) {
            // The margin is the left and right padding plus 5 px when narrow or 10 px otherwise,
            // and it is applied on all four sides.
            bitmapPadding = getPaddingLeft() + 5 + getPaddingRight();
        } else
            bitmapPadding = getPaddingRight() + 10 + getPaddingLeft();


        Rect target = new Rect(bitmapPadding, bitmapPadding, getWidth() - bitmapPadding, getHeight() - bitmapPadding);

        // Example: a 300 x 400 view with no padding gets margin 10 and a 280 x 380 target; a 600 x
        // 800 source scales to 280 x 373.
        int[] dims = computeFitSize(bmpWidth, bmpHeight, target.width(), target.height());

        float scaleX = (float) dims[0] / bmpWidth;
        float scaleY = (float) dims[1] / bmpHeight;

        Matrix m = new Matrix();
        m.postScale(scaleX, scaleY);

        Bitmap result = Bitmap.createBitmap(sourceBitmap, 0, 0, bmpWidth, bmpHeight, m, true);

        scaledBitmap = result;

        // Continuing the example: bitmapX = (280 - 280) / 2 + 10 = 10, and centered bitmapY = (380
        // - 373) / 2 + 10 = 13.5. Without centering, the image sits on the bottom margin.
        bitmapX = (target.width() - scaledBitmap.getWidth()) / 2f + bitmapPadding;
        if (centerVertically) {
            bitmapY = (target.height() - scaledBitmap.getHeight()) / 2f + bitmapPadding;
        } else {
            bitmapY = (target.height() - scaledBitmap.getHeight()) + bitmapPadding;
        }

        // The right edge mirrors the left offset, which holds because the image is centered
        // horizontally: 300 - 10 = 290.
        rectRight = getWidth() - bitmapX;
        rectTop = bitmapY;
        rectLeft = bitmapX;

        if (centerVertically) {
            rectBottom = getHeight() - bitmapY;
        } else {
            rectBottom = getHeight() - bitmapPadding;
        }
        imageRect = new RectF(rectLeft, rectTop, rectRight, rectBottom);

        updateOverlay();


    }

    private void updateOverlay() {
        // The strip is as tall as the image rectangle and as wide as the overlay icon, halved when
        // narrow, and starts at the rectangle's left edge.
        overlayRect = new RectF(imageRect);

        if (overlayIcon == null) {
            overlayIcon = getResources().getDrawable(AppResources.DrawableIds.overlay_icon);
        }


        if (isNarrow) {
            overlayRect.right = overlayRect.left + overlayIcon.getIntrinsicWidth() / 2;
        } else {
            overlayRect.right = overlayRect.left + overlayIcon.getIntrinsicWidth();
        }

        overlayIcon.setBounds(0, 0, (int) overlayRect.width(), (int) overlayRect.height());


        // The previous strip is recycled before a new one replaces it.
        if (overlayBitmap != null && !overlayBitmap.isRecycled())
            overlayBitmap.recycle();

        overlayBitmap = Bitmap.createBitmap((int) overlayRect.width(), (int) overlayRect.height(), Bitmap.Config.ARGB_8888);

        overlayCanvas = new Canvas(overlayBitmap);

        overlayIcon.draw(overlayCanvas);
    }

    public void centerImage() {
        this.centerVertically = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Scaling needs the real width, which is 0 before layout, so the stored bitmap is applied
        // again once the view first has a width.
        if (!sizeApplied && w > 0) {
            this.setImageBitmap(sourceBitmap);
            sizeApplied = true;
        }
    }


    private int[] computeFitSize(int origWidth, int origHeight, int targetWidth, int targetHeight) {

        int[] values = new int[2];

        // Cross-multiplying compares aspect ratios without floats. If the source is relatively
        // wider, width sets the fit; otherwise height does. Example: 600 * 380 = 228000 beats 800
        // * 280 = 224000, so the width is 280 and the height 280 * 800 / 600 = 373 after integer
        // division.
        if (origWidth * targetHeight > origHeight * targetWidth) {
            values[0] = targetWidth;
            values[1] = (values[0] * origHeight) / origWidth;
        } else {
            values[1] = targetHeight;
            values[0] = (values[1] * origWidth) / origHeight;
        }
        return values;
    }


}

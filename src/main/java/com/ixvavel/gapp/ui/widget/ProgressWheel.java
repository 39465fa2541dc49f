/*
 * Draws a full rim circle, then an arc of progress degrees starting at the top and going
 * clockwise, then a centred text label. Setters store the value and request a redraw, and
 * setCircleRadius requests a new layout because the measured size depends on the radius. Radius
 * and bar width are raw pixels, while the label size is 14 sp scaled to pixels.
 */
package com.ixvavel.gapp.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: a rim, a bar over 0..360 degrees of it, and a label in the middle.
 */
public class ProgressWheel extends View {

    private int progress;
    private String label = "";
    /**
     * In pixels, not dp: 40 and 8 give a preferred size of 96.
     */
    private int circleRadius = 40;
    private int barWidth = 8;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0xFFDDDDDD);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(0xFF2E7D32);
        textPaint.setColor(0xFF222222);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** Degrees of the bar, 0..360. */
    public void setProgress(int progress) {
        // Not clamped here, so the caller keeps it within 0..360.
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        invalidate();
    }

    public String getLabel() {
        return label;
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    public void setCircleRadius(int radius) {
        this.circleRadius = radius;
        // A new layout is needed because onMeasure derives the size from the radius.
        requestLayout();
    }

    public void setBarWidth(int width) {
        this.barWidth = width;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Leaves room for the circle plus one bar width on each side, and resolveSize may shrink
        // this to what the parent allows.
        int size = 2 * (circleRadius + barWidth);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // If the view ended up smaller, the radius shrinks so the stroke still fits: a
        // 60-pixel-wide view with bar 8 gets r = min(40, 30 - 8) = 22.
        float r = Math.min(circleRadius, Math.min(cx, cy) - barWidth);
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        rimPaint.setStrokeWidth(barWidth);
        barPaint.setStrokeWidth(barWidth);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // -90 starts at twelve o'clock and positive sweeps go clockwise, so 90 fills the top-right
        // quarter.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
        // Moving the baseline by half of ascent plus descent centres the glyphs vertically on cy.
        canvas.drawText(label, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}

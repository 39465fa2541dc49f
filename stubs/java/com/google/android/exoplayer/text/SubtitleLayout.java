package com.google.android.exoplayer.text;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// A view that draws the current captions, one line each, centred near the bottom, in the caption
// style and at a text size that is a fraction of the view's height.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class SubtitleLayout extends View {

    private final List<Cue> cues = new ArrayList<Cue>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
    private float fractionalTextSize = 0.0533f;

    public SubtitleLayout(Context context) {
        this(context, null);
    }

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCues(List<Cue> newCues) {
        cues.clear();
        if (newCues != null) {
            cues.addAll(newCues);
        }
        invalidate();
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
        invalidate();
    }

    public void setFractionalTextSize(float fractionalTextSize) {
        this.fractionalTextSize = fractionalTextSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cues.isEmpty() || getHeight() == 0) {
            return;
        }
        textPaint.setTextSize(fractionalTextSize * getHeight());
        // Only foreground, background and typeface are used, and each cue stays on one unwrapped
        // line; ExoPlayer's layout also paints the window colour and edge, wraps long text and
        // honours the cue's position.
        textPaint.setColor(style.foregroundColor);
        textPaint.setTypeface(style.typeface);
        backgroundPaint.setColor(style.backgroundColor);
        float lineHeight = textPaint.getFontSpacing();
        float baseline = getHeight() - getPaddingBottom() - lineHeight * (cues.size() - 1) - textPaint.descent();
        float centre = getWidth() / 2f;
        for (Cue cue : cues) {
            if (cue.text == null) {
                continue;
            }
            String line = cue.text.toString();
            float halfWidth = textPaint.measureText(line) / 2;
            canvas.drawRect(centre - halfWidth, baseline + textPaint.ascent(), centre + halfWidth,
                    baseline + textPaint.descent(), backgroundPaint);
            canvas.drawText(line, centre, baseline, textPaint);
            baseline += lineHeight;
        }
    }
}

/*
 * Layout that, when stacked, draws two copies of a content-sized frame rotated 4 degrees each way
 * behind its normal drawing. The frame's size comes from whoever calls the listener from
 * getPositionListener with a content rectangle; the listener centres a rectangle of that size in
 * the view and redraws. setStacked does not redraw, so the flag shows from the next draw.
 */
package melnevex.lib.ookbeeme.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melnevex.buffet.R;

public class GroupControl extends LinearLayout {

    private int offsetX, offsetY;
    private Rect frame = new Rect(), bounds = new Rect(), contentRect = new Rect();
    private boolean stacked;

    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();

    private PositionListener positionListener = new PositionListener() {

        @Override
        public void onPositionChanged(Rect displayBounds, Rect contentRect) {
            GroupControl.this.contentRect = new Rect(contentRect);

            // Centres the content: a 300x400 view with 200x300 content gives offsets 50 and 50 and
            // frame (50, 50, 250, 350).
            offsetX = (getWidth() - contentRect.width()) / 2;
            offsetY = (getHeight() - contentRect.height()) / 2;

            frame = new Rect(
                    offsetX, offsetY,
                    contentRect.width() + offsetX, contentRect.height() + offsetY
            );
            GroupControl.this.invalidate();
        }
    };

    public GroupControl(Context context) {
        super(context);

        initPaints();
    }

    public GroupControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    public GroupControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    public PositionListener getPositionListener() {
        return positionListener;
    }

    private void initPaints() {
        // Setting a background lets this layout run onDraw, which the stacked frames depend on.
        setBackgroundColor(Color.TRANSPARENT);

        fillPaint.setColor(getResources().getColor(R.color.BlackgrayTranparentColor));
        fillPaint.setStrokeWidth(2.0f);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);

        strokePaint.setColor(Color.GRAY);
        strokePaint.setStrokeWidth(2.0f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds = new Rect(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stacked) {
            canvas.save();
            // Each copy is rotated about the frame's centre and drawn filled and then outlined,
            // inside save/restore so the rotation does not carry over to the next copy.
            canvas.rotate(4, frame.centerX(), frame.centerY());
            canvas.drawRect(frame, fillPaint);
            canvas.drawRect(frame, strokePaint);
            canvas.restore();

            canvas.save();
            canvas.rotate(-4, frame.centerX(), frame.centerY());
            canvas.drawRect(frame, fillPaint);
            canvas.drawRect(frame, strokePaint);
            canvas.restore();

            // This shift is not undone before super.onDraw, so the layout's own drawing moves down
            // by the vertical offset.
            canvas.translate(0, offsetY);
        }

        super.onDraw(canvas);
    }

    public interface PositionListener {
        public void onPositionChanged(Rect displayBounds, Rect contentRect);
    }
}

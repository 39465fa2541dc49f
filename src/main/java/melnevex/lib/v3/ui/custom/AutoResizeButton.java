package melnevex.lib.v3.ui.custom;

import android.content.Context;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shrinks its text in 2 pixel steps, down to minTextSize, until it fits the button. Text that
 * still does not fit is cut off with an ellipsis.
 */
public class AutoResizeButton extends Button {
	
	// Default minimum text size for this button
	public static final float DEFAULT_MIN_TEXT_SIZE = 20;

	// Interface for resize notifications
	public interface ButtonResizeListener {
		public void onResize(TextView textView, float oldSize, float newSize);
	}

	private static final String ELLIPSIS = "...";

	private ButtonResizeListener listener;

	// Elements for auto resizing the text
	private boolean pendingResize = false;
	/**
	 * 0 means no limit beyond originalTextSize.
	 */
	private float maxTextSize = 0;
	/**
	 * In pixels, like every size it is compared with here.
	 */
	private float minTextSize = DEFAULT_MIN_TEXT_SIZE;
	private float lineSpacingMultiplier = 1.0f;
	private float lineSpacingExtra = 0.0f;
	private boolean addEllipsis = true;
	private float originalTextSize;

	public AutoResizeButton(Context context) {
		this(context, null);
	}

	public AutoResizeButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Records the size set by XML or style, in pixels, as the size each refit starts from.
	 */
	public AutoResizeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set the original size
		originalTextSize = getTextSize();
	}

	/**
	 * New text starts again from the original size. The refit itself happens in the next onLayout.
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		// Flag for resize event
		pendingResize = true;
		// Let resets the text size when text changes
		resetTextSize();
	}

	/**
	 * Only sets the flag. The refit waits for onLayout.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if ((w != oldw) || (h != oldh)) {
			// Flag for resize event
			pendingResize = true;
		}
	}

	/**
	 * Register a listener notified when the text is resized
	 * 
	 * @param listener
	 */
	public void setOnResizeListener(ButtonResizeListener listener) {
		this.listener = listener;
	}

	/**
	 * Both overloads record the new size as the starting size for later refits.
	 */
	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		originalTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		originalTextSize = getTextSize();
	}

	/**
	 * Kept so the measuring layouts use the same spacing as the view.
	 */
	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		lineSpacingMultiplier = mult;
		lineSpacingExtra = add;
	}

	/**
	 * Set the upper text size limit
	 * 
	 * @param maxTextSize
	 */
	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		requestLayout();
		invalidate();
	}

	/**
	 * Return upper text size limit
	 * 
	 * @return
	 */
	public float getMaxTextSize() {
		return maxTextSize;
	}

	/**
	 * Set the lower text size limit and invalidate the view
	 * 
	 * @param minTextSize
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
		invalidate();
	}

	/**
	 * Return lower text size limit
	 * 
	 * @return
	 */
	public float getMinTextSize() {
		return minTextSize;
	}

	/**
	 * Set flag to add ellipsis to text that overflows at the smallest text size
	 * 
	 * @param addEllipsis
	 */
	public void setAddEllipsis(boolean addEllipsis) {
		this.addEllipsis = addEllipsis;
	}

	/**
	 * Return flag to add ellipsis to text that overflows at the smallest text
	 * size
	 * 
	 * @return
	 */
	public boolean isAddEllipsis() {
		return addEllipsis;
	}

	/**
	 * Reset the text to the original size
	 */
	public void resetTextSize() {
		if (originalTextSize > 0) {
			// Calls super so originalTextSize stays unchanged.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
		}
	}

	/**
	 * Resize the text size with specified width and height
	 * 
	 * @param width
	 * @param height
	 */
	public void refitText(int width, int height) {
		// Do nothing if there is no text or if size is not positive
		if (this.getText() == null || this.getText().length() == 0 || height <= 0 || width <= 0
				|| originalTextSize == 0) {
			return;
		}

		// Get the text view's paint object
		TextPaint textPaint = this.getPaint();

		// Store the current text size
		float oldTextSize = textPaint.getTextSize();

		// If there is a max text size set, use the lesser of that and the
		// default text size
		float targetTextSize = maxTextSize > 0 ? Math.min(originalTextSize, maxTextSize) : originalTextSize;

		// Get the required text height
		int textHeight = measureHeight(this.getText(), textPaint, width, targetTextSize);

		// Until we either fit within our text view or we had reached our min
		// text size, incrementally try smaller sizes
		while (((textHeight > height) && (targetTextSize > minTextSize))) {
			// Steps of 2 px, clamped at the floor, so the loop always ends. Example: starting at
			// 25 with minTextSize 20 gives 25, 23, 21, 20.
			targetTextSize = Math.max(targetTextSize - 2, minTextSize);
			textHeight = measureHeight(this.getText(), textPaint, width, targetTextSize);
		}

		// If we had reached our minimum text size and still don't fit, append
		// ellipsis
		if (addEllipsis && (targetTextSize == minTextSize) && (textHeight > height)) {
			// Create the layout
			TextPaint paint = new TextPaint(textPaint);
			// Built with includepad false, unlike measureHeight, and at the size the text will have.
			paint.setTextSize(targetTextSize);
			StaticLayout layout = new StaticLayout(this.getText(), paint, width, Alignment.ALIGN_NORMAL,
					lineSpacingMultiplier, lineSpacingExtra, false);

			// Check that we have a least one line of rendered text
			if (layout.getLineCount() > 0) {
				// Since the line at the specific vertical position would be
				// cut off,
				// we must trim up to the previous line
				int lastLine = layout.getLineForVertical(height) - 1;
				// If the text would not even fit on a single line, clear it
				if (lastLine < 0) {
					// setText runs onTextChanged, which resets the size and sets pendingResize
					// again.
					setText("");
				} else {
					// Otherwise, trim to the previous line and add an ellipsis
					int start = layout.getLineStart(lastLine);
					int end = layout.getLineEnd(lastLine);
					float lineWidth = layout.getLineWidth(lastLine);
					float ellipseWidth = paint.measureText(ELLIPSIS);

					// Trim characters off until we have enough room to draw the
					// ellipsis
					while (width < lineWidth + ellipseWidth) {
						// --end + 1 equals the old end, so the first pass measures the full line
						// again.
						lineWidth = paint.measureText(this.getText().subSequence(start, --end + 1).toString());
					}
					// setText resets the size through onTextChanged, so the size must be applied
					// after it, as below.
					setText(this.getText().subSequence(0, end) + ELLIPSIS);
				}
			}
		}

		// Apply the new text size and reapply the line spacing
		// Calls super so originalTextSize stays unchanged and later refits start from it again.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
		setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

		// Notify the listener if registered
		if (listener != null) {
			// oldTextSize is the paint size before this refit, which may already be a shrunk size.
			listener.onResize(this, oldTextSize, targetTextSize);
		}

		// Reset force resize flag
		pendingResize = false;
	}

	/**
	 * Set the text size of the text paint object and use a static layout to
	 * render text off screen before measuring
	 */
	private int measureHeight(CharSequence source, TextPaint paint, int width, float textSize) {
		// Update the text paint object
		TextPaint paintCopy = new TextPaint(paint);
		// A copy, so trying sizes never changes the size the view draws with.
		paintCopy.setTextSize(textSize);
		// Draw using a static layout
		StaticLayout layout = new StaticLayout(source, paintCopy, width, Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
				lineSpacingExtra, true);
		// Return the text height
		return layout.getHeight();
	}

	/**
	 * Resize a text to fit within this text view
	 */
	public void refitToView() {
		// Subtracts plain padding, while onLayout subtracts compound padding, which also covers
		// drawables.
		final int height = getHeight() - getPaddingBottom() - getPaddingTop();
		refitText(getWidth() - getPaddingLeft() - getPaddingRight(), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// If text based on the text view's size has changed or if first layout,
		// let's resize it
		if (changed || pendingResize) {
			// Compound padding includes the space taken by compound drawables.
			int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
			refitText(widthLimit, heightLimit);
		}
		super.onLayout(changed, left, top, right, bottom);
	}
}

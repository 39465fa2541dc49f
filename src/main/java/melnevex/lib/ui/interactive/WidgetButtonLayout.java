package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.ui.interactive.playback.InteractiveListener2;

/**
 * Base for a page widget that shows a tappable button over its frame. A subclass builds its
 * content in setupContent and is opened by the first click.
 */
public abstract class WidgetButtonLayout extends RelativeLayout implements View.OnClickListener {

	public static final int DEFAULT_ID = -949;

	private WidgetInfo widgetInfo;
	private RectF frame;

	private boolean opened = false;

	private ImageView iconView;

	private ImageView overlayView;

	private float scale = 1.0f;

	private int iconRes;

	private ColorMatrixColorFilter colorFilter;

	/**
	 * update color matrix color filter of widget
	 *
	 * @param colorFilter update color matrix
	 */
	public void setColorFilter(ColorMatrixColorFilter colorFilter) {
		this.colorFilter = colorFilter;
	}

	public ColorMatrixColorFilter getColorFilter() {
		return colorFilter;
	}

	protected InteractiveListener2 listener;

	/**
	 * Instantiates a new widget button layout.
	 *
	 * @param context the context
	 * @param button  the widget info (frame, etc.)
	 * @param scale   the scale
	 */
	public WidgetButtonLayout(Context context, WidgetInfo button, float scale, int iconRes, ColorMatrixColorFilter colorFilter) {
		super(context);

		widgetInfo = button;
		this.scale = scale;
		// The button property must be present. Its frame is read once here, in page units before
		// scaling.
		frame = button.getButtonProterty().getFrame();
		this.iconRes = iconRes;
		this.colorFilter = colorFilter;
	}

	public void setListener(InteractiveListener2 listener) {
		this.listener = listener;
	}

	/**
	 * Returns the frame object read in the constructor itself. Changing it moves the button on
	 * later addButton calls.
	 */
	public RectF getFrame2() {
		return frame;
	}

	public float getScale() {
		return scale;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	public boolean isOpened() {
		return opened;
	}

	protected RelativeLayout.LayoutParams createLayoutParams(int w, int h, int leftMargin, int topMargin) {
		LayoutParams layoutParams = new LayoutParams(w, h);
		layoutParams.leftMargin = leftMargin;
		layoutParams.topMargin = topMargin;
		return layoutParams;
	}

	/**
	 * Add button to layout.
	 */
	protected void addButton() {
		// Button width and height are the frame size times scale plus 3dp, and the margins are the
		// frame origin times scale. Example: frame left 40, width 100, scale 2 gives a left margin
		// of 80 and a width of 200 px plus 3dp.
		RelativeLayout btn = createButtonLayout(widgetInfo, (int) (frame.width() * scale + AppUtils.dpToPixels(3, getContext())), (int) (frame.height() * scale + AppUtils.dpToPixels(3, getContext())), (int) (frame.left * scale), (int) (frame.top * scale), iconRes);
		btn.setOnClickListener(this);
		btn.bringToFront();
		this.addView(btn);
	}


	/**
	 * On click button
	 */
	@Override
	public void onClick(View v) {
		// Only a click while closed notifies the listener and opens the widget. Later clicks do
		// nothing until setOpened(false) is called.
		if (!isOpened()) {
			if (listener != null) {
				listener.onWidgetClick(this);
			}
			setOpened(true);
			// Keeps the opened widget drawn above its sibling widgets.
			this.bringToFront();
		}
	}

	/**
	 * Creates the button layout.
	 */
	protected RelativeLayout createButtonLayout(WidgetInfo info, int w, int h, int leftMargin, int topMargin, int iconRes) {
		RelativeLayout btnLayout = new RelativeLayout(getContext());
		btnLayout.setLayoutParams(createLayoutParams(w, h, leftMargin, topMargin));
		// The icon and the overlay share this one LayoutParams, sized to the whole button.
		LayoutParams params = new LayoutParams(w, h);

		if (info.getButtonProterty().isIconVisible()) {
			ImageView iconView = new ImageView(getContext());
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconView.setImageResource(iconRes);
			iconView.setLayoutParams(params);
			btnLayout.addView(iconView);
		}

		ImageView overlayView = new ImageView(getContext());
		overlayView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		overlayView.setImageResource(AppResources.DrawableIds.interactiveHighlight);
		overlayView.setLayoutParams(params);
		btnLayout.addView(overlayView);

		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1f);
		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0.0f);
		fadeIn.setDuration(200);
		fadeOut.setDuration(200);
		fadeOut.setStartOffset(200);

		// Together the fade-in and fade-out make the highlight flash once. fillAfter keeps the
		// final transparent state instead of snapping back to fully visible.
		AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(fadeIn);
		animation.addAnimation(fadeOut);
		animation.setDuration(400);
		animation.setFillAfter(true);
		overlayView.startAnimation(animation);

		return btnLayout;
	}

	protected abstract void setupContent();
}

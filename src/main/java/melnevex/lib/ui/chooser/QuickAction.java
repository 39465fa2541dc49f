/*
 * Builds a popup anchored to a view that lists action items as rows and may also carry a font size
 * selector, a brightness slider and a user ID line. Constructors inflate a layout and look up the
 * arrows, scroll view and item container; callers then add items, set up the optional controls and
 * call show. show measures the content, places the popup above or below the anchor on whichever
 * side has more room, shrinks the scroll view when it does not fit, positions the arrow and picks
 * an animation style. Font size and brightness changes reach the hosting activity, found by
 * unwrapping the anchor's context.
 */
package melnevex.lib.ui.chooser;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

import melnevex.lib.AppResources;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.EPUBUseListSpanActivity;
import melnevex.lib.ui.touch.DismissCallback;

public class QuickAction extends QuickActionBase {
	/**
	 * Modes read by setAnimationStyle; ANIM_AUTO picks the left, center or right style from where
	 * the anchor centre sits across the screen.
	 */
	protected static final int ANIM_EDGE_LEFT = 1;
	protected static final int ANIM_EDGE_RIGHT = 2;
	protected static final int ANIM_CENTER = 3;
	protected static final int ANIM_FAR_EDGE = 4;
	protected static final int ANIM_AUTO = 5;

	/**
	 * Sizes accepted by setFontSize and passed on to the activity; each matches one radio id in
	 * the font size group.
	 */
	public static final int FONT_SIZE_14 = 14;
	public static final int FONT_SIZE_16 = 16;
	public static final int FONT_SIZE_18 = 18;
	public static final int FONT_SIZE_20 = 20;
	public static final int FONT_SIZE_22 = 22;
	public static final int FONT_SIZE_24 = 24;

	/**
	 * Layout types for the three-argument constructor; any other value inflates the default popup
	 * layout and attaches no dismiss listener.
	 */
	private static int LAYOUT_TYPE_FIRST = 0;
	private static int LAYOUT_TYPE_SECOND = 1;
	private static int LAYOUT_TYPE_THIRD = 2;

	private final View contentView;

	private DismissCallback dismissCallback;
	private final LayoutInflater inflater;
	private final Context context;
	private final ImageView arrowAbove;
	private final ImageView arrowBelow;

	private ScrollView scrollView;
	private ViewGroup itemContainer;

	private ArrayList<QuickActionItem> items = new ArrayList<QuickActionItem>();
	private int rowCount; // item rows the last show appended to itemContainer

	private TextView userIdText;

	private int animationMode;
	/**
	 * Read from the system brightness mode in setupBrightnessBar; while true, each touch on the
	 * slider writes mode 0 to the settings.
	 */
	private boolean autoBrightnessEnabled;
	/**
	 * Radio id checked by bindFontSizeSelector; stays 0 until setFontSize gets one of the six
	 * sizes.
	 */
	private int fontSizeId;
	private SeekBar brightnessBar;
	private ContentResolver contentResolver;
	private Window window;
	/**
	 * Last slider value, floored at 20 by onProgressChanged and written back to the bar on
	 * release.
	 */
	private int brightness;
	private int spareInt;

	/**
	 * Forwards popup dismissal to dismissCallback; only the three-argument constructor attaches
	 * it, and only for the three named layout types.
	 */
	private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			dismissCallback.onDismissed();
		}
	};

	/**
	 * Uses the default layout and ANIM_AUTO; no dismiss listener is attached, so dismissCallback
	 * may stay null here.
	 */
	public QuickAction(View anchor) {
		super(anchor);
		context = anchor.getContext();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = (ViewGroup) inflater.inflate(
				AppResources.Layout.quick_action_popup, null);

		arrowAbove = (ImageView) contentView
				.findViewById(AppResources.Id.arrow_above);
		arrowBelow = (ImageView) contentView
				.findViewById(AppResources.Id.arrow_below);

		setContentView(contentView);

		scrollView = (ScrollView) contentView
				.findViewById(AppResources.Id.scroller);
		itemContainer = (ViewGroup) scrollView
				.findViewById(AppResources.Id.item_container);
		userIdText = (TextView) scrollView
				.findViewById(AppResources.Id.user_id_text);

		animationMode = ANIM_AUTO;
	}

	/**
	 * Chooses the layout from layoutType and starts with ANIM_EDGE_RIGHT instead of ANIM_AUTO.
	 */
	public QuickAction(View anchor, int layoutType, DismissCallback callback) {
		super(anchor);
		dismissCallback = callback;
		items = new ArrayList<QuickActionItem>();

		context = anchor.getContext();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (layoutType == LAYOUT_TYPE_FIRST) {
			contentView = (ViewGroup) inflater.inflate(
					AppResources.Layout.quick_action_popup_first, null);
			attachDismissListener();
		} else if (layoutType == LAYOUT_TYPE_THIRD) {
			contentView = (ViewGroup) inflater.inflate(
					AppResources.Layout.quick_action_popup_third, null);
			attachDismissListener();
		} else if (layoutType == LAYOUT_TYPE_SECOND) {
			contentView = (ViewGroup) inflater.inflate(
					AppResources.Layout.quick_action_popup_second, null);
			attachDismissListener();
		} else {
			contentView = (ViewGroup) inflater.inflate(
					AppResources.Layout.quick_action_popup, null);
		}

		arrowAbove = (ImageView) contentView
				.findViewById(AppResources.Id.arrow_above);
		arrowBelow = (ImageView) contentView
				.findViewById(AppResources.Id.arrow_below);

		setContentView(contentView);

		scrollView = (ScrollView) contentView
				.findViewById(AppResources.Id.scroller);
		itemContainer = (ViewGroup) scrollView
				.findViewById(AppResources.Id.item_container);
		userIdText = (TextView) scrollView
				.findViewById(AppResources.Id.user_id_text);
		animationMode = ANIM_EDGE_RIGHT;
	}

	/**
	 * Only records which radio to check, so call it before bindFontSizeSelector; a size other than
	 * the six constants leaves fontSizeId unchanged.
	 */
	public void setFontSize(int curFontSize) {
		AppLog.Logger.log("Quickaction curFontsize", "" + curFontSize);
		switch (curFontSize) {
		case FONT_SIZE_14:
			fontSizeId = AppResources.Id.font_size_14;
			break;
		case FONT_SIZE_16:
			fontSizeId = AppResources.Id.font_size_16;
			break;
		case FONT_SIZE_18:
			fontSizeId = AppResources.Id.font_size_18;
			break;
		case FONT_SIZE_20:
			fontSizeId = AppResources.Id.font_size_20;
			break;
		case FONT_SIZE_22:
			fontSizeId = AppResources.Id.font_size_22;
			break;
		case FONT_SIZE_24:
			fontSizeId = AppResources.Id.font_size_24;
			break;
		}
	}

	public void bindFontSizeSelector() {
		final SegmentedGroup fontSizeGroup = (SegmentedGroup) contentView
				.findViewById(AppResources.Id.font_size_group);
		// The radio is checked before the listener is set, so this initial check does not send a
		// font change to the activity.
		fontSizeGroup.check(fontSizeId);
		fontSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (group == fontSizeGroup) {
					if (checkedId == AppResources.Id.font_size_14) {
						// An EPUBActivity host gets changeFontSize; other hosts are cast to
						// EPUBUseListSpanActivity and get setFontSize, then fontSizeId follows the
						// new choice.
						if (findActivity(context) instanceof EPUBActivity) {
							((EPUBActivity) findActivity(context))
									.changeFontSize(FONT_SIZE_14);
						} else {
							((EPUBUseListSpanActivity) findActivity(context))
									.setFontSize(FONT_SIZE_14);
						}
						fontSizeId = AppResources.Id.font_size_14;
					} else if (checkedId == AppResources.Id.font_size_16) {
						if (findActivity(context) instanceof EPUBActivity) {
							((EPUBActivity) findActivity(context))
									.changeFontSize(FONT_SIZE_16);
						} else {
							((EPUBUseListSpanActivity) findActivity(context))
									.setFontSize(FONT_SIZE_16);
						}
						fontSizeId = AppResources.Id.font_size_16;
					} else if (checkedId == AppResources.Id.font_size_18) {
						if (findActivity(context) instanceof EPUBActivity) {
							((EPUBActivity) findActivity(context))
									.changeFontSize(FONT_SIZE_18);
						} else {
							if (findActivity(context) instanceof EPUBUseListSpanActivity) {
								((EPUBUseListSpanActivity) findActivity(context))
										.setFontSize(FONT_SIZE_18);
							}
						}
						fontSizeId = AppResources.Id.font_size_18;
					} else if (checkedId == AppResources.Id.font_size_20) {
						if (findActivity(context) instanceof EPUBActivity) {
							((EPUBActivity) findActivity(context))
									.changeFontSize(FONT_SIZE_20);
						} else {
							((EPUBUseListSpanActivity) findActivity(context))
									.setFontSize(FONT_SIZE_20);
						}
						fontSizeId = AppResources.Id.font_size_20;
					} else if (checkedId == AppResources.Id.font_size_22) {
						if (findActivity(context) instanceof EPUBActivity) {
							((EPUBActivity) findActivity(context))
									.changeFontSize(FONT_SIZE_22);
						} else {
							((EPUBUseListSpanActivity) findActivity(context))
									.setFontSize(FONT_SIZE_22);
						}
						fontSizeId = AppResources.Id.font_size_22;
					} else if (checkedId == AppResources.Id.font_size_24) {
						if (findActivity(context) instanceof EPUBActivity) {
							((EPUBActivity) findActivity(context))
									.changeFontSize(FONT_SIZE_24);
						} else {
							((EPUBUseListSpanActivity) findActivity(context))
									.setFontSize(FONT_SIZE_24);
						}
						fontSizeId = AppResources.Id.font_size_24;
					}
				}
			}
		});
	}

	/**
	 * Unwraps ContextWrapper base contexts until an Activity turns up, returning null on reaching
	 * a context that is neither; for example a wrapper around an Activity yields the Activity
	 * after one step.
	 */
	private Activity findActivity(Context context) {
		while (true) {
			if (context instanceof Activity) {
				return (Activity) context;
			} else if (context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			} else {
				return null;
			}
		}
	}

	/**
	 * Binds a 0 to 255 slider to the system screen brightness and applies each change to the host
	 * activity's window as a 0 to 1 fraction.
	 */
	public void setupBrightnessBar() {
		brightnessBar = (SeekBar) contentView
				.findViewById(AppResources.Id.brightness_bar);
		contentResolver = context.getContentResolver();
		brightnessBar.getProgressDrawable().setColorFilter(
				Color.parseColor("#22000000"), PorterDuff.Mode.SRC_IN);
		brightnessBar.setMax(255);
		// If a setting is missing the exception is only printed, brightness keeps its earlier
		// value, which is 0 on the first call, and the mode flag is not updated.
		try {
			brightness = android.provider.Settings.System.getInt(
					contentResolver, Settings.System.SCREEN_BRIGHTNESS);

			if (android.provider.Settings.System.getInt(contentResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				autoBrightnessEnabled = true;
			} else {
				autoBrightnessEnabled = false;
			}
		} catch (android.provider.Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		brightnessBar.setProgress(brightness);

		// The same attributes object is reused by every listener call, changed in place and set
		// back on the window.
		final WindowManager.LayoutParams params = findActivity(context)
				.getWindow().getAttributes();

		brightnessBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// On release the bar snaps back to brightness, which is at least 20, and
						// that value goes to the settings and the window; for example 20 gives 20
						// / 255, about 0.078.
						seekBar.setProgress(brightness);
						android.provider.Settings.System.putInt(
								contentResolver, Settings.System.SCREEN_BRIGHTNESS,
								brightness);
						params.screenBrightness = (float) brightness / 255;

						findActivity(context).getWindow().setAttributes(params);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Automatic mode is switched to manual before dragging so the slider value
						// takes effect.
						if (autoBrightnessEnabled) {
							android.provider.Settings.System
									.putInt(contentResolver,
											Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only multiples of 10 write to the settings and the window, which limits
						// writes while dragging; 37 only updates brightness, while 40 writes 40
						// and sets 40 / 255. The settings get the raw value, so 10 stores 10 but
						// the window uses 20 / 255.
						if (progress % 10 == 0) {
							android.provider.Settings.System.putInt(
									contentResolver, Settings.System.SCREEN_BRIGHTNESS,
									progress);
							if (progress < 20) {
								progress = 20;
							}
							params.screenBrightness = (float) progress / 255;

							findActivity(context).getWindow().setAttributes(
									params);
						}
						// brightness never drops below 20, whatever the step.
						if (progress < 20) {
							brightness = 20;
						} else {
							brightness = progress;
						}

					}
				});
	}

	/**
	 * Attach a dismiss listener to given popup window contains QuickAction
	 * view.
	 * 
	 */
	private void attachDismissListener() {
		popupWindow.setOnDismissListener(dismissListener);
	}

	/**
	 * Set the animation style mode applied to the popup when it is shown.
	 * 
	 * @param animMode
	 *            anim style to display. Accept value of :
	 *            <ul>
	 *            <li>{@link QuickAction#ANIM_EDGE_LEFT}</li>
	 *            <li>{@link QuickAction#ANIM_EDGE_RIGHT}</li>
	 *            <li>{@link QuickAction#ANIM_CENTER}</li>
	 *            <li>{@link QuickAction#ANIM_FAR_EDGE}</li>
	 *            <li>{@link QuickAction#ANIM_AUTO}</li>
	 *            </ul>
	 */
	public void setAnimationMode(int animMode) {
		this.animationMode = animMode;
	}

	/**
	 * Add action item
	 * 
	 * @param action
	 *            {@link QuickActionItem} object
	 */
	public void addItem(QuickActionItem action) {
		items.add(action);
	}

	/**
	 * Show quickaction popup. Populate button to quickaction dialog as well.
	 */
	public void show() {
		// Rows are rebuilt on each show, so items added between shows appear next time.
		preShow();

		int xPos, yPos, arrowPos;
		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		// Rows go in before measuring so the measured size includes them.
		addItemViews();

		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// These measured sizes drive all placement below.
		int rootHeight = contentView.getMeasuredHeight();
		int rootWidth = contentView.getMeasuredWidth();

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// automatically get X coord of popup (top left)
		if (anchorRect.left + rootWidth > screenWidth) {
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
		} else {
			if (anchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		// The popup goes on the side with more room; on a tie it goes below.
		boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// When too tall for the room above, it is pinned at y 15 and the scroll view is given
			// dyTop minus the anchor height, so the rows scroll instead of overflowing.
			if (rootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams l = scrollView.getLayoutParams();
				l.height = dyTop - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			// Below, the top edge meets the anchor's bottom and the scroll view is capped at the
			// room left under it.
			yPos = anchorRect.bottom;

			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = scrollView.getLayoutParams();
				l.height = dyBottom;
			}
		}

		// Anchor centre relative to the popup's left edge; an anchor centred at 950 with xPos 700
		// gives 250.
		arrowPos = anchorRect.centerX() - xPos;

		if (onTop) {
			showArrow(AppResources.Id.arrow_above,
					arrowPos);
		} else {
			showArrow(AppResources.Id.arrow_below,
					arrowPos);
		}
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		// With NO_GRAVITY, xPos and yPos are screen coordinates of the popup's top-left corner.
		popupWindow.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);

	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left screen
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE
	 *            if displayed on top of anchor view and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		// Left edge of the arrow on screen, the anchor centre minus half the arrow width. In
		// ANIM_AUTO, screen width 1080 gives quarters of 270: arrowPos up to 270 picks left, 271
		// to 809 center, 810 and above right.
		int arrowPos = requestedX - arrowBelow.getMeasuredWidth() / 2;

		switch (animationMode) {
		case ANIM_EDGE_LEFT:
			popupWindow
					.setAnimationStyle(onTop ? AppResources.Styles.pop_up_left
							: AppResources.Styles.pop_down_left);
			break;

		case ANIM_EDGE_RIGHT:
			popupWindow.setAnimationStyle((onTop ? AppResources.Styles.pop_up_right
					: AppResources.Styles.pop_down_right));
			break;

		case ANIM_CENTER:
			popupWindow
					.setAnimationStyle(onTop ? AppResources.Styles.pop_up_center
							: AppResources.Styles.pop_down_center);
			break;

		case ANIM_FAR_EDGE:
			popupWindow
					.setAnimationStyle(onTop ? AppResources.Styles.pop_up_far_edge
							: AppResources.Styles.pop_down_far_edge);
			break;

		case ANIM_AUTO:
			if (arrowPos <= screenWidth / 4) {
				popupWindow
						.setAnimationStyle(onTop ? AppResources.Styles.pop_up_left
								: AppResources.Styles.pop_down_left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				popupWindow.setAnimationStyle(onTop ? AppResources.Styles.pop_up_center
						: AppResources.Styles.pop_down_center);
			} else {
				popupWindow.setAnimationStyle((onTop ? AppResources.Styles.pop_up_right
						: AppResources.Styles.pop_down_right));
			}

			break;
		}
	}

	/**
	 * Add a view for each item to the layout inside the ScrollView.
	 */
	private void addItemViews() {
		// The rows of an earlier show are taken out first, so showing again lists each item once.
		// Each item becomes a clickable, focusable row appended to the container.
		itemContainer.removeViews(itemContainer.getChildCount() - rowCount, rowCount);
		// Only the last rowCount children are removed at the next show, so views the layout itself
		// puts ahead of the rows stay.
		rowCount = items.size();
		for (int i = 0; i < items.size(); i++) {
			String title = items.get(i).getTitle();
			Drawable icon = items.get(i).getIcon();
			View.OnClickListener listener = items.get(i).getClickListener();

			View container = createItemView(title, icon,
					items.get(i).getColor(), items.get(i).isHighlighted(),
					listener);
			container.setFocusable(true);
			container.setClickable(true);
			itemContainer.addView(container);
		}
	}

	/**
	 * Replaces the user ID line's text and color each call.
	 */
	public void setUserId(String userId, int color) {
		userIdText.setTextColor(color);
		userIdText.setText("User ID : " + userId);
	}

	/**
	 * Create action item view based on given title and icon then attach the
	 * click listener into it
	 * 
	 * @param text
	 *            Action item title
	 * @param icon
	 *            Action item icon
	 * @param listener
	 *            Callback when the action item clicked
	 * @return Container view contains icon and title of the action item
	 */
	private View createItemView(String text, Drawable icon, int txtColor,
			boolean isHighlighted, View.OnClickListener listener) {
		LinearLayout container;
		ImageView iconView;
		TextView titleView;

		container = (LinearLayout) inflater.inflate(AppResources.Layout.quick_action_item, null);
		iconView = (ImageView) container.findViewById(AppResources.Id.item_icon);
		titleView = (TextView) container.findViewById(AppResources.Id.item_title);

		if (icon != null) {
			iconView.setImageDrawable(icon);
		}

		if (text != null) {
			titleView.setText(text);
			// A title matching a font name, ignoring case, is drawn in that font; the three asset
			// fonts also get size 18, and any other title stays sans-serif.
			Typeface selectedFont = Typeface.SANS_SERIF;

			if (text.equalsIgnoreCase("Sans-Serif"))
				selectedFont = Typeface.SANS_SERIF;
			else if (text.equalsIgnoreCase("Sans-Serif-Light"))
				selectedFont = Typeface.create("sans-serif-light", Typeface.NORMAL);
			else if (text.equalsIgnoreCase("Serif"))
				selectedFont = Typeface.SERIF;
			else if (text.equalsIgnoreCase("Angsima")) {
				selectedFont = Typeface.createFromAsset(context.getAssets(),
						"fonts/Angsima.ttf");
				titleView.setTextSize(18);
			} else if (text.equalsIgnoreCase("Bromlila")) {
				selectedFont = Typeface.createFromAsset(context.getAssets(),
						"fonts/Bromlila.ttf");
				titleView.setTextSize(18);
			} else if (text.equalsIgnoreCase("Corada")) {
				selectedFont = Typeface.createFromAsset(context.getAssets(),
						"fonts/Corada.ttf");
				titleView.setTextSize(18);
			}
			titleView.setTypeface(selectedFont);

		}

		// -1 keeps the text color from the item layout.
		if (txtColor != -1)
			titleView.setTextColor(txtColor);

		// Without a listener the row has no handler, though addItemViews still marks it clickable.
		if (listener != null) {
			container.setOnClickListener(listener);
		}

		if (isHighlighted)
			titleView.setBackgroundColor(context.getResources().getColor(
					android.R.color.holo_blue_light));
		return container;
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *            arrow type resource id
	 * @param requestedX
	 *            horizontal position of the anchor centre relative to the popup
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// Any id other than arrow_below shows the upper arrow.
		final View showArrow = (whichArrow == AppResources.Id.arrow_below) ? arrowBelow
				: arrowAbove;
		final View hideArrow = (whichArrow == AppResources.Id.arrow_below) ? arrowAbove
				: arrowBelow;

		// The width comes from arrowBelow whichever arrow is shown.
		final int arrowWidth = arrowBelow.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		// Centres the arrow on requestedX; 250 with a 40 wide arrow gives a margin of 230.
		param.leftMargin = requestedX - arrowWidth / 2;

		// INVISIBLE keeps the hidden arrow's space in the layout, unlike GONE.
		hideArrow.setVisibility(View.INVISIBLE);
	}
}

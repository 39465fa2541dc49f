/*
 * Parses a button's frame and look from a plist dictionary into values that are only read after
 * construction. The isSlideShow flag picks one of two paths. The slideshow path reads only the
 * frame and icon visibility, and a nested Button dictionary can override the top-level visibility.
 * The other path reads the full set of style, color, push, toggle and icon keys, with a default
 * for each missing one.
 */
package melnevex.lib.data.ui;

import android.graphics.Color;
import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

public class Button {

	private static final String FRAME = "Frame";
	private static final String BUTTON = "Button";
	private static final String FRAMESTYLE = "FrameStyle";
	private static final String FRAME_COLOR = "FrameColor";
	private static final String BACKGROUND_COLOR = "BackgroundColor";
	private static final String BACKGROUNDINTERACTABLE = "BackgroundInteractable";
	private static final String PUSHBACKGROUNDCOLOR = "PushedBackgroundColor";
	private static final String PUSHEDEFFECTENABLED = "PushedEffectEnabled";
	private static final String ISTOGGLEBUTTON = "IsToggleButton";
	private static final String ICONVISIBLE = "IconVisible";
	private static final String ICONUSERINTERACTIVE = "IconUserInteractive";
	private static final String ICONANCHOR = "IconAnchor";

	private RectF _frame;
	private int _frameStyle;
	private int _frameColor;
	private int _backgroundColor;
	private boolean _backgroundInteractable;
	private int _pushBackgroundColor;
	private boolean _pushEffectEnabled;
	private boolean _isToggleButton;
	/**
	 * Icon visibility starts as true and changes only when an IconVisible key is present.
	 */
	private boolean _iconvisible = true, _iconUserInteractive;
	private AnchorGravity _anchorGravity;


	/**
	 * Values of the FrameStyle key; any other integer is kept as read and, like 1 and 2, makes the
	 * constructor read FrameColor.
	 */
	public static final int FRAME_STYLE_UNDERLINE = 0;
	public static final int FRAME_STYLE_NO_BORDER = 1;
	public static final int FRAME_STYLE_REDIANBORDER = 2;

	public Button(Dict jDict, boolean isSlideShow) {
		// The empty rect stays if Frame is missing or fails to parse, because the exception is
		// swallowed.
		_frame = new RectF();
		if (isSlideShow) {
			try {
				_frame = WidgetInfo.stringToRectF(jDict.getConfiguration(FRAME).getValue());
			} catch (Exception e) {
			}
			PListObject jIconVisible = jDict.getConfigurationObject(ICONVISIBLE);
			if (jIconVisible != null) {
				_iconvisible = (jIconVisible.getType() == PListObjectType.TRUE);
			}
			// Read after the top-level IconVisible so the nested value wins when both exist; the
			// value under Button must be a dictionary or the cast throws.
			Dict jButton = (Dict) jDict.getConfigurationObject(BUTTON);
			if (jButton != null) {
				PListObject jSubIconVisible = jButton.getConfigurationObject(ICONVISIBLE);
				if (jSubIconVisible != null) {
					_iconvisible = (jSubIconVisible.getType() == PListObjectType.TRUE);
				}
			}
			// On this path the frame style stays 0, which equals FRAME_STYLE_UNDERLINE. The other
			// colors and flags keep their Java defaults (0 or false), and the anchor stays null.
			_frameColor = Color.CYAN;//default
		}
		else {
			try {
				_frame = WidgetInfo.stringToRectF(jDict.getConfiguration(FRAME).getValue());
			} catch (Exception e) {
			}

			com.longevitysoft.android.xml.plist.domain.Integer jFrameStyle = jDict.getConfigurationInteger(FRAMESTYLE);
			if (jFrameStyle != null) {
				_frameStyle = jFrameStyle.getValue();
			}
			else {
				_frameStyle = FRAME_STYLE_UNDERLINE;
			}
			// Only a non-underline style reads FrameColor, so that key must exist whenever
			// FrameStyle is non-zero.
			if (_frameStyle != FRAME_STYLE_UNDERLINE) {
				_frameColor = WidgetInfo.stringToIntColor(jDict.getConfiguration(FRAME_COLOR).getValue());

			}else{
				_frameColor = Color.CYAN;//set color to cyan, when it not usable
			}

			com.longevitysoft.android.xml.plist.domain.String jBackgroundColor = jDict.getConfiguration(BACKGROUND_COLOR);
			if (jBackgroundColor == null) {
				// All four channels at zero give a fully transparent background.
				_backgroundColor = Color.argb(0, 0, 0, 0);
			}
			else {
				_backgroundColor = WidgetInfo.stringToIntColor(jBackgroundColor.getValue());
			}

			PListObject jBackgroundInteractable = jDict.getConfigurationObject(BACKGROUNDINTERACTABLE);
			if (jBackgroundInteractable == null) {
				_backgroundInteractable = false;
			}
			else {
				_backgroundInteractable = (jBackgroundInteractable.getType() == PListObjectType.TRUE);
			}

			com.longevitysoft.android.xml.plist.domain.String jPushBackgroundColor = jDict.getConfiguration(PUSHBACKGROUNDCOLOR);
			if (jPushBackgroundColor == null) {
				// The default pushed color is opaque yellow.
				_pushBackgroundColor = Color.rgb(0xFF, 0xFF, 0x00);
			}
			else {
				_pushBackgroundColor = WidgetInfo.stringToIntColor(jPushBackgroundColor.getValue());
			}
			PListObject jIconVisible = jDict.getConfigurationObject(ICONVISIBLE);
			if (jIconVisible != null) {
				_iconvisible = (jIconVisible.getType() == PListObjectType.TRUE);
			}

			PListObject jPushedEffectEnabled = jDict.getConfigurationObject(PUSHEDEFFECTENABLED);
			if (jPushedEffectEnabled == null) {
				_pushEffectEnabled = false;
			}
			else {
				_pushEffectEnabled = (jPushedEffectEnabled.getType() == PListObjectType.TRUE);
			}

			PListObject jIsToggleButton = jDict.getConfigurationObject(ISTOGGLEBUTTON);
			if (jIsToggleButton == null) {
				_isToggleButton = false;
			}
			else {
				_isToggleButton = (jIsToggleButton.getType() == PListObjectType.TRUE);
			}

			PListObject jIconUserInteractive = jDict.getConfigurationObject(ICONUSERINTERACTIVE);
			// Unlike the other flags, icon interaction defaults to true when its key is absent.
			if (jIconUserInteractive == null) {
				_iconUserInteractive = true;
			}
			else {
				_iconUserInteractive = (jIconUserInteractive.getType() == PListObjectType.TRUE);
			}

			com.longevitysoft.android.xml.plist.domain.String jIconAnchor = jDict.getConfiguration(ICONANCHOR);
			if (jIconAnchor == null) {
				_anchorGravity = AnchorGravity.Center;
			}
			else {
				_anchorGravity = stringToGravity(jIconAnchor.getValue());
			}
		}
	}

	/**
	 * Maps an anchor string, after removeBucket, to one of nine gravities by its "vertical,
	 * horizontal" parts. The value needs at least one comma, or reading split[1] throws. Any first
	 * word other than top or bottom selects the center row, and any second word other than left or
	 * right selects the center column. For example, "top, right" gives Top_Right and "middle,
	 * left" gives Center_Left. The comparison is case-sensitive, so "Top" falls to the center row.
	 */
	private AnchorGravity stringToGravity(String value) {
		value = WidgetInfo.removeBucket(value);
		String[] split = value.split(",");
		split[0] = split[0].trim();
		split[1] = split[1].trim();

		if (split[0].equals("top")) {
			if (split[1].equals("left")) {
				return AnchorGravity.Top_Left;
			}
			else if (split[1].equals("right")) {
				return AnchorGravity.Top_Right;
			}
			else {
				return AnchorGravity.Top_Center;
			}
		}
		else if (split[0].equals("bottom")) {
			if (split[1].equals("left")) {
				return AnchorGravity.Bottom_Left;
			}
			else if (split[1].equals("right")) {
				return AnchorGravity.Bottom_Right;
			}
			else {
				return AnchorGravity.Bottom_Center;
			}
		}
		else {
			if (split[1].equals("left")) {
				return AnchorGravity.Center_Left;
			}
			else if (split[1].equals("right")) {
				return AnchorGravity.Center_Right;
			}
			else {
				return AnchorGravity.Center;
			}
		}
	}

	public RectF getFrame() {
		return _frame;
	}

	public int getFrameStyle() {
		return _frameStyle;
	}

	public int getFrameColor() {
		return _frameColor;
	}

	public int getBackgroundColor() {
		return _backgroundColor;
	}

	public boolean isBackgroundInteractable() {
		return _backgroundInteractable;
	}

	public int getPushBackgroundColor() {
		return _pushBackgroundColor;
	}

	public boolean isPushEffectEnabled() {
		return _pushEffectEnabled;
	}

	public boolean isToggleButton() {
		return _isToggleButton;
	}

	public boolean isIconVisible() {
		return _iconvisible;
	}

	public boolean isIconUserInteract() {
		return _iconUserInteractive;
	}

	/**
	 * Nine positions, named row first and then column.
	 */
	private enum AnchorGravity {
		Top_Left, Top_Center, Top_Right, Center_Left, Center, Center_Right, Bottom_Left, Bottom_Center, Bottom_Right
	}
}

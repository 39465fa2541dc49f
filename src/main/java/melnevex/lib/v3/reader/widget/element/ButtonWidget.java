/*
 * Describes a button's look and behaviour: a frame rectangle, frame, background and pushed
 * colours, a frame style, toggle and push-effect flags, and an icon with visibility and anchor.
 * The constructor takes a plist Dict and a toggled flag but assigns nothing, so every field keeps
 * its initial value: an empty frame, zero colours, false flags except iconVisible, and a null
 * anchor. parsePosition turns anchor text into one of nine ButtonPosition values.
 */
package melnevex.lib.v3.reader.widget.element;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;

public class ButtonWidget
{
	private static final String FRAME_KEY = "Frame";
	private static final String FRAME_COLOR_KEY = "FrameColor";
	private static final String BACKGROUND_COLOR_KEY = "BackgroundColor";
	private static final String BACKGROUND_INTERACTABLE_KEY = "BackgroundInteractable";
	private static final String PUSHED_BACKGROUND_COLOR_KEY = "PushedBackgroundColor";
	private static final String PUSHED_EFFECT_ENABLED_KEY = "PushedEffectEnabled";
	private static final String IS_TOGGLE_BUTTON_KEY = "IsToggleButton";
	private static final String ICON_VISIBLE_KEY = "IconVisible";
	private static final String ICON_USER_INTERACTIVE_KEY = "IconUserInteractive";
	private static final String ICON_ANCHOR_KEY = "IconAnchor";
	private static final String BUTTON_KEY = "Button";
	private static final String FRAME_STYLE_KEY = "FrameStyle";

	/**
	 * The button states are plain int codes: normal 0, pushed 1 and toggled 2.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_PUSHED = 1;
	public static final int STATE_TOGGLED = 2;
	
	private RectF frame = new RectF();
	private int frameColor;
	private int backgroundColor;
	private int pushedBackgroundColor;
	private boolean backgroundInteractable;
	private int frameStyle;
	private boolean pushedEffectEnabled;
	private boolean toggleButton;
	/**
	 * iconVisible is the only flag that starts true, so the icon shows unless it is turned off.
	 */
	private boolean iconVisible = true;
	private boolean iconUserInteractive;
	private ButtonPosition iconAnchor;

	
	
	public ButtonWidget (Dict template, boolean toggled)
	{
	
	}
	
	/**
	 * Reads a "vertical, horizontal" pair. The first word picks the row (top, bottom, otherwise
	 * centre) and the second picks the column (left, right, otherwise centre), and the match is
	 * exact and case-sensitive. Example: stripped text "bottom, middle" gives Bottom_Center. The
	 * text needs a comma, or reading values[1] throws ArrayIndexOutOfBoundsException.
	 */
	private ButtonPosition parsePosition (String s)
	{
		// the text is split after its braces are removed
		s = BaseWidget.stripBraces(s);
		
		String[] values = s.split(",");
		
		// Trimming drops spaces around the comma, so " left" still matches "left".
		values[0] = values[0].trim();
		values[1] = values[1].trim();
		
		ButtonPosition position = ButtonPosition.Center;
				
		if (values[0].equals("top"))
		{
			if (values[1].equals("left"))
			{
				position = ButtonPosition.Top_Left;
			}
			else if (values[1].equals("right"))
			{
				position = ButtonPosition.Top_Right;
			}
			else
			{
				position = ButtonPosition.Top_Center;
			}
		}
		else if (values[0].equals("bottom"))
		{
			if (values[1].equals("left"))
			{
				position = ButtonPosition.Bottom_Left;
			}
			else if (values[1].equals("right"))
			{
				position = ButtonPosition.Bottom_Right;
			}
			else
			{
				position = ButtonPosition.Bottom_Center;
			}
		}
		else 
		{
			// Any first word other than top or bottom, including "center" or a misspelling, falls
			// into the middle row.
			if (values[1].equals("left"))
			{
				position = ButtonPosition.Center_Left;
			}
			else if (values[1].equals("right"))
			{
				position = ButtonPosition.Center_Right;
			}
			else
			{
				position = ButtonPosition.Center;
			}
		}
		
		
		return position;
	}
	
	/**
	 * Returns the RectF this button holds, so a caller's changes alter the button's frame.
	 */
	public RectF getFrame ()
	{
		return frame;
	}

	public int getBackgroundColor ()
	{
		return backgroundColor;
	}

	public int getFrameColor ()
	{
		return frameColor;
	}

	public int getPushedBackgroundColor ()
	{
		return pushedBackgroundColor;
	}

	public boolean isBackgroundInteractable ()
	{
		return backgroundInteractable;
	}

	public int getFrameStyle ()
	{
		return frameStyle;
	}

	public boolean isPushedEffectEnabled ()
	{
		return pushedEffectEnabled;
	}

	public boolean isToggleButton ()
	{
		return toggleButton;
	}

	public boolean isIconVisible ()
	{
		return iconVisible;
	}

	public boolean isIconUserInteractive ()
	{
		return iconUserInteractive;
	}

	
	/**
	 * Nine anchor cells of a 3x3 grid, listed row by row.
	 */
	private enum ButtonPosition
	{
		Top_Left,
		Top_Center,
		Top_Right,
		Center_Left,
		Center,
		Center_Right,
		Bottom_Left,
		Bottom_Center,
		Bottom_Right
	}
}

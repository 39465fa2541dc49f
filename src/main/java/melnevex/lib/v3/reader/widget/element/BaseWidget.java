/*
 * Abstract base for page widgets read from plist dictionaries. Subclass constructors set the
 * protected kind, readiness and z-index fields, and subclasses implement prepare(PageInfo) to
 * check a page. Static helpers parse the brace-wrapped, comma-separated lists that the plist uses
 * for colors and rectangles.
 */
package melnevex.lib.v3.reader.widget.element;

import android.graphics.Color;
import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PageInfo;

public abstract class BaseWidget
{
	protected WidgetKind type;
	protected ButtonWidget style;
	protected boolean ready;
	protected int zIndex;
	
	private static final String WIDGET_TYPE_KEY = "WidgetType";
	private static final String BUTTON_KEY = "Button";
	private static final String FRAME_KEY = "Frame";

	public static final int ALIGN_START = 0;
	public static final int ALIGN_MIDDLE = 1;
	public static final int ALIGN_END = 2;
	public static final int ALIGN_UNSET = -1;
	
	private static final String VISUAL_STYLE_KEY = "VisualStyle";
	
	public BaseWidget(Dict element)
	{
		// the button entry is looked up but not used further
		Dict styles = (Dict) element.getConfigurationObject(BUTTON_KEY);
	}
	
	public BaseWidget()
	{
		
	}
	
	public WidgetKind getType()
	{
		return type;
	}
	
	public ButtonWidget getStyle()
	{
		return style;
	}
	
	public abstract void prepare(PageInfo page);
	
	public boolean isReady()
	{
		return ready;
	}
	
	public int getZIndex()
	{
		return zIndex;
	}
	
	// "{r,g,b,a}" with components in 0..1
	public static int parseColor(String color)
	{
		color = stripBraces(color);
		String[] tmp = color.split(",");
		
		// Each component is scaled by 255 and truncated, e.g. "{1,0.5,0,1}" gives r 255, g 127, b
		// 0, a 255. Fewer than four parts throws ArrayIndexOutOfBoundsException, and a non-number
		// throws NumberFormatException.
		int r = (int) (Float.parseFloat(tmp[0]) * 0xff);
		int g = (int) (Float.parseFloat(tmp[1]) * 0xff);
		int b = (int) (Float.parseFloat(tmp[2]) * 0xff);
		int a = (int) (Float.parseFloat(tmp[3]) * 0xff);
		
		return Color.argb(a, r, g, b);
	}
	
	// "{x,y,width,height}"
	public static RectF parseRect(String rect)
	{
		rect = stripBraces(rect);
		String[] tmp = rect.split(",");
		
		float x = Float.parseFloat(tmp[0]), 
			  y = Float.parseFloat(tmp[1]), 
			  w = Float.parseFloat(tmp[2]), 
			  h = Float.parseFloat(tmp[3]);
		
		// RectF takes left, top, right and bottom, so width and height are added to the origin:
		// "{10,20,30,40}" gives right 40 and bottom 60.
		return new RectF(x, y, x + w, y + h);
	}
	
	public static String stripBraces(String str)
	{
		// Removes every brace anywhere in the string, not only at the ends.
		return str.replace("{", "").replace("}", "");
	}
}

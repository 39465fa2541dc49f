/*
 * Abstract base for page widgets parsed from a plist dictionary. It builds the Button description,
 * reads the visual and button styles with defaults, and tracks showing and completeness flags.
 * Subclasses set the widget type and implement verifyWidget to set isComplete. Static helpers
 * parse brace-wrapped number lists into colors and rectangles.
 */
package melnevex.lib.data.ui;

import android.graphics.Color;
import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PageInfo;

public abstract class WidgetInfo {
	protected WidgetType _widgetType;
	private static final String FRAME = "Frame";
	public static final String BUTTON_STYLE = "ButtonStyle";
	private static final String BUTTON = "Button";
	protected Button _button;
	public static final int VIRTUAL_STYLE_UNDERLINE = 0;
	public static final int VIRTUAL_STYLE_NO_BORDER = 1;
	public static final int VIRTUAL_STYLE_REDIANBORDER = 2;
	public static final int VIRTUAL_STYLE_NONE = -1;
	private static final String WIDGET_TYPE = "WidgetType";
	private static final String VISTUALSTYLE = "VisualStyle";
	protected int _virtualStyle;
	protected int _buttonStyle;
	private boolean isShowing = false;
	protected boolean isComplete;
	
	public WidgetInfo(Dict params)
	{
		Dict buttonProperty = (Dict)params.getConfigurationObject(BUTTON);
		com.longevitysoft.android.xml.plist.domain.String frameProperty = params.getConfiguration(FRAME);
		
		// The Button is built from the top-level dictionary when there is no Button entry or when
		// a Frame key is present. The Button entry is used directly only when Frame is absent.
		if(buttonProperty == null )
		{
			_button = new Button(params,true);
		}
		else if(frameProperty != null)
		{
			_button = new Button(params,true);
		}
		else
		{
			_button = new Button(buttonProperty,false);
		}
		
		com.longevitysoft.android.xml.plist.domain.Integer virtualStyle = params.getConfigurationInteger(VISTUALSTYLE);
		if(virtualStyle != null){
			_virtualStyle = virtualStyle.getValue();
		}
		else{
			_virtualStyle = VIRTUAL_STYLE_NONE;
		}
		

		com.longevitysoft.android.xml.plist.domain.Integer buttonStyle = params.getConfigurationInteger(BUTTON_STYLE);
		if(buttonStyle != null){
			_buttonStyle = buttonStyle.getValue();
		}
		else{
			_buttonStyle = 0;
		}
		
	}
	
	/**
	 * Leaves the button and widget type null and both styles 0.
	 */
	public WidgetInfo() {
	}

	public void setShowing(boolean isShowing) {
		this.isShowing = isShowing;
	}
	
	public boolean isShowing(){
		return isShowing;
	}

	public WidgetType getWidgetType()
	{
		return _widgetType;
	}

	public Button getButtonProterty()
	{
		return _button;
	}
	
	public boolean isReady(){
		return isComplete;
	}

	public abstract void verifyWidget(PageInfo pageInfo);

	public int getVirtualStyle() {
		return _virtualStyle;
	}
	public int getButtonStyle() {
		return _buttonStyle;
	}

	
	/**
	 * Reads four components in the range 0 to 1, in red, green, blue, alpha order, and scales each
	 * to 0–255 by truncation. For example, "{1,0.5,0,1}" gives r 255, g 127, b 0, a 255. Fewer
	 * than four values throw ArrayIndexOutOfBoundsException.
	 */
	public static int stringToIntColor(String string)
	{
		
		string = removeBucket(string);
		String[] values = string.split(",");
		
		int r = (int) (Float.parseFloat(values[0]) * 255); 
		int g = (int) (Float.parseFloat(values[1]) * 255);
		int b = (int) (Float.parseFloat(values[2]) * 255);
		int a = (int) (Float.parseFloat(values[3]) * 255);
		
		return Color.argb(a, r, g, b);
	}
	
	public static RectF stringToRectF(String string)
	{
		string = removeBucket(string);
		String[] values = string.split(",");
		float left, top, right, bottom;
		left = Float.parseFloat(values[0]);
		top = Float.parseFloat(values[1]);
		// The third and fourth values are width and height, added to left and top to get right and
		// bottom.
		right = Float.parseFloat(values[2])+left;
		bottom = Float.parseFloat(values[3])+top;
		

		return new RectF(left, top, right, bottom);
	}

	/**
	 * Removes every brace, nested ones too, so "{{1,2},{3,4}}" becomes "1,2,3,4".
	 */
	public static String removeBucket(String string) {
		string = string.replace("{", "");
		string = string.replace("}", "");
		return string;
	}

	

}

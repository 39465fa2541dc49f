/*
 * Holds the reader's light or dark colour scheme, both as Android colour ints and as inline CSS
 * fragments, and getInstance hands out one shared object. setLight and setDark each rewrite mode,
 * text and background together, and the constructor starts in light mode.
 */
package melnevex.lib.v3.reader.state;

import android.graphics.Color;

public class ReaderTheme
{
	public static final int MODE_LIGHT = 0;
	public static final int MODE_DARK = 1;
	
	/**
	 * Created when the class loads; the public constructor can still make separate instances.
	 */
	private static ReaderTheme instance = new ReaderTheme();

	private int mode;
	
	private int textColor;
	private String textStyle;
	
	private int backgroundColor;
	private String backgroundStyle;
	private int unusedColor;
	

	public ReaderTheme ()
	{
		setLight();
	}
	
	public static ReaderTheme getInstance ()
	{
		return instance;
	}
	
	public boolean isDark ()
	{
		return mode == MODE_DARK;
	}
	
	public void setDark ()
	{
		mode = MODE_DARK;

		textColor = Color.WHITE;
		// Each style string starts with a space and closes its declaration with a semicolon, so
		// several can be joined into one style attribute.
		textStyle = " color:#ffffff; ";
		
		backgroundColor = Color.BLACK;
		backgroundStyle = " background-color: #000000;";
	}
	
	public void setLight ()
	{
		mode = MODE_LIGHT;
		
		textColor = Color.BLACK;
		textStyle = " color:#000000;";
				
		// Color.rgb(0xF0, 0xE6, 0xD0) and the CSS #F0E6D0 are the same colour, so change both
		// together.
		backgroundColor = Color.rgb(0xF0, 0xE6, 0xD0);
		backgroundStyle = " background-color: #F0E6D0;";
	}
	
	public String getTextStyle ()
	{
		return textStyle;
	}
	
	public int getTextColor ()
	{
		return textColor;
	}
	
	public String getBackgroundStyle ()
	{
		return backgroundStyle;
	}
	
	public int getBackgroundColor ()
	{
		return backgroundColor;
	}
}

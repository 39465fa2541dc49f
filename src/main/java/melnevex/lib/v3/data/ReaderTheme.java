/*
 * Holds the reader's light or dark colors both as Android color ints and as CSS fragments, with
 * one shared instance from getInstance. Switching mode rewrites all five fields together, so the
 * ints and the CSS always match.
 */
package melnevex.lib.v3.data;

import android.graphics.Color;

public class ReaderTheme
{
	public static final int MODE_LIGHT = 0;
	public static final int MODE_DARK = 1;

	private int mode;
	private String backgroundStyle;
	private String textStyle;
	private int backgroundColor;
	private int textColor;

	private static ReaderTheme instance = new ReaderTheme();

	public ReaderTheme()
	{
		// Every new theme starts in light mode.
		useLightMode();
	}

	public static ReaderTheme getInstance()
	{
		return instance;
	}

	public boolean isDarkMode()
	{
		return mode == MODE_DARK;
	}

	public void useDarkMode()
	{
		mode = MODE_DARK;
		textColor = Color.WHITE;
		textStyle = " color:#ffffff; ";
		backgroundColor = Color.BLACK;
		backgroundStyle = " background-color: #000000;";
	}

	public void useLightMode()
	{
		mode = MODE_LIGHT;
		textColor = Color.BLACK;
		textStyle = " color:#000000;";
		// This is the same color as the CSS below: 240, 230 and 208 are F0, E6 and D0 in hex.
		backgroundColor = Color.rgb(240, 230, 208);
		backgroundStyle = " background-color: #F0E6D0;";
	}

	/**
	 * @return the textStyle
	 */
	public String getTextStyle() {
		return textStyle;
	}
	/**
	 * @return the textColor
	 */
	public int getTextColor() {
		return textColor;
	}
	/**
	 * @return the backgroundStyle
	 */
	public String getBackgroundStyle() {
		return backgroundStyle;
	}
	/**
	 * @return the backgroundColor
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}
}

/*
 * Declares the JSON key names for a page layout's widgets, insets and file details, and holds a
 * page label and an insets array.
 */
package melnevex.lib.v3.data;

public class PageLayout
{
	public static final String WIDGET_TYPE_KEY = "WidgetType";
	private static final String FILENAME_KEY = "Filename";
	private static final String PAGE_INSETS_KEY = "PageInsets";
	private static final String PAGE_NAME_KEY = "PageName";
	private static final String PATH_KEY = "Path";
	private static final String WIDGETS_KEY = "Widgets";

	private static final String BOTTOM_KEY = "Bottom";
	private static final String LEFT_KEY = "Left";
	private static final String RIGHT_KEY = "Right";
	private static final String TOP_KEY = "Top";

	private String pageLabel;
	/**
	 * Four entries, all starting at 0.
	 */
	private int[] insets = new int[]{0,0,0,0};

}

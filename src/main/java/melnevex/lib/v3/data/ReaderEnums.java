/*
 * Groups enums that name reader layout attributes; the PageAttribute and Side constants are
 * spelled exactly like PageLayout's JSON keys.
 */
package melnevex.lib.v3.data;

public class ReaderEnums {
	public enum Dimension {
		Height, Width, X, Y
	}

	public enum Side {
		Bottom, Left, Right, Top
	}

	public enum WidgetAttribute {
		ButtonStyle, Frame, FrameRect, TargetURL, VisualStyle, WidgetType
	}

	public enum BookAttribute {
		Description, Name, Pages, TableOfContentPageName, hasSingleCoverPage, isSuccuessFully
	}

	public enum PageAttribute {
		Filename, PageInsets, PageName, Path, Widgets
	}
}

/*
 * Abstract RelativeLayout base that declares the mode constants and the ItemAction and SearchMode
 * enums used by FilterState. sticky, autoHide and maxItems are static, so a change to one affects
 * every instance at once.
 */
package melnevex.lib.v3.filter;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class FilterableView extends RelativeLayout {
	protected String query;
	public static final int MODE_FILTER = 2;
	public static final int MODE_SORT = 3;
	protected static boolean sticky;
	public static boolean autoHide = false;
	protected ItemAction state;
	private int pageIndex;
	private TextView titleView;
	public static int maxItems = 2;
	private ProgressBar progressBar;
	private RelativeLayout header;

	public FilterableView(Context context) {
		super(context);
	}

	/**
	 * FilterState refers to the constant by this exact spelling, so renaming it means changing
	 * both files.
	 */
	public static enum ItemAction {
		Defualt, Remove, Restore
	}

	public static enum SearchMode {
		Search, Filter, Sort
	}
}

package melnevex.lib.ui;

import android.view.View;

import melnevex.lib.data.PageInfo;
import melnevex.lib.ui.custom.ThumbnailGridListener;

/**
 * Supplies page views for the pager by index and updates them as their stage changes.
 */
public interface PageViewProvider {

	public enum PageStage {
		OutOfStage, Active, Standby
	}

	public default View getPageView(int index, ScrollPager.PageEdgeListener listener) {
		return createView(index, listener);
	}

	public default View updatePageView(View view, int index, PageStage stage) {
		return bindView(view, index, stage);
	}

	/** A new page view for an index (ObViewerMainView's provider builds it with its ViewerFactory). */
	public default View createView(int index, ScrollPager.PageEdgeListener listener) {
		return null;
	}

	/** Puts the page at index into a page view, for the stage it is in. */
	public default View bindView(View view, int index, PageStage stage) {
		return view;
	}

	public default void recycleView(ThumbnailGridListener view) {
	}

	/** The file of an interactive resource of a page. */
	public default String getResourcePath(String resourceName, PageInfo pageInfo) {
		return null;
	}

	public default void onPageChanged(int index) {
	}

	public default String getPageText(String chapterName, PageInfo pageInfo) {
		return chapterName;
	}

	public default void setCurrentPage(int current) {
		onPageChanged(current);
	}

	public default void setListener(ThumbnailGridListener zoomListener) {
	}
}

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

	public View getPageView(int index, ScrollPager.PageEdgeListener listener);

	public View updatePageView(View view, int index, PageStage stage);

	public String getPageText(String chapterName, PageInfo pageInfo);

	public void setCurrentPage(int current);

	public void setListener(ThumbnailGridListener zoomListener);
}

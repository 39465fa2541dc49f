/*
 * Contract to build a page view from a PageViewInfo and to recycle, plus three view stages.
 */
package melnevex.lib.ui;

import android.view.View;

import melnevex.lib.data.ui.PageViewInfo;

public interface PageViewFactory {
	public enum PageViewStage {
		OutOfStage, Active, Standby
	}

	public View createPageView(PageViewInfo info);

	public void recycle();
}

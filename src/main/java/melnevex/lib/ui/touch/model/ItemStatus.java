package melnevex.lib.ui.touch.model;

import melnevex.lib.data.PageInfo;

/**
 * Progress of an issue being prepared, reported to the screen that shows it.
 */
public interface ItemStatus {
	void onProgress(double percent);
	void onPageRendered(PageInfo page, int index);
	void onComplete();
	void onFinished();
}

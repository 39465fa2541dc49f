package melnevex.lib.ui.touch.model;

import melnevex.lib.data.PageInfo;

/**
 * Progress of an issue being prepared, reported to the screen that shows it. The preparing side calls
 * the first four; the screen (ObViewerMainView) takes them under the download names.
 */
public interface ItemStatus {
	default void onProgress(double percent) {
		onDownloadProgress(percent);
	}

	default void onPageRendered(PageInfo page, int index) {
		onPageDownloaded(page, index);
	}

	default void onComplete() {
		onDownloadComplete();
	}

	default void onFinished() {
		onDownloadFinished(100);
	}

	default void onDownloadStarted(double percent) {
	}

	default void onDownloadProgress(double percent) {
	}

	default void onDownloadFinished(double percent) {
	}

	default void onDownloadComplete() {
	}

	default void onPageDownloaded(PageInfo page, int position) {
	}
}

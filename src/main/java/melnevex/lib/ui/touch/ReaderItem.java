package melnevex.lib.ui.touch;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.PageInfo;
import melnevex.lib.ui.reader.ReaderViewer;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.ui.touch.model.ItemStatus;

/**
 * An item being prepared for a reader and then read (melnevex.lib.IssueDownloader and its PDF, EPUB
 * and lane kinds). The readers hold the open one through AppContext.getCurrentDownloader.
 * The kinds were written under several names for the same thing; each name here leads to one meaning,
 * and a kind overrides the names it has. Paged issues add their page list and thumbnails in a
 * sub-interface of this one.
 */
public interface ReaderItem extends ReaderViewer {
	FormatSource getIssue();

	void stop();

	boolean isStopped();

	// ---- what the reader shows ----

	@Override
	default IssueInfo getIssueInfo() {
		return getIssue();
	}

	default FormatSource getFormatSource() {
		return getIssue();
	}

	/** The pages in reading order. */
	default List<PageInfo> getSortedPages() {
		return Collections.emptyList();
	}

	default List<PageInfo> getPages() {
		return getSortedPages();
	}

	/** The pages by their source page index. */
	default Map<Integer, PageInfo> getPageInfoMap() {
		return Collections.emptyMap();
	}

	default Map<Integer, PageInfo> getPageMap() {
		return getPageInfoMap();
	}

	default Map<Integer, PageInfo> getSourcePages() {
		return getPageMap();
	}

	// ---- progress ----

	/** Pages ready so far. */
	default int getPageCount() {
		return 0;
	}

	default int getDownloadedPageCount() {
		return getPageCount();
	}

	default int getRenderedCount() {
		return getPageCount();
	}

	default int getRenderedPageCount() {
		return getRenderedCount();
	}

	default int getTotalPageCount() {
		return getPageMap().size();
	}

	default int getTotalPages() {
		return getTotalPageCount();
	}

	default int getCurrentPage() {
		return 0;
	}

	/** Pages are still being fetched or decoded. */
	default boolean hasMorePages() {
		return false;
	}

	default boolean isDownloading() {
		return hasMorePages();
	}

	/** The reader shows a progress bar while pages arrive; by default none (as the viewer's "isenableLoadProgress"), its count of pages on the device instead. */
	default boolean isShowProgress() {
		return false;
	}

	/** Fetching goes on after the reader closes. */
	default boolean isKeepDownloading() {
		return false;
	}

	/** A sample is read once and not kept. */
	default boolean isTemporary() {
		return getIssue() != null && getIssue().isSample();
	}

	default boolean isRenderReady() {
		return !hasMorePages();
	}

	default boolean isLoaded() {
		return isRenderReady();
	}

	default boolean isRendering() {
		return hasMorePages();
	}

	/** The reader asks to cancel preparing; true when the request was taken. */
	default boolean requestCancel() {
		return false;
	}

	default boolean isCancelled() {
		return isStopped();
	}

	default boolean isStopped2() {
		return isStopped();
	}

	/** The item reads only files already on the device. */
	default boolean isLocalOnly() {
		return false;
	}

	default boolean isDownloadable() {
		return true;
	}

	default boolean isPageMode() {
		return true;
	}

	/** Who is told of progress (the open reader). */
	default void setProgressListener(ItemStatus status) {
	}

	default void setDownloadListener(ItemStatus status) {
		setProgressListener(status);
	}

	default void setViewListener(ItemStatus status) {
		setProgressListener(status);
	}

	default void setItemStatus(ItemStatus status) {
		setProgressListener(status);
	}

	default void updateStatus(ItemStatus status) {
		setProgressListener(status);
	}

	// ---- life ----

	/** The reader opened (true) or closed (false) on this item. */
	default void setOpened(boolean opened) {
	}

	default void stop2() {
		stop();
	}

	default void stopAllProcess() {
		stop();
	}

	@Override
	default void release() {
		stop();
	}

	default void resume() {
	}

	default void relaunch() {
	}

	default void loadStatus() {
	}

	default void loadIndex() {
	}

	default void onIssueReady() {
	}

	default void onOpen() {
	}

	default void onPrepare() {
	}

	default void onHidden() {
	}

	default void onPageChange(int page) {
	}

	default void onCoverProgress(int progress) {
	}

	default void onCoverTotal(int total) {
	}

	default void onPageProgress(int current, int total) {
	}

	default void onRangeChanged(int fromIndex, int toIndex) {
	}
}

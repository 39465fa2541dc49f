/*
 * Every method defaults to doing nothing, so implementers override only what they need. A
 * downloaded file is passed on through onFileReady to onInteractive, so overriding either of the
 * first two stops the chain there.
 */
package melnevex.lib.ui.interactive;

import melnevex.lib.data.FileInfo;
import melnevex.lib.analytic.AnalyticsTracker.ClickableElement;
import melnevex.lib.analytic.AnalyticsTracker.ZoomState;
import melnevex.lib.data.PageInfo;

/** Interactive page content: a widget element was clicked or one of its files is ready. */
public interface InteractiveListener {
	default void onElementClicked(PageInfo page, int index, ClickableElement element) {}
	default void onFileDownloaded(FileInfo file) { onFileReady(file); }
	default void onFileReady(FileInfo file) { onInteractive(file); }
	default void onInteractive(FileInfo file) {}
	default void onInteractiveOpened(PageInfo page, int index, ClickableElement element) {}
	default void onInteractiveClosed(PageInfo page, int index, ClickableElement element) {}
	default void onInteractiveAction(ZoomState action, PageInfo page) {}
}

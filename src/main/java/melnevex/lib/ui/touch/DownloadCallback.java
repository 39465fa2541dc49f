/*
 * Every callback defaults to doing nothing, and several forward to others: onError goes to
 * onFailed, onDownloaded goes to onComplete, and onCancel(boolean), onCancelled and
 * onProgress(boolean) go to their no-argument forms, dropping their flag. Overriding the target
 * method therefore catches its aliases too.
 */
package melnevex.lib.ui.touch;

import melnevex.lib.format.FileFormat;
import melnevex.lib.ui.touch.model.IssueInfo;

/** Progress and end of opening or downloading an item, told to the screen that asked. */
public interface DownloadCallback {
	default void onReady() {}
	default void onClose() {}
	default void onFailed() {}
	default void onError() { onFailed(); }
	default void onCancel() {}
	default void onCancel(boolean removeFile) { onCancel(); }
	default void onCancelled() { onCancel(); }
	default void onCleanup(boolean removeFile) {}
	default void onProgress() {}
	default void onProgress(boolean isSample) { onProgress(); }
	default void onCoverLoaded() {}
	default void onComplete(IssueInfo issue, FileFormat format) {}
	default void onDownloaded(IssueInfo issue, FileFormat format) { onComplete(issue, format); }
	default void onIssueChanged(IssueInfo issue, FileFormat format) {}
	default void refresh() {}
	default void setLocalOnly(boolean localOnly) {}
}

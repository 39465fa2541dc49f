package melnevex.lib.ui.touch;

import melnevex.lib.ui.touch.model.FormatSource;

/** An item being prepared for a reader (see melnevex.lib.IssueDownloader). */
public interface ReaderItem {
	FormatSource getIssue();
	void stop();
	boolean isStopped();
}

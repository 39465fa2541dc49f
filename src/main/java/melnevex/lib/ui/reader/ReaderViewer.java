package melnevex.lib.ui.reader;

import melnevex.lib.ui.touch.model.IssueInfo;

/** The item an open reader shows. */
public interface ReaderViewer {
	IssueInfo getIssueInfo();
	void release();
}

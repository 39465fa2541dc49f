package melnevex.lib.ui.touch;

import melnevex.lib.format.FileFormat;

/** The read/download action on an item. */
public interface IssueActionListener {
	boolean isReady();
	void onFormatChosen(FileFormat format);
	void onCancelled();
	void onFailed();
}

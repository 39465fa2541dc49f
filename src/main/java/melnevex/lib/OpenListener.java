package melnevex.lib;

import melnevex.lib.ui.touch.model.IssueInfo;

/**
 * Told when a downloader has opened its issue in a reader.
 */
public interface OpenListener {
    void onOpened(IssueInfo issue);
}

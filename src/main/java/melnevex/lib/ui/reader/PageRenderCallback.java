package melnevex.lib.ui.reader;

import melnevex.lib.data.PageInfo;

/** A page has been decoded for display. */
public interface PageRenderCallback {
	void onPageRendered(PageInfo page);
}

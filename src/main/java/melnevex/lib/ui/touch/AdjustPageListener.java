package melnevex.lib.ui.touch;

import melnevex.lib.data.ui.PDFViewInfo;

/** Told when a PDF page has measured its size. */
public interface AdjustPageListener {
	void onPdfReady(PDFViewInfo info);
}

package melnevex.lib.ui.touch;

import melnevex.lib.data.ui.PDFViewInfo;
import melnevex.lib.ui.custom.PDF;

/**
 * What a page view does with its PDF page: fit it to the view once decoded, redraw, and react
 * when the page becomes ready, is cleared, or changes state.
 */
public interface AdjustPageListener {
	void onPdfReady(PDFViewInfo info);

	/** Fits the page to the view and returns the fitted size in view pixels. */
	PDF.PdfSize fitPdfToView(PDFViewInfo info);

	void requestRedraw();

	void onPdfCleared(PDFViewInfo info);

	void onPdfStateChanged(boolean state, PDFViewInfo info);
}

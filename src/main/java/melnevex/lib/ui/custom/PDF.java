package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * One page of a magazine issue: each page is stored as its own PDF file, which may be deleted once
 * this is built (the open descriptor keeps it readable). The page is drawn through
 * Android's PdfRenderer. Sizes are in PDF points; the "fit 1x" size is the page size that fits the
 * reader's view at zoom 1, set by the page views once they are measured.
 */
public class PDF {

	/** A width and height, in points or pixels as the caller uses it. */
	public static class PdfSize {
		public int width;
		public int height;

		public PdfSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private final File file;
	/** The decode mode the callers pass (always 2); PdfRenderer has one mode for display. */
	private final int mode;
	private ParcelFileDescriptor descriptor;
	private PdfRenderer renderer;
	private int pdfWidth;
	private int pdfHeight;
	private PdfSize fitSize1X;

	public PDF(Context context, File file, int mode) throws IOException {
		this.file = file;
		this.mode = mode;
		descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		renderer = new PdfRenderer(descriptor);
		PdfRenderer.Page page = renderer.openPage(pageIndex());
		try {
			pdfWidth = page.getWidth();
			pdfHeight = page.getHeight();
		} finally {
			page.close();
		}
		fitSize1X = new PdfSize(pdfWidth, pdfHeight);
	}

	/** Each page file holds one page. */
	private int pageIndex() {
		return 0;
	}

	public File getFile() {
		return file;
	}

	public int getPDFWidth() {
		return pdfWidth;
	}

	public int getPDFHeight() {
		return pdfHeight;
	}

	public PdfSize getPdfFitSize1X() {
		return fitSize1X;
	}

	public void setPdfFitSize1X(PdfSize size) {
		this.fitSize1X = size;
	}

	/**
	 * Draws the page into the bitmap. The whole page is scaled to pageWidth x pageHeight pixels and moved
	 * so that its pixel (left, top) lands on the bitmap's (0, 0); only the area up to (right, bottom) of
	 * the bitmap is painted. inset, the display matrix and the bounds are the caller's; the scale and
	 * offsets above already hold them.
	 */
	public synchronized void drawPdfToPage(Bitmap bitmap, int[] inset, int pageWidth, int pageHeight, int left,
			int top, int right, int bottom, Matrix displayMatrix, RectF bounds) {
		if (renderer == null || pdfWidth <= 0 || pdfHeight <= 0) {
			return;
		}
		Matrix transform = new Matrix();
		transform.setScale((float) pageWidth / pdfWidth, (float) pageHeight / pdfHeight);
		transform.postTranslate(-left, -top);
		Rect clip = new Rect(0, 0, Math.min(right, bitmap.getWidth()), Math.min(bottom, bitmap.getHeight()));
		if (clip.isEmpty()) {
			return;
		}
		PdfRenderer.Page page = renderer.openPage(pageIndex());
		try {
			page.render(bitmap, clip, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		} finally {
			page.close();
		}
	}

	public synchronized void close() {
		if (renderer != null) {
			renderer.close();
			renderer = null;
		}
		if (descriptor != null) {
			try {
				descriptor.close();
			} catch (IOException ignored) {
			}
			descriptor = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}

/*
 * Holds per-page rendering state for a PDF page view: a transform matrix, scale values, the page's
 * layout info and an asynchronously opened PDF. setPageInfo supplies the layout data behind the
 * media-box, crop-box and inset getters, so it must run before those getters are used. setupPDF
 * builds a runnable that opens the PDF and reports back through the listener. clearPDF releases
 * the PDF and resets the margins and the ready flag.
 */
package melnevex.lib.data.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppContext;
import melnevex.lib.AppUtils2;
import melnevex.lib.PdfIssueLoader;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.task.DecodePdfRunner;
import melnevex.lib.ui.touch.AdjustPageListener;
import melnevex.lib.ui.custom.PDF;

public class PDFViewInfo {
	private Matrix _matrix = new Matrix();
	private Bitmap _rootImage;
	private Rect _rect;
	private int _marginX, _marginY;
	private PDF _pdf;
	private boolean _readyPDF; 
	private static List<DecodePdfRunner> _listPDFDecoder = new ArrayList<DecodePdfRunner>();
	private DecodePdfRunner _runnerDecodePDF;
	private PageInfo _pageInfo;
	private PageFullInfo _pageFullInfo;
	private float _rootScale = 1;
	private AdjustPageListener _adjustPageListener;
	private float mInteractiveScale = 1;
	/**
	 * Inside the anonymous runner, this names the runner, so this field is what gets passed to the
	 * listener.
	 */
	private PDFViewInfo _self;
	
	public PDFViewInfo(AdjustPageListener listener){
		_adjustPageListener = listener;
		_self = this;
	}
	
	public Rect getRect(){
		return _rect;
	}

	public Matrix getMatrix(){
		return _matrix;
	}
	
	public DecodePdfRunner getDecodePDFRunner(){
		return _runnerDecodePDF;
	}
	
	public void setPageInfo(PageInfo pageInfo, PageFullInfo pageFullInfo){
		_pageInfo = pageInfo;
		_pageFullInfo = pageFullInfo;
	}
	
	public int[] getInset() {
		return _pageFullInfo.getInset();
	}

	public float getMediaBoxWidth(){
		return _pageFullInfo.getMediaBoxWidth();
	}
	
	public float getMediaBoxHeight(){
		return _pageFullInfo.getMediaBoxHeight();
	}
	
	public boolean isSupportMediaBox(){
		return _pageFullInfo.isSupportMediaBox();
	}
	
	public int getCropboxX(){
		return _pageFullInfo.getCropboxX();
	}
	
	public int getCropboxY(){
		return _pageFullInfo.getCropboxY();
	}
	
	/**
	 * Unlike the other delegating getters, this returns a new empty list when no full page info
	 * has been set.
	 */
	public List<WidgetInfo> getListWidget(){
		return _pageFullInfo == null ? new ArrayList<WidgetInfo>() : _pageFullInfo.getListWidget();
	}

	public PageInfo getPageInfo(){
		return _pageInfo;
	}
	
	public PDF getPDF(){
		return _pdf;
	}
	
	public boolean isReadyPDF(){
		return _readyPDF;
	}

	/**
	 * Setting a PDF always marks the page ready, while setReadyPDF sets the flag without a
	 * document.
	 */
	public void setPDF(PDF pdf){
		_pdf = pdf; 
		_readyPDF = true;
	}
	
	public void setReadyPDF(){
		_readyPDF = true;
	}
	
	/**
	 * The PDF is captured locally because _pdf is nulled straight after. Its close is posted to
	 * the front of the main queue. Margins and the ready flag reset even when no PDF was held.
	 */
	public void clearPDF(){
		if (_pdf != null){
			final PDF pdf = _pdf;
			AppContext.getInstance().getMainHandler().postAtFrontOfQueue(new Runnable() {
				
				@Override
				public void run() {
					pdf.close();
				}
			});
		}
		_pdf = null;
		_marginX = 0;
		_marginY = 0;
		_readyPDF = false;
	}
	
	
	/**
	 * Only creates and stores the runner, and nothing is decoded until a caller runs it. Each call
	 * replaces the runner kept in _runnerDecodePDF.
	 */
	public DecodePdfRunner setupPDF(final Context context, final File pageFile, final int pageIndex){
		_runnerDecodePDF = new DecodePdfRunner() {

			@Override
			public void run() {
				// A missing page file ends the run quietly: no PDF, the flag is unchanged and the
				// listener is not called.
				if (!pageFile.exists()) return;
				
				PdfIssueLoader.getBgCacheFile(pageFile);
				try {
					// The PDF opens from a cache copy, which is deleted once the PDF object is
					// built. Any exception is printed and the listener is not notified.
					File file = AppUtils2.copyToCache(pageFile, context, false);
					_pdf = new PDF(context, file, 2 );
				 	_readyPDF = true;
				 	file.delete();
					// Called only after _pdf and _readyPDF are set, so the listener always sees a
					// ready page.
					_adjustPageListener.onPdfReady(_self);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		};
		
		return _runnerDecodePDF;
	}

	public float getRootScale() {
		return _rootScale;
	}

	public void setRootScale(float rootScale) {
		_rootScale = rootScale;
	}
}

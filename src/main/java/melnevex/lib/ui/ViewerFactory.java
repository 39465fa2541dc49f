/*
 * Chooses and wires a page viewer for the reading screen and wraps it in a ThumbnailGridListener,
 * which createViewer returns as the View to show. configure must run before createViewer, because
 * each branch hands the stored tracker and analytics listeners to the stored PageCollector and
 * attaches that same collector to the new viewer. The InteractiveHandler goes to the wrapper, and
 * the InteractiveListener goes to the viewer as its analytics logger.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.view.View;

import melnevex.lib.data.ui.PageCollector;
import melnevex.lib.ui.custom.ThumbnailGridListener;
import melnevex.lib.ui.interactive.InteractiveHandler;
import melnevex.lib.ui.interactive.InteractiveListener;
import melnevex.lib.ui.touch.AnalyticListener;
import melnevex.lib.ui.touch.PageEventListener;
import melnevex.lib.ui.touch.PageTracker;

public class ViewerFactory {

	private Activity activity;
	private PageCollector pageCollector;
	private PageTracker trackerListener;
	private AnalyticListener analyticListener;
	private PageEventListener viewerConfig;
	private InteractiveHandler interactiveHandler;
	
	public ViewerFactory(Activity activity) {
		this.activity = activity;
	}
	
	public void configure(PageTracker trackerListener, AnalyticListener analyticListener, PageCollector pageCollector, 
			PageEventListener viewerConfig, InteractiveHandler interactiveHandler) {
		this.trackerListener = trackerListener;
		this.analyticListener = analyticListener;
		this.viewerConfig = viewerConfig;
		this.pageCollector = pageCollector;
		this.interactiveHandler = interactiveHandler;
	}
	
	/**
	 * A PDF in zoom mode gets PageView2 with zoom enabled whatever isSeparateBook is; any other
	 * PDF gets DualPageView unless isSeparateBook is set; all other content gets PageView, so
	 * isZoomMode and isSeparateBook matter only for PDFs. Example: isPdf true, isSeparateBook true
	 * and isZoomMode false falls through to PageView.
	 */
	public View createViewer(boolean isPdf, boolean isSeparateBook, boolean isZoomMode, InteractiveListener interactiveListener, ScrollPager.PageEdgeListener pageEdgeCallback) {
    	ThumbnailGridListener thumbnailGridListener = null;
    	if(isPdf && isZoomMode) {
		   	final PageView2 slider2 = new PageView2(activity, viewerConfig);
		   	slider2.setAnalyticsLogger(interactiveListener);		   	
	    	 
	    	pageCollector.setTrackerListener(trackerListener);
	    	pageCollector.setGoogleAnalyticListener(analyticListener);
	    	slider2.setPageCollector(pageCollector);
		    
	    	thumbnailGridListener = new ThumbnailGridListener(activity, slider2, pageEdgeCallback);
	    	thumbnailGridListener.setInteractiveHandler(interactiveHandler);
		    thumbnailGridListener.enableZoom();

	    } else if(isPdf && !isSeparateBook){
 	    	final DualPageView slider2 = new DualPageView(activity, viewerConfig);
 	    	slider2.setAnalyticsLogger(interactiveListener);
 	    	
			pageCollector.setTrackerListener(trackerListener);
			pageCollector.setGoogleAnalyticListener(analyticListener);
		    slider2.setPageCollector(pageCollector); 
		    
		    thumbnailGridListener = new ThumbnailGridListener(activity, slider2, pageEdgeCallback);
		    thumbnailGridListener.setInteractiveHandler(interactiveHandler);
		    
	    } else {
	    	final PageView slider = new PageView(activity, viewerConfig);
	    	slider.setAnalyticsLogger(interactiveListener);
	    	
	    	pageCollector.setTrackerListener(trackerListener);
	    	pageCollector.setGoogleAnalyticListener(analyticListener);
	    	slider.setPageCollector(pageCollector);
	    	
	    	thumbnailGridListener = new ThumbnailGridListener(activity, slider, pageEdgeCallback);
		    thumbnailGridListener.setInteractiveHandler(interactiveHandler);
	    }
    	return thumbnailGridListener;
	}
}

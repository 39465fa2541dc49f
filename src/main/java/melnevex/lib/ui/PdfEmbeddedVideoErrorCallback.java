/*
 * Holds the page view it was made for, and on each player error calls that page's
 * renderListener.onVideoError.
 */
package melnevex.lib.ui;

import melnevex.lib.ui.interactive.EmbeddedVideoLayout;

/**
 * Forwards video layout errors to the render listener.
 */
class PdfEmbeddedVideoErrorCallback implements EmbeddedVideoLayout.ErrorCallback {
    final PdfPageView pageView;

    PdfEmbeddedVideoErrorCallback(final PdfPageView pageView) {
        super();
        this.pageView = pageView;
    }
    
    @Override
    public void onErrorOccurred() {
        this.pageView.renderListener.onVideoError();
    }
}

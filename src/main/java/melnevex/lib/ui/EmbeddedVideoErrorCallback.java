/*
 * Error callback for an embedded video popup: when the video reports an error, it hides the page's
 * current popup through the render listener.
 */
package melnevex.lib.ui;

import melnevex.lib.ui.interactive.EmbeddedVideoLayout;

class EmbeddedVideoErrorCallback implements EmbeddedVideoLayout.ErrorCallback {
    final PageView pageView;

    EmbeddedVideoErrorCallback(PageView pageView) {
        this.pageView = pageView;
    }

    @Override
    public void onErrorOccurred() {
        pageView.renderListener.hidePopup();
    }
}

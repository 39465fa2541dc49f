/*
 * Runnable that builds the popup player for one embedded video and shows it centred through the
 * page's render listener. If a downloaded file for the video exists, the player is pointed at it.
 * The layout is then stored in the page's widgetControllers map, where touch handling looks it up
 * by widget.
 */
package melnevex.lib.ui;

import java.io.File;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.PDFViewInfo;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.ui.custom.ArrowController;
import melnevex.lib.ui.interactive.EmbeddedVideoLayout;

class EmbeddedVideoLayoutTask implements Runnable {
    final PageView pageView;
    final EmbeddedVideo video;
    final PDFViewInfo pdfInfo;
    final WidgetInfo widgetInfo;

    EmbeddedVideoLayoutTask(PageView pageView, EmbeddedVideo video, PDFViewInfo pdfInfo, WidgetInfo widgetInfo) {
        this.pageView = pageView;
        this.video = video;
        this.pdfInfo = pdfInfo;
        this.widgetInfo = widgetInfo;
    }

    @Override
    public void run() {
        // A playback error hides the popup again. The root scale and margins place the layout the
        // same way as the page's other widgets.
        EmbeddedVideoLayout embeddedVideoLayout = new EmbeddedVideoLayout(pageView.getContext(), video, pdfInfo.getRootScale(),
                                                                          pageView.marginX, pageView.marginY, new EmbeddedVideoLayout.ErrorCallback() {
            @Override
            public void onErrorOccurred() {
                pageView.renderListener.hidePopup();
            }
        });
        // This is the same download location PageView uses for inline videos: the page file's
        // folder, the video ID and the source page index. When no file is there, the layout is
        // shown without a path.
        File file = AppUtils2.getDownloadFile(new File(pageView.pdfInfo.getPageInfo().getFilePath()).getParentFile(),
                                              video.getID(),
                                              pdfInfo.getPageInfo().getSourcePageIndex());
        if (file.exists()) {
            embeddedVideoLayout.setVideoPath(file.getPath());
        }

        pageView.renderListener.showPopup(ArrowController.Alignment.Center, embeddedVideoLayout);
        pageView.widgetControllers.put(widgetInfo, embeddedVideoLayout);
    }
}

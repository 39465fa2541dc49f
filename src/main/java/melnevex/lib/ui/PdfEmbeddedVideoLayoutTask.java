/*
 * Builds an embedded video player for one video widget and shows it as a centred popup through the
 * page's render listener. The video path is set only when the downloaded file exists. The player
 * is stored in the page's widgetControllers under its widget, where touch handling on the page
 * looks it up. Player errors are passed to the listener's onVideoError.
 */
package melnevex.lib.ui;

import java.io.File;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.PDFViewInfo;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.ui.custom.ArrowController;
import melnevex.lib.ui.interactive.EmbeddedVideoLayout;

class PdfEmbeddedVideoLayoutTask implements Runnable {
    final PdfPageView pageView;
    final EmbeddedVideo video;
    final PDFViewInfo pdfInfo;
    final WidgetInfo widgetInfo;

    PdfEmbeddedVideoLayoutTask(final PdfPageView pageView, final EmbeddedVideo vd, final PDFViewInfo pdfInfo, final WidgetInfo widgetInfo) {
        super();
        this.pageView = pageView;
        this.video = vd;
        this.pdfInfo = pdfInfo;
        this.widgetInfo = widgetInfo;
    }

    @Override
    public void run() {
        final EmbeddedVideoLayout videoPlayer = new EmbeddedVideoLayout(this.pageView.getContext(), this.video,
                this.pdfInfo.getRootScale(), this.pageView.marginX, this.pageView.marginY, new EmbeddedVideoLayout.ErrorCallback() {
            @Override
            public void onErrorOccurred() {
                PdfEmbeddedVideoLayoutTask.this.pageView.renderListener.onVideoError();
            }
        });
        // The download location comes from the folder holding the page's file, the video ID and
        // the source page index, the same scheme the page view uses for its inline video widgets.
        final File videoFile = AppUtils2.getDownloadFile(
                new File(this.pageView.pdfInfo2.getPageInfo().getFilePath())
                        .getParentFile(), this.video.getID(), this.pdfInfo
                        .getPageInfo().getSourcePageIndex());
        if (videoFile.exists()) {
            videoPlayer.setVideoPath(videoFile.getPath());
        }
        this.pageView.renderListener.showPopup(ArrowController.Alignment.Center, videoPlayer);
        this.pageView.widgetControllers.put(this.widgetInfo, videoPlayer);
    }
}

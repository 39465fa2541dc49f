/*
 * Makes the storage auto-downloader fetch issues as PDF. setDownloading wraps each format source
 * in a PdfIssueReader and hands it, as a DownloadItem, to the global DownloadQueue. When a
 * download completes, the reader's callback clears the shared loading and progress state in
 * LibraryUtils and writes a preference flag keyed by issue code and format. Publish dates are read
 * straight from the format source.
 */
package melnevex.lib.ookbeeme.utils;

import java.util.Date;

import melnevex.lib.DownloadQueue;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.pdf.PdfIssueReader;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;

public class AutoDownloader extends melnevex.lib.v3.storage.AutoDownloader {

    @Override
    protected void setDownloading(FormatSource format, boolean add) {
        PdfIssueReader downloader = new PdfIssueReader(context, format, AppConfig.getInstance().getServiceConfig().getSpiceManager(), new DownloadCallback() {
            // Progress, cancel and error callbacks do nothing, so completion is the only outcome
            // that touches UI state or preferences.
            @Override
            public void onProgress(boolean isSample) {

            }

            @Override
            public void onComplete(IssueInfo issueInfo, FileFormat format) {
                // On completion the loading state and progress UI are cleared, and the issue's
                // active format is flagged as downloaded.
                LibraryUtils.getInstance2().setLoading(false);
                LibraryUtils.getInstance2().showProgress(false, true);
                AppPrefs.setBooleanFlag(context, issueInfo.getIssueCode(), issueInfo.getActiveFormat(), true);
                AppLog.Logger.log("isComplete", "From AutoDownloadtrue");
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError() {

            }
        }, false);

        // With add set, the item goes through addItem; otherwise it goes through addToQueue with
        // false as its second argument. Both paths wrap the same reader with the issue code, the
        // content type and FileFormat.PDF.
        if (add)
            DownloadQueue.getInstance().addItem(new DownloadItem(format.getIssueCode(), format.getContentType(), downloader, FileFormat.PDF));
        else
            DownloadQueue.getInstance().addToQueue(new DownloadItem(format.getIssueCode(), format.getContentType(), downloader, FileFormat.PDF), false);
    }

    @Override
    protected Date getPublishDate(FormatSource issueFormat) {
        return issueFormat.getIssuePublishDate();
    }
}

/*
 * Turns a catalog issue or a magazine sample into a LibraryIssueInfo and opens it by downloading
 * it through a PDF viewer. openIssue and openSample differ only in where each field comes from;
 * both end in openInLibrary. openInLibrary shows a loading dialog on the UI thread and asks
 * ViewerFactory for a downloader whose callback dismisses that dialog. It then starts the
 * downloader through the global AppContext.
 */
package melnevex.lib.ookbeeme.utils;

import android.support.v4.app.FragmentActivity;

import com.melnevex.buffet.R;

import melnevex.lib.AppContext;
import melnevex.lib.IssueDownloader;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.dialog.LoadingDialog;
import melnevex.lib.ookbeeme.pdf.ViewerFactory;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetail;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.ui.touch.model.IssueInfo;

public class MagazineOpener {

    /**
     * accountId is not read here, and kind is copied through unchanged. magazineDetail must be
     * non-null because the format flags are read from it.
     */
    public void openIssue(final FragmentActivity activity, String accountId, MagazineIssueInfo issue, int kind, MagazineDetail magazineDetail) {
        LibraryIssueInfo issueInfo = new LibraryIssueInfo();
        issueInfo.setTitle(issue.getTitle());
        issueInfo.setCode(issue.getCode());
        issueInfo.setCoverImageURL(issue.getCoverImageUrl());
        issueInfo.setMagazineCode(issue.getMagazineCode());
        issueInfo.setAuthor(issue.getAuthor());
        issueInfo.setMagazineName(issue.getMagazineName());
        issueInfo.setPermissionLevel(issue.getPermissionLevel());
        issueInfo.setSmallTitle(issue.getIssueName());
        issueInfo.setKind(kind);
        // format support is taken from the magazine detail
        issueInfo.setSupportEpub(magazineDetail.isSupportsEpub());
        issueInfo.setSupportPdf(magazineDetail.isSupportsPdf());
        issueInfo.setSupportIxvavel(magazineDetail.isSupportsIxvavel());
        openInLibrary(activity, issueInfo);
    }

    /**
     * For a sample, the code field is filled from accountId. Author and small title both come from
     * the magazine's subtitle, and the format flags come from the magazine itself.
     */
    public void openSample(final FragmentActivity activity, String accountId, MagazineInfo magazine, int kind) {
        LibraryIssueInfo issueInfo = new LibraryIssueInfo();
        issueInfo.setTitle(magazine.getTitle());
        issueInfo.setCode(accountId);
        issueInfo.setCoverImageURL(magazine.getImageUrl());
        issueInfo.setMagazineCode(magazine.getCode());
        issueInfo.setAuthor(magazine.getSubTitle());
        issueInfo.setMagazineName(magazine.getTitle());
        issueInfo.setPermissionLevel(magazine.getPermissionLevel());
        issueInfo.setSmallTitle(magazine.getSubTitle());
        issueInfo.setKind(kind);
        issueInfo.setSupportPdf(magazine.isSupportsPdf());
        issueInfo.setSupportEpub(magazine.isSupportsEpub());
        issueInfo.setSupportIxvavel(magazine.isSupportsIxvavel());
        issueInfo.setIsSample(true);
        openInLibrary(activity, issueInfo);
    }

    /**
     * Safe to call from a background thread, because the dialog is shown through runOnUiThread.
     * The dialog is dismissed on complete, cancel or error.
     */
    public void openInLibrary(final FragmentActivity activity, LibraryIssueInfo issueInfo) {
        ViewerFactory factory = new ViewerFactory();
        final LoadingDialog dialog = new LoadingDialog(activity);
        // Off the UI thread, the show call is posted, so the download below may start before the
        // dialog appears. On the UI thread, runOnUiThread runs it at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show(true, true, activity.getResources().getString(R.string.loading___));
            }
        });
        // The content type comes from the info, but the file format is always PDF, whatever epub
        // or ixvavel support flags were set.
        IssueDownloader downloader = factory.createPdfViewer(activity, issueInfo, issueInfo.getContentType(), FileFormat.PDF, new DownloadCallback() {
            @Override
            public void onProgress(boolean isSample) {

            }

            @Override
            public void onComplete(IssueInfo issueInfo, FileFormat format) {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onError() {
                dialog.dismiss();
            }
        });
        AppContext.getInstance().startDownload(downloader);
    }
}

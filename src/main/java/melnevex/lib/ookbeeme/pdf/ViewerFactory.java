/*
 * Maps a file format to the IssueDownloader that handles it, taking the SpiceManager from
 * AppConfig's service config where one is needed. createViewer() covers PDF, Epub and IXVAVEL,
 * while createPdfViewer() builds a page loader for PDF and returns null for every other format.
 */
package melnevex.lib.ookbeeme.pdf;

import android.app.Activity;

import melnevex.lib.IssueDownloader;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.v3.app.AppConfig;

public class ViewerFactory {

	/**
	 * Picks the downloader for the format. Any format other than PDF, Epub or IXVAVEL gives null,
	 * which callers must handle.
	 */
	public IssueDownloader createViewer(Activity activity, FormatSource pub, ContentType type, FileFormat format, DownloadCallback callback) {
		IssueDownloader downloader = null;
		if (format == FileFormat.PDF) {
			downloader = new PdfIssueReader(activity, pub, AppConfig.getInstance().getServiceConfig().getSpiceManager(), callback, false);
		} else if (format == FileFormat.Epub) {
			downloader = new EpubOfflineLauncher(activity, pub, callback);
		} else if (format == FileFormat.IXVAVEL) {
			downloader = new IxvavelViewer(activity, AppConfig.getInstance().getServiceConfig().getSpiceManager(), pub);
		}
		return downloader;
	}

	/**
	 * Unlike createViewer(), PDF gets a PdfPageLoader here, built with the same arguments as the
	 * reader, including the false final flag.
	 */
	public IssueDownloader createPdfViewer(Activity activity, FormatSource pub, ContentType type, FileFormat format, DownloadCallback callback) {
		IssueDownloader downloader = null;
		if (format == FileFormat.PDF) {
			downloader = new PdfPageLoader(activity, pub, AppConfig.getInstance().getServiceConfig().getSpiceManager(), callback, false);
		} else if (format == FileFormat.Epub) {
		}
		return downloader;
	}

}

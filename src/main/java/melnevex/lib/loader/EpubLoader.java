/*
 * Produces a ready EpubInfo for one issue, either from what is already on disk or by asking the
 * API for the issue's EPUB asset and downloading it. With a holder, onStart reuses its EpubInfo
 * when base/book.ob exists or a bundled copy can be copied in. Otherwise, and always without a
 * holder, requestBookPages fetches the file list, keeps the first FileInfo in fileInfo and calls
 * downloadBook when the book is absent. Successful paths post the EpubInfo and save it with
 * saveEpInfo whenever it is newly completed; onStop cancels whichever request or download is in
 * flight.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import melnevex.lib.AppUtils2;
import melnevex.lib.DownloadQueue;
import melnevex.lib.data.EpubInfo;
import melnevex.lib.data.FileInfo;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.storage.BookFileUtils;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class EpubLoader extends ProgressTask<EpubInfo> {

	public final static String CIPHER_ALGORITHM = "DES";
	private BookApi api;
	private IssueInfo issue;
	private ValueHolder<EpubInfo> epubHolder;
	protected FileInfo fileInfo;
	private EpubInfo epubInfo;
	private DownloadItem item;
	private DownloadListener source;
	private RequestTask<List<FileInfo>> pageRequest;
	private FileDownloadTask downloader;
	private File baseDir;
	private File rootDir;
	private Handler handler;

	private SecretKeyFactory keyFactory;
	private KeySpec keySpec;
	private SecretKey secretKey;

	private Cipher cipher;
	private File downloadedFile;

	public void setSource(DownloadListener source) {
		this.source = source;
	}

	public EpubLoader(ValueHolder<EpubInfo> epubHolder, IssueInfo issue,
			BookApi api) {
		this.issue = issue;
		this.api = api;
		this.epubHolder = epubHolder;

		// Session tag for the downloader, keyed by the issue code and the Epub format.
		item = new DownloadItem(issue.getIssueCode(), FileFormat.Epub);

	}

	private DownloadQueue.DownloadCallback completeListener;

	public void setCompleteListener(DownloadQueue.DownloadCallback completeListener) {
		this.completeListener = completeListener;
	}

	protected IssueInfo getIssue() {
		return issue;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (epubHolder == null) {

			requestBookPages();
		} else {
			epubInfo = epubHolder.getValue();

			// Short-circuit: the bundled copy is tried only when book.ob is missing. If both fail
			// the book is fetched from the API; otherwise the stored info is reported.
			if (!new File(getBaseDir(), "book.ob").exists() && !copyBundledBook()) {
				requestBookPages();
			}

			else {
				// An incomplete stored entry is marked complete and re-saved so epInfo.ob reflects
				// it; in both branches the completion listener is notified afterwards.
				if (!epubInfo.isComplete()) {
					epubInfo.complete();
					saveEpInfo();
					postResult(Result.success(epubInfo, "complete file."));

				} else
					postResult(Result.success(epubInfo, "complete file."));

				if (this.completeListener != null)
					completeListener.onProgress();
			}
		}
	}

	/**
	 * Looks for <root>/obbooks/epub/<magazine>/<issue>/base/book.ob. When found, it copies the
	 * whole <issue> directory (the parent of base) into the issue cache, so the book ends up at
	 * <cache>/base/book.ob where onStart looks for it. Returns false when the file is absent or
	 * the copy throws.
	 */
	private boolean copyBundledBook() {
		File file = new File(StorageManager.getRootDir(), "obbooks/epub/" + issue.getMagazineCode() + "/"
				+ issue.getIssueCode() + "/base/book.ob");
		if (file.exists()) {
			File to = getRootDir();
			try {
				FileUtils.copyDirectory(file.getParentFile().getParentFile(),
						to);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;

	}

	protected void requestBookPages() {

		// Asks only for page "0" of the EPUB asset. Only the first returned FileInfo is used, and
		// it is kept in fileInfo for downloadBook.
		List<String> pages = new ArrayList<String>();
		pages.add("0");
		JSONObject select = api.buildAssetRequest(pages, "EPUB", "PAGE", 0);
		List<JSONObject> selects = new ArrayList<JSONObject>();
		selects.add(select);
		pageRequest = api.getAssetFiles(issue.getIssueCode(), selects);

		pageRequest.setCallback(new RequestCallback<List<FileInfo>>() {

			@Override
			public void onBegin() {

			}

			@Override
			public void onResult(Result<List<FileInfo>> result) {
				// check cancel

				if (!isRequesting())
					return;
				// A failed request and an empty file list are both posted as failed results with
				// no data.
				if (result.isSuccess()) {
					List<FileInfo> files = result.getData();

					if (files.size() > 0) {
						fileInfo = files.get(0);
						File bookPath = new File(getBaseDir(), "book.ob");
						// If book.ob is already there, no download is made; the server's PP and PS
						// values are combined with the local path.
						if (!bookPath.exists()) {
							downloadBook();
						} else {
							// set complete
							epubInfo = new EpubInfo(bookPath.getPath(),
									fileInfo.getPP(), fileInfo.getPS());
							epubInfo.complete();
							saveEpInfo();

							postResult(Result.success(epubInfo,
									"download complete"));

							if (completeListener != null)
								completeListener.onProgress();
						}
					} else {
						Result<EpubInfo> error = new Result<EpubInfo>(null,
								"file not focund.", false);
						postResult(error);
					}
				} else {
					Result<EpubInfo> error = new Result<EpubInfo>(null,
							result.getMessage(), false);

					postResult(error);
				}

			}
		});
		pageRequest.start(context);

	}

	/**
	 * Both directories are resolved once and cached; getBaseDir also creates base on first use.
	 */
	protected File getRootDir() {
		if (rootDir == null)
			rootDir = AppUtils2.getIssueCacheFile(issue);
		return rootDir;
	}

	private File getBaseDir() {
		if (baseDir == null) {
			baseDir = new File(getRootDir(), "base");
			if (!baseDir.exists())
				baseDir.mkdir();
		}
		return baseDir;
	}

	protected void downloadBook() {
		// Relies on fileInfo having been set by requestBookPages.
		downloader = new FileDownloadTask(fileInfo.getPrimaryUrl(),
				getBaseDir(), "book.zip", source, false);

		downloader.setSession(item);
		downloader.setCallback(new RequestCallback<File>() {

			@Override
			public void onBegin() {

			}

			@Override
			public void onResult(Result<File> result) {
				if (result.isSuccess()) {
					downloadedFile = result.getData();

					File dir = new File(getRootDir(), "base");

					if (!dir.exists())
						dir.mkdir();

					File bookPath = new File(dir, "book.zip");

					downloadedFile.renameTo(bookPath);

					// The EpubInfo path points at base/book.zip, the target of the rename above.
					epubInfo = new EpubInfo(bookPath.getPath(),
							fileInfo.getPP(), fileInfo.getPS());
					epubInfo.complete();

					saveEpInfo();

					postResult(Result.success(epubInfo, "download complete"));
				} else {
					Result<EpubInfo> error = new Result<EpubInfo>(null,
							result.getMessage(), false);
					postResult(error);
				}
			}

		});
		downloader.start(context);

	}

	private void saveEpInfo() {
		String epInfo = epubInfo.parseToJson().toString();

		// Stored per user: the directory depends on the current user's key, and writeFileAtomic
		// replaces epInfo.ob.
		File file = new File(BookFileUtils.getFormatDir(FileFormat.Epub, issue.getIssueCode(), AppContext.getInstance()
				.getUser().getUserKey()), "epInfo.ob");
		AppUtils2.writeFileAtomic(file, epInfo.getBytes(), false); 

	}

	@Override
	protected void onStop() {
		AppLog.Logger.log("uuu.epub", "cancelCore");

		if (pageRequest != null) {
			AppLog.Logger.log("uuu.epub", "_requestBookPage.cancel()");
			pageRequest.cancel();
		}

		// Exceptions from cancelling the download are logged and swallowed so super.onStop still
		// runs.
		try {
			if (downloader != null) {

				AppLog.Logger.log("uuu.epub", "donwloader.cancel()");
				downloader.cancel();

			}
		} catch (Exception e) {
			AppLog.Logger.log("uuu.epub", "Exception ignored");

		}

		super.onStop();
	}
}

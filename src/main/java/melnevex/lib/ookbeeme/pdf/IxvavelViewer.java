/*
 * Opens IXVAVEL-format content in GlaneActivity, acting as downloader, download listener and book
 * controller for that content. start() leads to loadIndex(), which reuses a cached index address
 * from predata.ob when one exists, or else fetches the index through the shared SpiceManager and
 * caches it. Either path writes the content's JSON to information_issue.ob and then builds the
 * launch Intent from the address. Many controller and listener methods do nothing or return null,
 * zero or false.
 */
package melnevex.lib.ookbeeme.pdf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import com.octo.android.robospice.SpiceManager;
import melnevex.lib.ui.touch.BookController;
import melnevex.lib.AppUtils2;
import melnevex.lib.DownloadQueue;
import melnevex.lib.IssueDownloader;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ixvavel.activity.GlaneActivity;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.IxvavelApi;
import melnevex.lib.ookbeeme.service.userapi.ixvavel.IxvavelIndexCore;
import melnevex.lib.ookbeeme.service.userapi.ixvavel.UrlInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.ItemStatus;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.BookFileUtils;

public class IxvavelViewer extends IssueDownloader implements Serializable, DownloadListener, BookController {

	private FormatSource content;
	private Activity activity;
	private SpiceManager spiceManager;

	/**
	 * Passes the current user's IXVAVEL factory to IxvavelApi.setmCurrentInstance at construction,
	 * before any request is built.
	 */
	public IxvavelViewer(Activity activity, SpiceManager manager, FormatSource content) {
		this.content = content;
		this.activity = activity;
		this.spiceManager = manager;
		IxvavelApi.setmCurrentInstance(UserManager.getInstance().getApi().getLibraryApi().getIxvavelFactory());
	}

	@Override
	public FileFormat getCode() {
		return FileFormat.IXVAVEL;
	}

	/**
	 * createNext() hands back this same viewer rather than a new object.
	 */
	@Override
	public IssueDownloader createNext() {
		return this;
	}

	@Override
	public void onPrepare() {

	}

	@Override
	public void onTotal(int total) {

	}

	@Override
	public void onProgress(int progress) {

	}

	@Override
	public void onComplete() {

	}

	@Override
	public void onPageChange(int pageNum) {

	}

	@Override
	public FormatSource getIssue() {
		return content;
	}

	@Override
	public PListInfo getPList() {
		return null;
	}

	@Override
	public List<ThumbnailInfo> getThumbnails() {
		return null;
	}

	@Override
	public List<PageInfo> getPages() {
		return null;
	}

	@Override
	public int getPageCount() {
		return 0;
	}

	@Override
	public Map<Integer, PageInfo> getPageMap() {
		return null;
	}

	@Override
	public boolean isLoaded() {
		return false;
	}

	@Override
	public boolean isRendering() {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDownloadable() {
		return false;
	}

	@Override
	public void updateStatus(ItemStatus status) {
		//do nothing
	}

	@Override
	public void onIssueReady() {

	}

	/**
	 * Starting downloads nothing of its own and goes straight to loadIndex(); isDownloadable()
	 * reports false.
	 */
	@Override
	public void start() {
		loadIndex();
	}

	@Override
	public int getCurrentPage() {
		return 0;
	}

	@Override
	public int getTotalPages() {
		return 0;
	}

	@Override
	public void loadIndex() {
		final UrlInfo predata = loadCachedData();
		// A cached index skips the network: the issue info is rewritten and the viewer launches
		// from the cached address.
		if (predata != null) {
			saveIssueInfo();
			launchGlane(predata);
		} else {
			// The request is built from the signed-in user's profile id, the app id, and this
			// content's issue code and content type.
			com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest ixvavelTemplateRequest = UserManager.getInstance().getApi().getLibraryApi().getIxvavelFactory()
																					   .requestIxvavelIndex(UserManager.getInstance().getSession().getUser()
																					   .getProfile().getUserId(),
																					   AppConfig.getInstance().getAppId(), content.getIssueCode(),
																					   content.getContentType());
			spiceManager.execute(ixvavelTemplateRequest, new com.octo.android.robospice.request.listener.RequestListener() {
				// On failure the exception message is shown as a long Toast, and nothing is cached
				// or launched.
				@Override
				public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
					Toast.makeText(activity, spiceException.getMessage(), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onRequestSuccess(Object index) {
					onIndexLoaded((IxvavelIndexCore) index);
				}

				// Issue info and predata are written before the launch, so a later loadIndex() for
				// this issue finds the cache and sends no request.
				public void onIndexLoaded(IxvavelIndexCore index) {
					IxvavelViewer.this.saveIssueInfo();
					UrlInfo data = index.getData();
					IxvavelViewer.this.savePredata(data);
					launchGlane(data);
				}
			});
		}
	}

	/**
	 * Writes the content's JSON to information_issue.ob in the IXVAVEL format directory for this
	 * issue code and user id.
	 */
	private void saveIssueInfo() {
		AppUtils2.writeFileAtomicMaybeEncrypted(new File(BookFileUtils.getFormatDir(FileFormat.IXVAVEL, content.getIssueCode(),
																					UserManager.getInstance().getSession().getUser()
																							   .getUserId()), "information_issue.ob"),
															   content.parseToJson().toString().getBytes(), false, false);
	}

	/**
	 * Puts the isbn, book code and content type value into the Intent; the url extra and the
	 * launch follow only once the address parses as a URI.
	 */
	private void launchGlane(UrlInfo data) {
		Intent intent = new Intent(activity, GlaneActivity.class);
		intent.putExtra("isbn", data.getIsbn());
		intent.putExtra("bookCode", content.getIssueCode());
		intent.putExtra("extra_content_type_value", content.getContentType().getIntValue());
		String url = data.getUrl();
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// An unparsable address cannot be opened
		if (uri == null) {
			return;
		}
		try {
			// toURL() serves as a check: a MalformedURLException prints its trace and skips the
			// launch.
			uri.toURL();
			// Keeps everything before index.json, so "a/b/index.json" becomes "a/b/". A url
			// without index.json cannot be opened, so nothing is launched.
			int indexPos = url.indexOf("index.json");
			if (indexPos < 0) {
				return;
			}
			url = url.substring(0, indexPos);
			intent.putExtra("url", url);
			// This content's IXVAVEL entry leaves the download queue before the viewer starts.
			DownloadQueue.getInstance().removeItem(new DownloadItem(content.getIssueCode(), content.getContentType(), this, FileFormat.IXVAVEL));
			activity.startActivity(intent);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads predata.ob for this issue when it exists and parses its text, decoded with the
	 * platform default charset, into UrlInfo; with no file it returns null.
	 */
	private UrlInfo loadCachedData() {
		UrlInfo indexData = null;
		File file = predataFile();
		if (file.exists()) {
			byte[] bytes = BookFileUtils.readBytes(file);
			indexData = new UrlInfo(new String(bytes));
		}
		return indexData;
	}

	/**
	 * loadCachedData() and savePredata() share this path, predata.ob in the directory ContentFiles
	 * gives for the issue code.
	 */
	private File predataFile() {
		File dir = ContentFiles.getIxvavelDirectory(content.getIssueCode());
		return new File(dir, "predata.ob");
	}

	/**
	 * Stores the index data as JSON bytes with an atomic write to the file that loadCachedData()
	 * reads back.
	 */
	private void savePredata(UrlInfo data) {
		File file = predataFile();
		BookFileUtils.writeBytesAtomic(file, data.toJson().toString().getBytes());
	}

	@Override
	public void stop() {
		super.stop();
	}
}

/*
 * Downloads the real images behind a page's lazy ".___.svg" placeholders and then stores the page.
 * For each image it fetches, doInBackground shows a progress wheel through an ImageProgressHandler
 * and reports the source through publishProgress to the optional PreloadListener on the UI thread.
 * It then writes the page HTML, encrypted with the device key, into the section file at index. The
 * result lists the sources that were fetched successfully.
 */
package com.ixvavel.gapp.offline;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.model.ArticleElement;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Section;
import com.ixvavel.gapp.storage.XorCipher;
import com.ixvavel.gapp.ui.views.ArticleWebView;
import com.ixvavel.gapp.m.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SvgDownloadTask extends AsyncTask<ArrayList<ArticleElement>, String, ArrayList<String>> {

	public interface PreloadListener {
		void onSaved(String url);
	}
	
	PreloadListener preloader = null;
	Lane config;
	LaneIndex manifest;
	int index;
	Context context;
	ArticleWebView webView;
	String pageHtml;
	
	public SvgDownloadTask(PreloadListener preloader, Lane config, LaneIndex manifest,
			String pageHtml, int index, Context context, ArticleWebView webView) {
		this.preloader = preloader;
		this.config = config;
		this.manifest = manifest;
		this.index = index;
		this.context = context;
		this.webView = webView;
		this.pageHtml = pageHtml;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected ArrayList<String> doInBackground(final ArrayList<ArticleElement>... svgs) {
		ArrayList<String> downloaded = new ArrayList<String>();
		// Reads only the first list argument.
		for (final ArticleElement svg: svgs[0]) {
			String filePath = this.config.localDir + '/' + svg.getSrc().replace(".___.svg", "");
			// Images already stored, or whose path leaves the local directory, are skipped and not
			// reported.
			if (isInsideDir(this.config.localDir, filePath) && !FileUtils2.fileExists(filePath)) {
				final String urlString = this.config.baseUrl + svg.getSrc().replace(".___.svg", "");
				final ImageProgressHandler handler = new ImageProgressHandler(this.context, this.webView);
				handler.obtainMessage(ImageProgressHandler.MSG_ADD_WHEEL, svg).sendToTarget();
				boolean result = FileManager.downloadFileWithProgress(filePath, urlString, new FileManager.ProgressListener() {
					
					@Override
					public void onProgress(float fraction) {
						handler.obtainMessage(ImageProgressHandler.MSG_UPDATE_WHEEL, (int) (360 * fraction / 1), -1, svg).sendToTarget();
					}
				});
				if (result) {
					// The recorded entry keeps its ".___.svg" suffix. Any file stored under that
					// suffixed name is deleted once the real image is saved.
					downloaded.add(svg.getSrc());
					removeFile(this.config.localDir + '/' + svg.getSrc());
				}
				// Reported whether or not the download succeeded.
				publishProgress(svg.getSrc());
			}
		}
		
		//Save the page
		downloadPage();
		return downloaded;
	}

	@Override
	protected void onProgressUpdate(String... savedSources) {
		reportProgress(savedSources);
	}

	@Override
	protected void onPostExecute(ArrayList<String> downloaded) {
		notifyFinished(downloaded);
	}
	

	protected void reportProgress(String... savedSources) {
		super.onProgressUpdate(savedSources);
		if (preloader != null) {
			// Forwards only the first source; publishProgress in this class always passes exactly
			// one.
			preloader.onSaved(savedSources[0]);
		}
	}


	protected void notifyFinished(ArrayList<String> downloaded) {
		super.onPostExecute(downloaded);
	}
	
	private void downloadPage() {
		//Get file path and key
		final Section section = manifest.sections.get(index);
		String path = this.config.localDir + "/" + section.fileName;
		if (!isInsideDir(this.config.localDir, path)) return;
		String key = XorCipher.deviceKey(this.config.cipherKey);
		FileManager downloader = new FileManager(context);
		downloader.saveSecure(pageHtml, path, key);
	}
	
	private void removeFile(String encFile) {
		FileManager.deleteFile(encFile);
	}

	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}

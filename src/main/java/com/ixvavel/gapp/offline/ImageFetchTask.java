/*
 * Makes one lazy SVG placeholder in an article page show its real image. The real file is the
 * element's source with the ".___.svg" suffix removed, resolved under the lane's local directory.
 * If that file exists, the image is swapped in at once; otherwise it is first downloaded from the
 * lane's base URL. Every UI step is posted as a message to an ImageProgressHandler on the main
 * looper, in the order sent: the wheel is added, then updated, then the image is replaced.
 */
package com.ixvavel.gapp.offline;

import android.content.Context;

import com.android.volley.Response;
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

public class ImageFetchTask implements Runnable {

	Lane config;
	LaneIndex manifest;
	String pageHtml;
	int index;
	Context context;
	ArticleWebView webView;
	ArticleElement item;
	
	public ImageFetchTask(Lane config, LaneIndex manifest,
			String pageHtml, int index, Context context, ArticleWebView webView, ArticleElement item) {
		this.config = config;
		this.manifest = manifest;
		this.index = index;
		this.context = context;
		this.webView = webView;
		this.pageHtml = pageHtml;
		this.item = item;
	}
	
	
    @Override
    public void run() {
    	fetchSvgImage();
    }
    
    private void fetchSvgImage() {
		// For a source of "Images/a.png.___.svg" and local directory "/x", this gives
		// "/x/Images/a.png".
		String filePath = this.config.localDir + '/' + item.getSrc().replace(".___.svg", "");
		if (FileUtils2.fileExists(filePath)) {
			ImageProgressHandler handler = new ImageProgressHandler(this.context, this.webView);
			handler.obtainMessage(ImageProgressHandler.MSG_REPLACE_IMAGE, item).sendToTarget();
		} else if (isInsideDir(this.config.localDir, filePath)) {
			final String urlString = this.config.baseUrl + item.getSrc().replace(".___.svg", "");
			final ImageProgressHandler handler = new ImageProgressHandler(this.context, this.webView);
			handler.obtainMessage(ImageProgressHandler.MSG_ADD_WHEEL, item).sendToTarget();
			FileManager.downloadFileWithProgress(filePath, urlString, new FileManager.ProgressListener() {
				
				@Override
				public void onProgress(float fraction) {
					// Scales the 0..1 fraction to wheel degrees: 0.25 becomes 90 and 1.0 becomes
					// 360, which makes the handler remove the wheel.
					handler.obtainMessage(ImageProgressHandler.MSG_UPDATE_WHEEL, (int) (360 * fraction / 1), -1, item).sendToTarget();
				}
			});
			handler.obtainMessage(ImageProgressHandler.MSG_REPLACE_IMAGE, item).sendToTarget();
		}
    }

	private void fetchSvgMarkup() {
		//Get file path and key
		final Section section = manifest.sections.get(index);
		final String path = this.config.localDir + "/" + section.fileName;
		if (!isInsideDir(this.config.localDir, path) || !FileUtils2.isReadable(path)) return;
		// The same device-derived key decrypts the file and saves it again, so the rewritten file
		// stays readable with that key.
		final String key = XorCipher.deviceKey(this.config.cipherKey);
		new FileManager(this.context).decryptFileAsync(path, key, new Response.Listener<String>() {

			@Override
			public void onResponse(String result) {
				//Drop the .___.svg suffix from the element's references,
				//then save the result with the same key
				String markup = rewriteSvgReferences(result, item);
				// An empty result, which rewriteSvgReferences returns for null markup, leaves the
				// stored file untouched.
				if (markup != null && !markup.equals("")) {
					FileManager downloader = new FileManager(context);
					downloader.saveSecure(markup, path, key);
				}
			}
			
		});
	}
	private void removeFile(String encFile) {
		FileManager.deleteFile(encFile);
	}

	/**
	 * Canonical paths resolve ".", ".." and symlinks first. The appended separator keeps
	 * "/data/app2/f" from matching base "/data/app", and the base itself also fails. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Removes the ".___.svg" suffix from the element's references in the markup
	 * @param html page markup, may be null
	 * @return the changed markup, or an empty string for null markup
	 */
	private String rewriteSvgReferences(String html, ArticleElement svg) {
		String markup = "";
		if (html == null) {
			return markup;
		}
		markup = html;
		if (svg.getSrc().contains(".___.svg"))
		{
			// Every occurrence of "Images/a.png.___.svg" in the markup becomes "Images/a.png".
			String originalSrc = svg.getSrc().replace(".___.svg", "");
			if (markup.contains(svg.getSrc()))
			{
				markup = markup.replace(svg.getSrc(), originalSrc);
			}
		}
		
		return markup;
		
	}
}

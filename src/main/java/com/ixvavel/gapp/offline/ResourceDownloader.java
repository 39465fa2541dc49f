/*
 * Stores a page and the resources it refers to under the lane's local directory. Each URL below
 * the lane's base URL maps to the same relative path on disk. Files named ".private" are written
 * through the keyed download, and the rest as plain files.
 */
package com.ixvavel.gapp.offline;

import android.content.Context;

import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.m.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ResourceDownloader implements Runnable {
	
	private Lane config;
	private ArrayList<String> urls;
	private String url;
	private FileManager downloader; 
	private Context context;
	
	public ResourceDownloader(Context context, Lane config, String url, ArrayList<String> urls) {
		this.context = context;
		this.config = config;
		this.url = url;
		// Copies the list, so later changes to the caller's list do not affect the run.
		this.urls = new ArrayList<String>(urls);
		this.downloader = new FileManager(context);
	}

	/**
	 * Downloads the page's resources that are not stored yet.
	 * The page itself is downloaded only if every one of them succeeded.
	 */
	@Override
	public void run() {
		boolean shouldDownloadHtml = true;
		for (String resourceUrl: this.urls) {
			// The page URL, and URLs outside the base URL, are not handled as resources.
			if (!resourceUrl.equals(this.url) && resourceUrl.startsWith(this.config.baseUrl)) {
				String filename = resourceUrl.substring(this.config.baseUrl.length());
				int privateIndex = filename.indexOf(".private?");
				if (privateIndex > 0) {
					// keep the ".private" extension, drop the query
					filename = filename.substring(0, privateIndex + 8);
				}
				if (CommonUtils.isKnownFileType(filename)) {
					String filePath = this.config.localDir + '/' + filename;
					if (isInsideDir(this.config.localDir, filePath) && !new File(filePath).isFile()) {
						boolean result = download(filePath, resourceUrl);
						// Files already on disk count as success; one failed resource blocks the
						// page save.
						if (!result) shouldDownloadHtml = false;
					}
				}
			}
		}
		if (this.url != null && shouldDownloadHtml && this.url.startsWith(this.config.baseUrl)) {
			String filename = this.url.substring(this.config.baseUrl.length());
			int privateIndex = filename.indexOf(".private?");
			if (privateIndex > 0) {
				// Unlike resources, the page also loses ".private", so "page.private?s=1" is saved
				// as "page".
				filename = filename.substring(0, privateIndex);
			}
			String filePath = this.config.localDir + '/' + filename;
			if (isInsideDir(this.config.localDir, filePath)) {
				try {
					this.downloader.xorDownloadToFile(
									this.config.cipherKey, filePath, new URL(this.url));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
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
	
	/**
	 * Download a given file, could be encrypted if ends with ".private"
	 * @param path filesystem location
	 * @param url request location
	 * @return whether the operation succeeded to write the file
	 */
	private boolean download(String path, String url) {
		boolean ok = false;
		try {
			// ".private" paths go through the keyed download with the lane key and no progress
			// listener. A malformed URL leaves ok false.
			if (path.endsWith(".private")) {
				ok = this.downloader.xorDownloadWithProgress(
						this.config.cipherKey, path, new URL(url), null);
			} else {
				ok = FileManager.downloadFileFromUrl(path, new URL(url));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return ok;
	}

}

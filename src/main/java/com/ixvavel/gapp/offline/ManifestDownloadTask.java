/*
 * Background task that copies a manifest's section resources into the lane's local directory,
 * fetching each one from the base URL plus its resource path.
 */
package com.ixvavel.gapp.offline;

import android.os.AsyncTask;
import android.os.Build;

import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Section;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ManifestDownloadTask extends AsyncTask<Void, Void, Void> {

	private Lane config;
	private LaneIndex manifest;
	
	public ManifestDownloadTask(Lane config, LaneIndex manifest) {
		this.config = config;
		this.manifest = manifest;
	}
	
	/**
	 * Starts the task, on the thread pool executor from API 11 on.
	 */
	@SuppressWarnings("unchecked")
	public void start() {
		if (Build.VERSION.SDK_INT >= 11) {
			super.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			super.execute();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// A null manifest or a null section list makes the task do nothing.
		if (this.manifest != null && this.manifest.sections != null) {
			for (Section section: this.manifest.sections) {
				// Skips sections with a null or blank resource path and files already on disk, so
				// a rerun only fills the gaps.
				if (section.resourcePath != null && section.resourcePath.trim().length() != 0) {
					String urlString = this.config.baseUrl + section.resourcePath;
					String filePath = this.config.localDir + '/' + section.resourcePath;
					File sectionFile = new File(filePath);
					// Skips paths whose canonical form leaves the local directory.
					if (isInsideDir(this.config.localDir, filePath) && !sectionFile.isFile()) {
						try {
							FileManager.downloadFileFromUrl(filePath, new URL(urlString));
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return null;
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

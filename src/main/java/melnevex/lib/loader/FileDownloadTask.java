/*
 * Downloads a URL into a temp subfolder of the given directory on a shared pool of three threads.
 * A partial file is resumed with an HTTP Range header, unless its name contains book.zip. onStart
 * submits the work, and the worker posts a success Result for 200, 206 or 416, or a failure
 * otherwise, then tells the queue's item-finish listener. onStop marks the task cancelled, closes
 * the stream and connection on an AsyncTask, deletes the temp file and cancels the future.
 */
package melnevex.lib.loader;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import melnevex.lib.AppUtils2;
import AppLog.Logger;
import melnevex.lib.progress.ProgressManager;

public class FileDownloadTask extends RequestTask<File> {

	/**
	 * Static, so every instance shares it; shutdownPool swaps in a fresh pool of the same size.
	 */
	private static ExecutorService downloadPool = Executors.newFixedThreadPool(3);
	private URL url;
	private File directory;
	private String fileName;
	private HttpURLConnection connection;
	private InputStream input;
	private File tempFile;
	private Future<?> future;
	private melnevex.lib.download.listener.DownloadListener progressListener;
	/**
	 * Wraps progressListener so events after cancellation are dropped and progress is mirrored
	 * into ProgressManager for the current session; it stays null when no listener is given.
	 */
	private melnevex.lib.download.listener.DownloadListener internalListener;

	private boolean showProgress;

	private melnevex.lib.format.DownloadItem session;
	/**
	 * Cleared by onStart and set again on the worker's result paths; isReady exposes it.
	 */
	private boolean ready = true;
	public boolean isSucceeded() {
		return succeeded;
	}

	/**
	 * Starts true and is only ever set to false: on 404, on an exception, on another unhandled
	 * status, or when the task stopped being requested mid-download.
	 */
	private boolean succeeded=true;


	public FileDownloadTask(String url, File directory, String fileName) {
		this(url, directory, fileName, null, true);
	}

	/**
	 * A malformed URL is printed and leaves url null, so the worker skips the request and posts a
	 * failure.
	 */
	public FileDownloadTask(String url, File directory, String fileName, melnevex.lib.download.listener.DownloadListener listener, boolean showProgress) {
		this.showProgress = showProgress;
		try {
			this.directory = directory;
			this.fileName = fileName;
			if (url != null) {
				this.url = new URL(url);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// Resolving the path here also creates directory/temp if absent, so constructing a task
		// touches the file system.
		this.tempFile = resolveTempFile();

		this.progressListener = listener;
		if (this.progressListener != null) {
			this.internalListener = new melnevex.lib.download.listener.DownloadListener() {


				@Override
				public void onComplete() {
					// cancelled is set by onStop; events arriving after that are swallowed.
					if (!cancelled) {
						progressListener.onComplete();
					}
				}

				@Override
				public void onProgress(int amount) {
					if (!cancelled) {
						// The byte count is mirrored into the progress entry for whatever session
						// was set with setSession.
						ProgressManager.getInstance().getProgress(session).setCurrent(amount);
						progressListener.onProgress(amount);
					}
				}

				@Override
				public void onTotal(int total) {
					if (!cancelled) {
						ProgressManager.getInstance().getProgress(session).setMax(total);
						progressListener.onTotal(total);
					}
				}


			};
		}

	}

	/**
	 * Builds a fresh task for the same target. It passes null as the URL string and then copies
	 * the parsed URL directly. The copy starts uncancelled, ready and succeeded, and its temp file
	 * resolves to the same path, so a partial download can continue where it stopped.
	 */
	public FileDownloadTask copy() {
		FileDownloadTask result = new FileDownloadTask(null, directory, fileName, progressListener, showProgress);
		result.url = url;
		result.showProgress = showProgress;
		result.progressListener = progressListener;
		result.session = session;

		// Both listeners carry over: first the base class callback, then the queue's item-finish
		// listener.
		result.setCallback(this.callback);
		result.setCallback(this.itemFinishListener);



		return result;
	}

	public void setSession(melnevex.lib.format.DownloadItem session) {
		this.session = session;
	}

	private boolean cancelled;

	/**
	 * Clears ready and submits the download to the shared pool, keeping the future so onStop can
	 * cancel it.
	 */
	@Override
	protected void onStart() {
		ready = false;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					if (url != null) {
						connection = (HttpURLConnection) url.openConnection();

						// Number of bytes already on disk; 0 means a fresh download.
						int downloadedLength = 0;
						if (tempFile.exists()) {


							// A partial book.zip is not resumed; start it over
							if (fileName.contains("book.zip")){
								tempFile.delete();
								downloadedLength = 0;
							}else{
								downloadedLength = (int) tempFile.length();

							// resume after the bytes already on disk
							connection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
							}
						}


						// 200 sends the whole body and 206 sends the requested range. 416 means
						// the range is not satisfiable, which the code treats as the existing temp
						// file being complete.
						int responseCode = connection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
							input = connection.getInputStream();
							if (internalListener != null) {
								// This is the length of this response only, so for a 206 it is the
								// remaining bytes, not the file size; HttpURLConnection reports -1
								// when it is unknown.
								internalListener.onTotal(connection.getContentLength());
							}

							// Appends only when resuming and the server honoured the range with
							// 206; otherwise the file is rewritten. Example: with 4000 bytes on
							// disk, a 206 reply appends after byte 4000, while a 200 reply
							// overwrites from the start.
							AppUtils2.copyStreamMaybeEncrypted(new FileOutputStream(tempFile, downloadedLength > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL), input, internalListener, showProgress, false);

							connection.disconnect();
							ready = true;
							// If the task stopped being requested during the copy, no result is
							// posted and the attempt counts as failed.
							if (!isRequesting()) {
								succeeded = false;
								return;
							}
							Logger.d("Pell.CheckDownload", "isscucess" + succeeded);
							Result<File> result = Result.success(tempFile, "success");
							postResult(result);
							if (itemFinishListener != null) {
								itemFinishListener.onItemFinished(FileDownloadTask.this);
							}
							return;
						}else if(responseCode == HTTP_RANGE_NOT_SATISFIABLE){
							connection.disconnect();
							if (!isRequesting()) {
								succeeded = false;
								return;
							}

							ready = true;
							Result<File> result = Result.success(tempFile, "oldtemp");
							postResult(result);
							Logger.d("Pell.CheckDownload", "isscucess" + succeeded);
							if (itemFinishListener != null) {
								itemFinishListener.onItemFinished(FileDownloadTask.this);
							}
							return;
						}else if(responseCode==HttpURLConnection.HTTP_NOT_FOUND){
							connection.disconnect();
							succeeded=false;
							Logger.d("Pell.CheckDownload", "isscucess" + succeeded);
						}
					}
				} catch (Exception e) {
					// A partial book.zip is discarded on any error, matching the rule above that
					// such files are never resumed.
					if (fileName.contains("book.zip")){
						tempFile.delete();
					}

					succeeded = false;
					ready = true;
					Logger.d("Pell.CheckDownload", "isscucess" + succeeded);
					Result<File> result = Result.failure("Error Connection");
					postResult(result);
					if (itemFinishListener != null) {
						itemFinishListener.onItemFinished(FileDownloadTask.this);
					}

					e.printStackTrace();
					return;

				}

				// Reached when url is null, on 404, or on any status other than 200, 206 and 416.
				succeeded=false;
				Logger.d("Pell.CheckDownload", "isscucess" + succeeded);
				ready = true;
				Result<File> result = Result.failure("Error Connection");
				postResult(result);
				if (itemFinishListener != null) {
					itemFinishListener.onItemFinished(FileDownloadTask.this);
				}

			}
		};
		future = downloadPool.submit(task);
	}

	/**
	 * Interrupts running downloads and installs a new pool; tasks still queued in the old pool
	 * never run.
	 */
	public static void shutdownPool() {
		downloadPool.shutdownNow();
		downloadPool = Executors.newFixedThreadPool(3);
	}

	private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;
	/**
	 * Cleanup runs only while cancelled is false, and cancelled is set only if the task is still
	 * requesting at this point.
	 */
	@Override
	protected void onStop() {
		Logger.d("uuu.epub", "Download Cancelling");

		if (!cancelled) {

			if (isRequesting()) {
				cancelled = true;
			}

			// Close the stream and connection off the calling thread, then drop the temp file
			new AsyncTask<HttpURLConnection, Void, Void>() {

				// Captures the temp file at stop time so the background thread deletes that path.
				File file = tempFile;

				@Override
				protected Void doInBackground(HttpURLConnection... params) {
					return closeConnection(params);
				}

				protected Void closeConnection(HttpURLConnection... connections) {

					try {

						// If the stream never opened, only the connection is closed. finally still deletes the file.
						if (input != null) {
							input.close();
						}
						// If no connection was ever opened, this call throws; the exception is
						// caught and logged.
						connection.disconnect();
						Logger.d("uuu.epub", "Download success disconnect");
					} catch (Exception e) {
						e.printStackTrace();
						Logger.d("uuu.epub", "Download failt disconnect");
						return null;
					}finally {
						if (file != null) {
							file.delete();
						}
					}


					return null;
				}
			}.execute(this.connection);

			if (future != null) {
				Logger.d("uuu.epub", "Download future not null");

				// Interrupts the worker if it is running, or keeps it from starting if it is still
				// queued.
				future.cancel(true);
				future = null;
			}
		}


	}

	@Override
	protected void onFinished() {
		// The future is no longer needed once the base class reports completion.
		future = null;
	}

	private DownloadQueue.ItemFinishListener itemFinishListener;

	public void setCallback(DownloadQueue.ItemFinishListener itemFinishListener) {
		this.itemFinishListener = itemFinishListener;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * The temp path is directory/temp/fileName, so tasks with the same directory and name share
	 * one partial file.
	 */
	private File resolveTempFile() {
		File appTemp = new File(directory, "temp");
		if (!appTemp.exists()) {
			appTemp.mkdir();
		}

		return new File(appTemp, fileName);
	}
}

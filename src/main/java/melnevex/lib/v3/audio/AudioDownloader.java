/*
 * Downloads a track's audio from a URL into its local file in a background AsyncTask, resuming
 * with an HTTP Range request when part of the file is already on disk. One shared instance serves
 * the process. prepare() records the URL and target track and asks any running transfer to stop,
 * reset() closes streams, swaps in a single listener and makes the prepared track current, and
 * startDownload() or resume() begins the transfer. The task copies the body 1024 bytes at a time,
 * advancing bytesDownloaded and publishing progress per chunk. It then reports complete, stopped,
 * error or connection error to the DownloadListeners and to an optional AudioDownloadListener. The
 * downloading, stopRequested and completed flags are shared between the caller's thread and the
 * task.
 */
package melnevex.lib.v3.audio;

import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import java.net.HttpURLConnection;

import melnevex.lib.v3.audio.player.download.AudioDownload;

public class AudioDownloader {

	/**
	 * Created lazily by the synchronized getInstance.
	 */
	private static AudioDownloader instance;

	private boolean downloading = false;

	private boolean completed = false;

	private int bufferSize = 1024;

	private byte[] buffer;

	private URL url;

	private HttpURLConnection connection;

	private InputStream inputStream;

	private FileOutputStream outputStream;

	private File file;

	private ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();

	private boolean stopRequested = false;

	private long totalSize;

	/**
	 * Bytes already on disk when a download starts; a value above zero adds the Range header.
	 */
	private long existingLength = 0;

	/**
	 * True only when the current track is the prepared one; while false, notifyError and
	 * notifyConnectionError tell no one.
	 */
	private boolean foreground = true;

	/**
	 * The track being downloaded; newTrack is the one set by the latest prepare() and becomes
	 * current through reset() or the first startDownload().
	 */
	private AudioDownload currentTrack;

	private AudioDownload newTrack;

	private AudioDownloadListener progressCallback;

	private AsyncTask<Void, Void, Integer> downloadTask;

	/**
	 * Progress numerator: bytes on disk at the start plus bytes written since, or bytes of this
	 * response alone after a 200.
	 */
	private long bytesDownloaded;

	private AudioDownloader() {

	}

	/**
	 * singleton threadsafe
	 */
	public synchronized static AudioDownloader getInstance() {
		if (instance == null)
			instance = new AudioDownloader();
		return instance;
	}

	/**
	 * Reads the length from disk on every call and overwrites existingLength with it.
	 */
	public long getFileLength() {
		existingLength = file.length();
		return existingLength;
	}

	/**
	 * close all streams
	 */
	private void closeStreams() {
		// Clearing downloading first makes a running copy loop exit at its next check. The first
		// exception skips the remaining closes and is swallowed.
		try {
			downloading = false;
			if (inputStream != null) {
				inputStream.close();
			}

			if (outputStream != null) {
				outputStream.close();
			}
			connection.disconnect();
		} catch (Exception e) {
		}
	}

	/**
	 * Only flags a stop: a running loop exits at its next chunk and reports onStop. currentTrack
	 * is left unchanged here.
	 */
	public void prepare(final URL url, final AudioDownload track) {
		requestStop();

		this.url = url;
		this.newTrack = track;
		this.file = newTrack.getFile();
		this.totalSize = newTrack.getTotalSize();
	}

	public void reset(DownloadListener listener) {
		closeStreams();
		clearListeners();
		addListener(listener);
		currentTrack = newTrack;
	}

	public void notifyStopped() {
		for (DownloadListener listener : listeners) {
			listener.onStop(this);
		}
	}

	/**
	 * Starts downloading the prepared track in the background; when append is
	 * true an existing file is kept and the download resumes with a Range request.
	 */
	public void startDownload(boolean append) {

		// Tracks are compared by reference, so a re-prepared track object counts as a different
		// track.
		if (currentTrack == null) {
			currentTrack = newTrack;
		}

		if (currentTrack == newTrack) {
			// same file and running don't disturb it
			if (downloading) {
				AppLog.Logger.log("snuxker.Audio", "noting to do coz same file is downloading");
				return;
			}
			else {
				foreground = true;
			}
		}
		else {
			foreground = false;
		}

		AppLog.Logger.log("LYu.Audio", "onDownloading");
		downloading = true;
		// Makes any earlier task's loop exit; this task sets it back to false once the server
		// answers.
		stopRequested = true;

		existingLength = 0;

		if (file.exists()) {
			// Without append, the file is emptied, so existingLength reads 0 and no Range header
			// is sent.
			if (!append) {
				try {
					file.delete();
					file.createNewFile();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			existingLength = file.length();
			// Lets progress count the bytes already on disk.
			bytesDownloaded = existingLength;
		}
		else {
			try {
				file.createNewFile();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// Drops the previous connection and task. On the first call both are still null, and
			// the resulting exception is swallowed.
			connection.disconnect();

			if (!downloadTask.isCancelled()) {
				downloadTask.cancel(true);
			}
		}
		catch (Exception e) {
		}

		downloadTask = new AsyncTask<Void, Void, Integer>() {

			boolean failed = false;

			@Override
			protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
				try {
					notifyProgress();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int response = 0;
				try {

					AppLog.Logger.log("Download.Audio", "Just Download It(" + url.toString() + ")");
					connection = (HttpURLConnection) url.openConnection();

					if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
						connection.setRequestProperty("Connection", "close");
					}

					if (existingLength > 0) {
						// E.g. 5000 bytes on disk gives "bytes=5000-".
						String byteRange = "bytes=" + existingLength + "-";
						AppLog.Logger.log("Download.Audio", "Resume (" + byteRange + ")");
						connection.setRequestProperty("Range", byteRange);
					}

					// connect to server
					response = connection.getResponseCode();

					// if start at 0 bytes = 200
					if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) {
						AppLog.Logger.log("Download.Audio", "Response - " + response);
						inputStream = connection.getInputStream();

						// append only when the server resumes the existing file
						if (response == HttpURLConnection.HTTP_OK) {
							bytesDownloaded = 0;
						}
						outputStream = new FileOutputStream(file, response == HttpURLConnection.HTTP_PARTIAL);

						buffer = new byte[bufferSize];
						byte[] data = new byte[bufferSize];

						int count = 0;
						// passed with the first chunk only
						long startOffset = bytesDownloaded;
						downloading = true;
						stopRequested = false;
						long total = 0;

						try {
							// Ends at end of stream, when closeStreams clears downloading, or when
							// a stop is requested.
							while ((count = inputStream.read(data)) > 0 && downloading
									&& !stopRequested) {
								total += count;
								writeChunk(data, count, total, startOffset);

								bytesDownloaded = count + bytesDownloaded;
								publishProgress();
								startOffset = 0;
							}
						}
						catch (Exception e) {
							AppLog.Logger.log("Download.Audio", "While Error");
							failed = true;
							e.printStackTrace();
						}

						AppLog.Logger.log("Download.Audio", "Out of while");

						// close all streams
						closeStreams();

						// Stop is checked before failure, so a stopped transfer reports onStop
						// even when a read also threw.
						if (stopRequested) {
							AppLog.Logger.log("Download.Audio", "Stop!");
							notifyStopped();
						}
						else {
							AppLog.Logger.log("Download.Audio", "Finish!");
							if (!failed) {
								completed = true;
								notifyComplete();
							}
							else {
								notifyError(response);

								// Starts a new task that appends from the bytes now on disk;
								// closeStreams has already cleared downloading, so the call is not
								// ignored.
								resume();
							}
						}

					}
					else if (response == 416) {
						completed = true;
						notifyComplete();
						return null;
					}
					else {
						AppLog.Logger.log("Download.Audio", "Response : " + response);
						notifyError(response);

					}

				}
				catch (Exception e) {
					// If the file on disk already reaches totalSize, the failure is reported as
					// completion; otherwise it is reported as a connection error.
					if (getProgressPercent() == 100) {
						completed = true;
						notifyComplete();
					}
					AppLog.Logger.log("Download.Audio", "You are just not there yet");
					e.printStackTrace();

					if (getProgressPercent() != 100) {
						notifyConnectionError();
					}
					closeStreams();
				} finally {
					downloading = false;
				}

				return response;
			}
		};

		// The thread pool executor lets this run in parallel with other AsyncTasks instead of
		// queuing on the default serial executor.
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void resume() {
		startDownload(true);
	}

	/**
	 * Writes the first len bytes of chunk; len never exceeds bufferSize, so the int cast is exact.
	 */
	protected void writeChunk(byte[] chunk, long len, long total, long startOffset) throws Exception {
		outputStream.write(chunk, 0, (int) len);
	}

	public void addListener(DownloadListener listener) {
		listeners.add(listener);
	}

	public boolean removeListener(DownloadListener listener) {
		return listeners.remove(listener);
	}

	public DownloadListener removeListenerAt(int index) {
		return listeners.remove(index);
	}

	public void clearListeners() {
		try {
			listeners.clear();
		} catch (Exception e) {

		}
	}

	/**
	 * Also passes newTrack to the optional callback's onChapterRequested.
	 */
	public void notifyComplete() {
		for (DownloadListener listener : listeners) {
			listener.onComplete(this);
		}
		if (progressCallback != null) {
			progressCallback.onChapterRequested(newTrack);
		}
	}

	/**
	 * Runs on the UI thread through onProgressUpdate, once per chunk, and calls onChapterStarted
	 * on the callback each time.
	 */
	public void notifyProgress() {
		for (DownloadListener listener : listeners) {
			listener.onProgress(this);
		}
		if (progressCallback != null) {
			progressCallback.onChapterStarted(newTrack);
		}
	}

	public void notifyError(int respond) {
		if (foreground) {
			for (DownloadListener listener : listeners) {
				listener.onError(this, respond);
			}
		}
	}

	public void notifyConnectionError() {
		if (foreground) {
			for (DownloadListener listener : listeners) {

				listener.onConnectionError(this);
			}
		}
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public void setConnection(HttpURLConnection connection) {
		this.connection = connection;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public ArrayList<DownloadListener> getListeners() {
		return listeners;
	}

	public void setListeners(ArrayList<DownloadListener> listeners) {
		this.listeners = listeners;
	}

	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * E.g. 2500 of 10000 bytes gives 0.25. It returns 0 with no connection or when the server sent
	 * no content length.
	 */
	public float getProgress() {
		if (completed)
			return 1;
		if (connection != null && connection.getContentLength() != -1) {
			return (float) bytesDownloaded / totalSize;
		}

		return 0;
	}

	/**
	 * Uses the file length on disk, capped at 100, e.g. 7500 of 10000 bytes gives 75.
	 */
	public int getProgressPercent() {
		int p = (int) ((getFileLength() * 100) / totalSize);

		return p <= 100 ? p : 100;
	}

	public AudioDownload getNewTrack() {
		return newTrack;
	}

	public void setProgressCallback(AudioDownloadListener callback) {
		progressCallback = callback;
	}

	/**
	 * Same effect as addListener.
	 */
	public void registerListener(final DownloadListener listener) {
		listeners.add(listener);
	}

	public boolean unregisterListener(final DownloadListener listener) {
		return listeners.remove(listener);
	}
}

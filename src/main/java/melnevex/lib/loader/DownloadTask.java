package melnevex.lib.loader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import melnevex.lib.data.FileInfo;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.ui.interactive.InteractiveListener;

/**
 * Downloads the files of one page (or one batch of page assets): it asks the book service for
 * the files (the asset request it is given), then fetches each one into the target (a folder,
 * or for a single file the target file itself). Its result is the list of files, each with the
 * path it was saved to. A queue (ParallelDownloadQueue) is told through its finish listener
 * and slot index; a task stopped half way can resume the files it still lacks.
 */
public class DownloadTask extends RequestTask<List<FileInfo>> {

	/** Progress of a batch of downloads. */
	public static abstract class DownloadProgressListener {
		public void onItemDone(boolean succeeded) {
		}

		public void onAllDone() {
		}

		public void onLoadingChanged(boolean isSample) {
		}

		public void onInteractiveLoading() {
		}
	}

	private final RequestTask<List<FileInfo>> fileCall;
	private final File target;
	private final String type;
	private final int index;
	private DownloadProgressListener progressListener;
	private DownloadListener downloadListener;
	private InteractiveListener interactiveListener;
	private FinishListener finishListener;
	private int slot;
	private List<FileInfo> files;
	private int nextFile;
	private volatile boolean stopped;
	private volatile Thread fetchThread;
	private boolean succeeded = true;
	private boolean initialized;

	public DownloadTask(RequestTask<List<FileInfo>> fileCall, File target, String type, int index) {
		this.fileCall = fileCall;
		this.target = target;
		this.type = type;
		this.index = index;
	}

	/** Starts over: the file list is asked for again. */
	public void initialize() {
		files = null;
		nextFile = 0;
		succeeded = true;
		initialized = true;
	}

	public void setProgressListener(DownloadProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setDownloadListener(DownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	public void setInteractiveListener(InteractiveListener interactiveListener) {
		this.interactiveListener = interactiveListener;
	}

	/** The queue slot this task runs in, and who to tell when it ends. */
	public void start(FinishListener finishListener, int slot) {
		this.finishListener = finishListener;
		this.slot = slot;
	}

	public void start() {
		start((Context) null);
	}

	/** The file list is known and files are left to fetch. */
	public boolean isReady() {
		return files != null && nextFile < files.size() && isRequesting();
	}

	/** Whether this task fetches the given page (its source index). */
	public boolean accepts(int pageIndex) {
		return index == pageIndex;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	/** Fetches the files still missing, after a stop. */
	public void resume() {
		stopped = false;
		fetchFiles();
	}

	@Override
	protected void onStart() {
		if (!initialized) {
			initialize();
		}
		stopped = false;
		if (fileCall == null) {
			finish(Result.<List<FileInfo>>failure("no asset request"));
			return;
		}
		fileCall.setCallback(new RequestCallback<List<FileInfo>>() {
			@Override
			public void onBegin() {
			}

			@Override
			public void onResult(Result<List<FileInfo>> result) {
				if (!result.isSuccess() || result.getData() == null) {
					finish(Result.<List<FileInfo>>failure(result.getMessage()));
					return;
				}
				files = result.getData();
				nextFile = 0;
				fetchFiles();
			}
		});
		fileCall.start(context);
	}

	private boolean isStopped() {
		return stopped || Thread.currentThread() != fetchThread;
	}

	private void fetchFiles() {
		final Thread previous = fetchThread;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (previous != null) {
					try {
						previous.join();
					} catch (InterruptedException e) {
						return;
					}
				}
				while (!isStopped() && files != null && nextFile < files.size()) {
					FileInfo file = files.get(nextFile);
					boolean ok = fetch(file);
					if (isStopped()) {
						return;
					}
					nextFile++;
					if (!ok) {
						succeeded = false;
					}
					if (progressListener != null) {
						progressListener.onItemDone(ok);
					}
					if (ok && interactiveListener != null) {
						interactiveListener.onInteractive(file);
					}
				}
				if (!isStopped()) {
					if (progressListener != null) {
						progressListener.onAllDone();
					}
					finish(succeeded ? Result.success(files, type) : Result.<List<FileInfo>>failure("download failed"));
				}
			}
		});
		fetchThread = thread;
		thread.start();
	}

	private boolean fetch(FileInfo file) {
		File out = target.isDirectory() || files.size() > 1 ? new File(target, file.getName()) : target;
		try {
			if (out.getParentFile() != null) {
				out.getParentFile().mkdirs();
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(file.getPrimaryUrl()).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				if (downloadListener != null) {
					downloadListener.onTotal(conn.getContentLength());
				}
				InputStream in = conn.getInputStream();
				try {
					FileOutputStream os = new FileOutputStream(out);
					try {
						byte[] buffer = new byte[8192];
						int read;
						int total = 0;
						while ((read = in.read(buffer)) != -1) {
							if (isStopped()) {
								break;
							}
							os.write(buffer, 0, read);
							total += read;
							if (downloadListener != null) {
								downloadListener.onProgress(total);
							}
						}
					} finally {
						os.close();
					}
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			if (isStopped()) {
				return false;
			}
			file.setFilePath(out.getPath());
			if (downloadListener != null) {
				downloadListener.onComplete();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void finish(Result<List<FileInfo>> result) {
		if (isRequesting()) {
			postResult(result);
		}
		if (finishListener != null) {
			finishListener.onFinish(slot);
		}
	}

	@Override
	protected void onStop() {
		stopped = true;
		if (fileCall != null) {
			fileCall.cancel();
		}
	}
}

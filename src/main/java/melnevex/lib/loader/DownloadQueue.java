/*
 * Runs a batch of FileDownloadTask items at once and reports through QueueStopCallback when the
 * last one finishes. Tasks move from pending to active on start, and from pending and active to
 * finished on stop, so resume restarts exactly the tasks that stop cancelled. Each task reports
 * back through the shared item listener, which also clears the succeeded flag when any task fails.
 */
package melnevex.lib.loader;

import AppLog.Logger;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DownloadQueue {

	private List<FileDownloadTask> pending = new ArrayList<FileDownloadTask>();
	private List<FileDownloadTask> active = new ArrayList<FileDownloadTask>();
	private List<FileDownloadTask> finished = new ArrayList<FileDownloadTask>();
	private QueueStopCallback callback;
	private Context context;
	private boolean running;
	/**
	 * Starts true and can only become false, once any task finishes unsuccessfully; nothing sets
	 * it back.
	 */
	private boolean succeeded = true;

	private ItemFinishListener itemListener = new ItemFinishListener() {
		@Override
		public synchronized void onItemFinished(FileDownloadTask item) {

			// Recorded before the running check, so a failure reported after stop still marks the
			// queue as failed.
			if (!item.isSucceeded()) {
				succeeded = false;
			}

			if (!running) {
				return;
			}

			// The size is checked before removal: a size of one means the reporting item is the
			// last active task, so the queue empties itself and fires the callback once.
			if (active.size() == 1) {

				active.remove(item);
				pending.clear();
				active.clear();

				if (callback != null) {
					callback.onFinished();
				}

			} else {
				active.remove(item);
			}
		}

	};

	public DownloadQueue(List<FileDownloadTask> tasks) {
		this.pending = tasks;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	//if need force shutdown should call this
	public void stop() {
		running = false;
		Logger.log("LYu.Stop.Request", "QfileDownload");
		int sizeQueue = pending.size();

		for (int i = 0; i < sizeQueue; i++) {
			FileDownloadTask task = pending.remove(0);
			task.cancel();
			finished.add(task);
		}

		pending.clear();

		// Iterates over a copy, so a task that removed itself from active while being cancelled
		// would not disturb the loop.
		for (FileDownloadTask task : active.toArray(new FileDownloadTask[0])) {
			task.cancel();
			finished.add(task);
		}
		active.clear();

		this.callback = null;
		// A static call, so it acts on FileDownloadTask as a class rather than on this queue's
		// tasks alone.
		FileDownloadTask.shutdownPool();
	}

	public void start(Context context) {
		this.running = true;
		this.context = context;

		int sizeQueue = pending.size();

		for (int i = 0; i < sizeQueue; i++) {

			FileDownloadTask task = pending.remove(0);
			task.setCallback(itemListener);
			active.add(task);
		}

		// Every task is placed in active before any is started, so an early finisher sees the full
		// active count and cannot fire the callback too soon.
		for (FileDownloadTask task : active.toArray(new FileDownloadTask[0])) {
			task.start(context);
		}

	}

	public void resume() {
		// Reuses the context saved by start, so start must have run first; only the tasks that
		// stop moved to finished are restarted.
		pending = new ArrayList<FileDownloadTask>(finished);
		finished.clear();
		int sizeQueue = pending.size();

		for (int i = 0; i < sizeQueue; i++) {

			FileDownloadTask task = pending.remove(0);
			task.setCallback(itemListener);
			active.add(task);

			task.start(context);
		}

	}

	public void setCallback(QueueStopCallback callback) {
		this.callback = callback;
	}

	interface ItemFinishListener {
		void onItemFinished(FileDownloadTask item);
	}
}

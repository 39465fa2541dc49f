/*
 * Starts a batch of CoverDownloadTask items together and fires QueueStopCallback once the last
 * active one reports done. Tasks move from pending to active as they start, and the item callback
 * removes each finished task from active.
 */
package melnevex.lib.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {

	private List<CoverDownloadTask> pending = new ArrayList<CoverDownloadTask>();
	private List<CoverDownloadTask> active = new ArrayList<CoverDownloadTask>();
	private QueueStopCallback callback;
	private Context context;

	private ItemCallback itemListener = new ItemCallback() {
		@Override
		public void onItemDone(CoverDownloadTask item) {
			// A size of one before removal means the reporting item is the last one, so the queue
			// is emptied and notified.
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

	public TaskQueue(List<CoverDownloadTask> tasks) {
		this.pending = tasks;
	}

	public void cancelAll() {

		// cancelAll never throws; any exception during cancelling is dropped.
		try {
			int sizeQueue = pending.size();

			for (int i = 0; i < sizeQueue; i++) {
				CoverDownloadTask task = pending.remove(0);
				task.cancel();
			}

			pending.clear();

			for (CoverDownloadTask task : active) {

				if (task == null) {
					continue;
				}

				task.cancel();
			}

			active.clear();
		} catch (Exception ex) {

		}

	}

	public void start(Context context) {
		int sizeQueue = pending.size();

		for (int i = 0; i < sizeQueue; i++) {
			CoverDownloadTask task = pending.remove(0);
			// The listener is attached before the task starts, so its done report reaches this
			// queue.
			task.setCallback(itemListener);
			task.start(context);
			active.add(task);
		}
	}

	public void setCallback(QueueStopCallback callback) {
		this.callback = callback;
	}
}

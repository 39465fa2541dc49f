/*
 * Runs DownloadTask items one after another from a queue and reports through QueueCallback once
 * the queue and the active list are both empty. start posts a runnable that moves the first queued
 * task into slot 0. Each finish report carries a slot index, and the listener refills that slot
 * with the next queued task. Starting work is posted to a Handler, so it runs on the thread whose
 * looper that Handler was bound to.
 */
package melnevex.lib.loader;

import AppLog.Logger;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParallelDownloadQueue {

	private List<DownloadTask> queue;
	private List<DownloadTask> active = new ArrayList<DownloadTask>();
	private QueueCallback callback;
	private Context context;
	private boolean running;
	/**
	 * Three slots exist, but start fills only slot 0 and each refill reuses the finishing index,
	 * so one task runs at a time.
	 */
	private DownloadTask[] slots = new DownloadTask[3];
	private Runnable startTask;
	/**
	 * Built with the constructing thread's looper, so the queue must be created on a thread that
	 * has one, such as the main thread.
	 */
	private Handler handler = new Handler();
	private boolean succeeded = true;

	private FinishListener finishListener = new FinishListener() {

		@Override
		public synchronized void onFinish(int index) {

			Logger.log("LYu.Download", "on finish Main [ " + index + " ]");

			if (!running) {
				return;
			}

			DownloadTask currentTask = slots[index];

			if (!currentTask.isSucceeded()) {
				succeeded = false;
			}

			if (!running) {
				return;
			}

			active.remove(currentTask);

			if (queue.size() == 0 && active.size() == 0) {
				// setCallback must have been called before the last task finishes; stop clears the
				// callback but also clears running, which the listener checks first.
				callback.onQueueFinished();

			} else if (queue.size() > 0) {
				final DownloadTask next = queue.remove(0);
				slots[index] = next;
				active.add(next);
				// Binds the listener and slot first; the posted runnable then resumes a task that
				// is already prepared, or else starts it with the saved context.
				next.start(finishListener, index);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (next.isReady()) {
							next.resume();

						} else {
							next.start(context);
						}
					}
				});

			}
		}
	};

	public ParallelDownloadQueue(List<DownloadTask> tasks) {
		this.queue = tasks;

		Logger.log("LYu.Download", "prepare queue " + queue.size());
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public int getPendingCount() {
		return queue.size();
	}

	public void start(Context context) {
		this.context = context;
		this.running = true;

		startTask = new Runnable() {
			@Override
			public void run() {
				int sizeQueue = queue.size();

				for (int i = 0; i < sizeQueue; i++) {

					// Stops after the first task, leaving the rest queued for the finish listener
					// to start one by one.
					if (i >= 1) {
						return;
					}

					Logger.log("LYu.Download", "start [" + i + "]");

					DownloadTask nextTask = queue.remove(0);
					slots[i] = nextTask;
					active.add(nextTask);
					nextTask.start(finishListener, i);
					nextTask.start(ParallelDownloadQueue.this.context);

				}
			}
		};

		handler.post(startTask);
	}

	public void stop() {
		Logger.log("LYu.Stop.Request", "QfileReuest");

		this.running = false;

		queue.clear();

		for (DownloadTask task : active) {
			task.cancel();
		}

		active.clear();

		// Removes the start runnable if it has not run yet, so no task starts after stop.
		handler.removeCallbacks(startTask);

		this.callback = null;
	}

	public void setCallback(QueueCallback callback) {
		this.callback = callback;
	}

	/**
	 * For each index, the first queued task from position 1 on that accepts it is swapped to the
	 * head. Example: queue [A,B,C], B accepts 5, C accepts 7, indexList [5,7]: 5 gives [B,A,C],
	 * then 7 gives [C,A,B], so the last matched index ends up at the head. An index with no match
	 * leaves the queue unchanged.
	 */
	public void prioritize(List<Integer> indexList) {
		int size = indexList.size();
		int queueSize = queue.size();

		for (int i = 0; i < size; i++) {

			int index = indexList.get(i);

			for (int j = 1; j < queueSize; j++) {

				if (queue.get(j).accepts(index)) {
					Collections.swap(queue, 0, j);
					break;
				}

			}
		}
	}
}

/*
 * Downloads the sections of one lane, running each through its own PageDownloader as a task on a
 * one-thread BackgroundExecutor. It combines the per-section results into an overall state and
 * progress. Page fetches go out through the SectionLoader given by the creator. Each
 * PageDownloader event updates the section maps and tells that section's listeners first. It then
 * recomputes the lane-wide value and tells lane listeners only if that value changed. The
 * ScrollListener maps the first visible list position to a section, raises that section and its
 * neighbours in the executor, and asks the DownloadManager singleton to put this lane first.
 */
package com.ixvavel.gapp.download;

import android.content.Context;

import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.Section;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.concurrent.BackgroundExecutor;
import com.ixvavel.gapp.offline.PageDownloader;

import it.sephiroth.android.library.widget.AbsHListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class LaneDownload {

	// state
	public static final int STATE_FAILED = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_COMPLETE = 2;

	/**
	 * One worker thread, so the section downloads of a lane run one at a time from the executor
	 * queue.
	 */
	private static final int CORE_POOL_SIZE = 1;
	private static final int MAX_POOL_SIZE = 1;
	private static final int KEEP_ALIVE_SECONDS = 1;

	public interface SectionCallback {
		void onSuccess(String content);

		void onError(String message);
	}

	public interface SectionLoader {
		void load(String url, SectionCallback callback);
	}

	private static final String tag = Logger.makeLogTag(LaneDownload.class);

	public class ScrollListener implements AbsHListView.OnScrollListener {
		private ScrollListener() {
		}

		@Override
		public void onScrollStateChanged(AbsHListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsHListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Positions with no index in sectionOrder are ignored.
			if (sectionOrder.containsKey(firstVisibleItem)) {
				prefetchNearby(firstVisibleItem);
			}
		}
	}

	private BackgroundExecutor executor;
	private int concurrency = CORE_POOL_SIZE;
	private Lane item;
	private Map<String, Integer> sectionStates; // hold state of each section
	private Map<String, Float> sectionProgress; // hold progress of each section
	private List<LaneStateListener> listeners; // holder for general lane
	private SectionLoader sectionLoader;
	private Map<String, List<LaneStateListener>> sectionListeners; // holder for each section
	/**
	 * Updated only inside notifyStateChanged, which returns early when there are no lane
	 * listeners, so getState keeps its last value while none is registered.
	 */
	private int state; // overall lane state
	private float progress; // overall lane progress
	private Map<String, WeakReference<PageDownloader>> sectionDownloaders; // hold weak reference of each section's pageDownloader
	/**
	 * Keys restart at 0 on each startSections call, so a later call overwrites the lower indices
	 * of an earlier one. For example, a single-section start stores index 0.
	 */
	private Map<Integer, String> sectionOrder; // hold relative location between section id and section order
	private ScrollListener scrollListener;

	/**
	 * State and progress listener
	 */
	public interface LaneStateListener {
		void onStateChanged(int state);
		void onProgressChanged(float progress);
		void onResumed();
		void onPaused();
	}

	/**
	 * Constructor
	 *
	 * @param item LaneItem
	 */
	public LaneDownload(Lane item, int concurrency, SectionLoader sectionLoader) {
		this.item = item;
		this.concurrency = concurrency;
		this.sectionLoader = sectionLoader;
		init();
	}

	public int getState() {
		return state;
	}

	public float getProgress() {
		return progress;
	}

	public float getSectionProgress(String sectionName) {
		if (sectionProgress.containsKey(sectionName)) {
			return sectionProgress.get(sectionName);
		}

		return 0f;
	}

	private void init() {
		executor = new BackgroundExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
		// the worker ends once idle, also for a lane the manager does not hold and never shuts down
		executor.allowCoreThreadTimeOut(true);
		sectionStates = new ConcurrentHashMap<>();
		sectionProgress = new ConcurrentHashMap<>();
		sectionListeners = new ConcurrentHashMap<>();
		listeners = new ArrayList<>();
		sectionDownloaders = new ConcurrentHashMap<>();
		sectionOrder = new HashMap<>();
		state = STATE_IDLE;
		progress = 0f;
	}

	/**
	 * Carry listener for a lane section
	 *
	 * @param listener State, progress listener
	 * @param sectionName section name
	 */
	public void addSectionListener(LaneStateListener listener, String sectionName) {
		// The map lock keeps the check-then-create of a section's list from interleaving with
		// notifications that iterate that list.
		synchronized (sectionListeners) {
			if (!sectionListeners.containsKey(sectionName)) {
				sectionListeners.put(sectionName, new ArrayList<LaneStateListener>());
			}

			sectionListeners.get(sectionName).add(listener);
		}
	}

	public void removeSectionListener(LaneStateListener listener, String sectionName) {
		synchronized (sectionListeners) {
			if (sectionListeners.containsKey(sectionName)) {
				sectionListeners.get(sectionName).remove(listener);
			}
		}
	}

	public void addListener(LaneStateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(LaneStateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Start download sections
	 *
	 * @param context Context
	 * @param sections List of sections
	 * @param concurrency Concurrency per section
	 */
	public void startSections(Context context, List<Section> sections, final int concurrency) {
		// create PageDownloader
		List<Runnable> runnables = new ArrayList<>();
		// Reset so the states of this run are compared against IDLE in notifyStateChanged, not
		// against the previous run's result.
		state = STATE_IDLE;
		// each section gets its own page downloader
		int count = 0;
		for(final Section section : sections) {
			// concurrency here is the per-section parameter, not the lane field.
			PageDownloader pdl = new PageDownloader(context, item, section, concurrency, new PageDownloader.ContentLoader() {
				@Override
				public void load(String url, final PageDownloader.ContentCallback callback) {
					sectionLoader.load(url, new SectionCallback() {
						@Override
						public void onSuccess(String content) {
							callback.onContent(content);
						}

						@Override
						public void onError(String message) {
							callback.onError(message);
						}
					});
				}
			});
			pdl.setSectionUrl(section.fileName);
			// The index is the section's position in this call's list; the file name is the key in
			// every other map.
			sectionOrder.put(count, section.fileName);
			// Held weakly; prefetchNearby skips a section whose downloader reference has been
			// cleared.
			sectionDownloaders.put(section.fileName, new WeakReference<>(pdl));
			sectionStates.put(section.fileName, STATE_IDLE);
			sectionProgress.put(section.fileName, 0f);
			pdl.addListener(new PageDownloader.DownloadListener() {

				@Override
				public void onResourceCount(int value) {
					Logger.d(tag, "Section name[" + section.fileName + "] change to state " + value);
					// The value passed to onResourceCount is stored as the section's state and
					// compared with the STATE_ constants in computeState.
					sectionStates.put(section.fileName, value);
					notifySectionState(section.fileName, value);
					notifyStateChanged();
				}

				@Override
				public void onProgress(float value) {
					sectionProgress.put(section.fileName, value);
					notifySectionProgress(section.fileName, value);
					notifyProgress();
				}

				@Override
				public void onFinished() {
					notifyPaused();
				}

				@Override
				public void onFailed() {
					notifyResumed();
				}
			});
			runnables.add(pdl);
			count++;
		}

		// Submitted only after every section's maps are seeded, so computeState and
		// computeProgress see all sections of this call from the first event.
		submitAll(runnables);
	}

	private void notifyPaused() {
		synchronized (listeners) {
			for (LaneStateListener listener : listeners) {
				listener.onPaused();
			}
		}
	}

	private void notifyResumed() {
		synchronized (listeners) {
			for (LaneStateListener listener : listeners) {
				listener.onResumed();
			}
		}
	}

	private void submitAll(List<Runnable> runnables) {
		for (Runnable each : runnables) {
			executor.submit(each);
		}
	}

	/**
	 * Set state across all sections
	 */
	private void notifyStateChanged() {
		if (listeners == null || listeners.size() == 0) {
			return;
		}

		// Computing and assigning state inside the lock keeps two concurrent callbacks from both
		// reporting the same change.
		synchronized (listeners) {
			int newState = computeState();
			if (newState != state) {
				state = newState;
				Logger.d(tag, "State change to " + state);
				for (LaneStateListener listener :listeners) {
					listener.onStateChanged(newState);
				}
			}
		}
	}

	/**
	 * A failed section returns FAILED at once. Otherwise the lane is complete only if every
	 * section is complete, and downloading if any section is downloading; in all other cases it is
	 * idle. For example, COMPLETE with IDLE gives IDLE, and COMPLETE with DOWNLOADING gives
	 * DOWNLOADING.
	 */
	private int computeState() {
		int result = STATE_IDLE;
		boolean allComplete = true;
		for (String eachSection : sectionStates.keySet()) {
			if (sectionStates.get(eachSection).equals(STATE_FAILED)) {
				result = STATE_FAILED;
				return result;
			}

			// all of them must complete
			if (!sectionStates.get(eachSection).equals(STATE_COMPLETE)) {
				allComplete = false;
			}

			if (sectionStates.get(eachSection).equals(STATE_DOWNLOADING)) {
				result = STATE_DOWNLOADING;
			}
		}
		if (allComplete) {
			result = STATE_COMPLETE;
		}

		return result;
	}

	/**
	 * Set progress across all sections
	 */
	private void notifyProgress() {
		if (listeners == null || listeners.size() == 0) {
			return;
		}

		// Listeners hear only when the average changes; a repeat of the same section value sends
		// nothing.
		float newProgress = computeProgress();
		if (progress != newProgress) {
			progress = newProgress;
			synchronized (listeners) {
				for (LaneStateListener listener : listeners) {
					listener.onProgressChanged(newProgress);
				}
			}
		}
	}

	/**
	 * Averages the stored value of every section and scales it by 100. Sections at 0.5 and 1.0
	 * give (1.5 / 2) * 100 = 75. The map is never empty here because this runs only after
	 * onProgress has stored an entry.
	 */
	private float computeProgress() {
		float value = 0f;
		for (String eachSection : sectionProgress.keySet()) {
			value += sectionProgress.get(eachSection);
		}

		// avg
		return (value / sectionProgress.keySet().size()) * 100;
	}

	private void notifySectionState(String section, int newState) {
		if (sectionListeners.containsKey(section)) {
			synchronized (sectionListeners) {
				// Listeners are called while the map lock is held, so adding or removing section
				// listeners from another thread waits until delivery ends.
				for (LaneStateListener listener : sectionListeners.get(section)) {
					listener.onStateChanged(newState);
				}
			}
		}
	}

	private void notifySectionProgress(String section, float newProgress) {
		if (sectionListeners.containsKey(section)) {
			synchronized (sectionListeners) {
				for (LaneStateListener listener : sectionListeners.get(section)) {
					listener.onProgressChanged(newProgress);
				}
			}
		}
	}

	/**
	 * Removes the listener from each section's list; lists that do not hold it are unchanged.
	 */
	public void removeFromAllSections(LaneStateListener listener) {
		if (sectionListeners == null || sectionListeners.keySet().size() == 0) {
			return;
		}

		synchronized (sectionListeners) {
			for (String section : sectionListeners.keySet()) {
				sectionListeners.get(section).remove(listener);
			}
		}
	}

	/**
	 * Unknown sections report STATE_IDLE, the same value as a seeded section that has not started.
	 */
	public int getSectionState(String section) {
		if (sectionStates.containsKey(section)) {
			return sectionStates.get(section);
		}

		return STATE_IDLE;
	}

	/**
	 * Scroll listener
	 */
	public ScrollListener getScrollListener() {
		// Created lazily and then reused, so every list that asks gets the same instance bound to
		// this lane.
		if (scrollListener == null) {
			scrollListener = new ScrollListener();
		}

		return scrollListener;
	}

	/**
	 * Prefetch a specific section and neighbors
	 */
	private void prefetchNearby(final int firstVisibleItem) {
		// The state lookup needs no null check because startSections fills sectionOrder and
		// sectionStates together and never removes entries.
		String currentSection = sectionOrder.get(firstVisibleItem);

		// if this section has done then do nothing
		if (sectionStates.get(currentSection).equals(STATE_COMPLETE)) {
			return;
		}

		// if no downloader for this section do nothing
		if (!sectionDownloaders.containsKey(currentSection)
				|| sectionDownloaders.get(currentSection) == null
				|| sectionDownloaders.get(currentSection).get() == null) {
			return;
		}

		// activate this section to be the highest priority
		executor.setPriority(currentSection, 10);

		// find next and previous section to have high priority
		String previousSection = null;
		String nextSection = null;
		// Index 0 has no previous section and the last index has no next one, so at either end
		// only one neighbour is raised.
		if (firstVisibleItem > 0) {
			previousSection = sectionOrder.get(firstVisibleItem - 1);
		}
		if (firstVisibleItem < sectionOrder.keySet().size() - 1) {
			nextSection = sectionOrder.get(firstVisibleItem + 1);
		}

		// With five sections and firstVisibleItem 2, section 2 keeps 10, sections 1 and 3 get 5,
		// and sections 0 and 4 drop back to 1.
		for (String section : sectionDownloaders.keySet()) {
			if (previousSection != null && section.equals(previousSection)) {
				executor.setPriority(section, 5);
				continue;
			}
			if (nextSection != null && section.equals(nextSection)) {
				executor.setPriority(section, 5);
				continue;
			}

			// others back to normal
			if (!section.equals(currentSection)) {
				executor.setPriority(section, 1);
			}
		}

		// activate prefetch priority
		DownloadManager.getInstance().activateHighPriority(item.isbn);
	}

	/**
	 * Control section download queue
	 */
	public void pause() {
		if (executor != null) {
			executor.pause();
		}
	}

	/**
	 * The executor is built in the constructor, so it is never null here.
	 */
	public boolean isPaused() {
		return executor.isPaused();
	}

	public void resume() {
		if (executor != null) {
			executor.resume();
		}
	}

	/**
	 * DownloadManager calls this when it removes a completed lane; the isShutdown check skips a
	 * repeated shutdown.
	 */
	public void shutdown() {
		if (!executor.isShutdown()) {
			executor.shutdown();
		}
	}
}

/*
 * Keeps one LaneDownload per isbn in a process-wide singleton and sends every section fetch
 * through a single pluggable Downloader. A lane made by startDownload gets a listener that copies
 * its overall state and progress into maps keyed by isbn. When that listener reports
 * STATE_COMPLETE, the lane is shut down and its entries in all three maps are removed, so a later
 * start for the same isbn builds a new lane. activateHighPriority pauses every other held lane and
 * remembers the chosen isbn. The paused lanes are resumed by deactivateHighPriority, or by
 * completion of the chosen lane. setDownloader must be called before any section loads a URL.
 */
package com.ixvavel.gapp.download;

import android.content.Context;
import android.util.Log;

import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Section;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
	private static final String tag = "LaneDownloadManager";

	public interface DownloadListener {
		public void onSuccess(String content);
		public void onError(String message);
	}

	public interface Downloader {
		void download(String url, DownloadListener listener);
	}

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * shares the same maps.
	 */
	private static DownloadManager _instance = new DownloadManager();

	private Downloader downloader;
	/**
	 * Passed both to the LaneDownload constructor and as the per-section concurrency of
	 * startSections. Changing it affects only lanes and sections started afterwards.
	 */
	private int concurrency = 1;
	private Map<String, LaneDownload> lanes;
	private Map<String, Integer> states;
	private Map<String, Float> progress;
	/**
	 * True between activateHighPriority and deactivateHighPriority; activeIsbn is non-null exactly
	 * while this is true.
	 */
	private boolean highPriority = false;
	private String activeIsbn;

	public void setConcurrency(int value) {
		this.concurrency = value;
	}

	public void setDownloader(Downloader value) {
		this.downloader = value;
	}

	private DownloadManager() {
		lanes = new ConcurrentHashMap<>();
		states = new ConcurrentHashMap<>();
		progress = new ConcurrentHashMap<>();
	}

	public static DownloadManager getInstance() {
		return _instance;
	}

	public LaneDownload getLane(String isbn) {
		return lanes.get(isbn);
	}

	/**
	 * Create new or start lane download
	 */
	public LaneDownload startDownload(Context context, final Lane item, LaneIndex laneIndex) {
		// Reuses the held lane for this isbn when there is one, so calling again only submits
		// another run of all the index's sections to that lane's executor.
		LaneDownload laneDownload = getLane(item.isbn);
		if (laneDownload == null) {
			laneDownload = createLane(item);
		}

		laneDownload.startSections(context, laneIndex.sections, this.concurrency);

		return laneDownload;
	}

	private LaneDownload createLane(final Lane item) {
		LaneDownload laneDownload = new LaneDownload(item, this.concurrency, new LaneDownload.SectionLoader() {
			@Override
			public void load(String url, final LaneDownload.SectionCallback callback) {
				// downloader is read when a URL is loaded, not when the lane is built, so a
				// Downloader set later still serves queued sections; both outcomes are forwarded
				// unchanged.
				downloader.download(url, new DownloadListener() {
					@Override
					public void onSuccess(String content) {
						callback.onSuccess(content);
					}
					@Override
					public void onError(String message) {
						callback.onError(message);
					}
				});
			}
		});

		// Seeded before the listener is attached, so the isbn has a state and progress entry even
		// before the first event arrives.
		states.put(item.isbn, LaneDownload.STATE_IDLE);
		progress.put(item.isbn, 0f);
		laneDownload.addListener(new LaneDownload.LaneStateListener() {

			@Override
			public void onStateChanged(int state) {
				DownloadManager.this.onStateChanged(item.isbn, state);
			}

			@Override
			public void onProgressChanged(float prog) {
				onProgress(item.isbn, prog);
			}

			@Override
			public void onResumed() {

			}

			@Override
			public void onPaused() {

			}
		});
		// Lanes are put into the map only here, so only lanes made through startDownload take part
		// in completion cleanup and high-priority switching.
		lanes.put(item.isbn, laneDownload);

		return laneDownload;
	}

	/**
	 * Start a section download, create a lane download if needed
	 */
	public LaneDownload startSection(Context context, final Lane item, final Section section) {
		LaneDownload laneDownload = getLane(item.isbn);
		if (laneDownload == null) {
			laneDownload = new LaneDownload(item, concurrency, new LaneDownload.SectionLoader() {
				@Override
				public void load(String url, final LaneDownload.SectionCallback callback) {
					downloader.download(url, new DownloadListener() {
						@Override
						public void onSuccess(String content) {
							callback.onSuccess(content);
						}
						@Override
						public void onError(String message) {
							callback.onError(message);
						}
					});
				}
			});
		}
		laneDownload.startSections(context, Arrays.asList(section), concurrency);

		return laneDownload;
	}

	/**
	 * Start section download and add a listener
     */
	public LaneDownload startSectionWithListener(Context context, final Lane item, final Section section, LaneDownload.LaneStateListener listener) {
		// The listener is added before the section is submitted, so it cannot miss the first state
		// or progress event.
		LaneDownload laneDownload = getLane(item.isbn);
		if (laneDownload == null) {
			laneDownload = new LaneDownload(item, concurrency, new LaneDownload.SectionLoader() {
				@Override
				public void load(String url, final LaneDownload.SectionCallback callback) {
					downloader.download(url, new DownloadListener() {
						@Override
						public void onSuccess(String content) {
							callback.onSuccess(content);
						}
						@Override
						public void onError(String message) {
							callback.onError(message);
						}
					});
				}
			});
		}
		laneDownload.addListener(listener);
		laneDownload.startSections(context, Arrays.asList(section), concurrency);

		return laneDownload;
	}

	private void onStateChanged(String isbn, int state) {
		states.put(isbn, state);
		if (state == LaneDownload.STATE_COMPLETE) {
			onComplete(isbn);
		}
	}

	private void onComplete(String isbn) {
		if (lanes != null && lanes.containsKey(isbn)) {
			Log.d(tag, "Downloading completed for isbn[" + isbn + "]");
			// High priority ends only when the finishing lane is the one that holds it; activeIsbn
			// is set whenever highPriority is true.
			if (highPriority && activeIsbn.equals(isbn)) {
				deactivateHighPriority();
			}

			// After shutdown and removal getLane returns null, so the next startDownload for this
			// isbn creates a fresh lane.
			removeLane(isbn);
		}
	}

	/**
	 * Remove a lane from download queue
	 */
	private void removeLane(String isbn) {
		if (lanes.containsKey(isbn)) {
			lanes.get(isbn).shutdown();
			lanes.remove(isbn);
			progress.remove(isbn);
			states.remove(isbn);
		}
	}

	private void onProgress(String isbn, float value) {
		progress.put(isbn, value);
	}

	public void activateHighPriority(String isbn) {
		if (lanes == null || !lanes.containsKey(isbn)) {
			return;
		}

		if (lanes.get(isbn) == null) {
			return;
		}

		Log.d(tag, "Activating high priority lane download isbn[" + isbn + "]");
		// pause all other lanes
		for (String lane : lanes.keySet()) {
			// Lanes that are already paused are left alone, and deactivateHighPriority later
			// resumes them together with the ones paused here.
			if (!lane.equals(isbn) && !lanes.get(lane).isPaused()) {
				lanes.get(lane).pause();
			}
		}
		// resume lane
		if (lanes.get(isbn).isPaused()) {
			lanes.get(isbn).resume();
		}

		highPriority = true;
		activeIsbn = isbn;
	}

	public void deactivateHighPriority() {
		if (lanes == null) {
			return;
		}

		if (!highPriority) {
			return;
		}

		Log.d(tag, "Deactivating high priority lane download");
		// resume all paused lanes
		for (String lane : lanes.keySet()) {
			// Resumes every paused lane in the map, not only the lanes paused by
			// activateHighPriority.
			if (lanes.get(lane).isPaused()) {
				lanes.get(lane).resume();
			}
		}

		highPriority = false;
		activeIsbn = null;
	}
}

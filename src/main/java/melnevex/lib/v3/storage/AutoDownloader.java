/*
 * Picks newly published issues for automatic download. For each library, a preferences file named
 * by the library id maps magazine codes to a threshold time in milliseconds. collectNewIssues
 * returns the issues newer than their threshold, newest first, and leaves the preferences
 * unchanged. downloadNewIssues makes the same selection into pendingIssues, moves each code's
 * threshold forward, then marks every queued issue for download and starts the DownloadQueue.
 * Selection uses the subclass hook getPublishDate, while sorting uses
 * FormatSource.getIssuePublishDate.
 */
package melnevex.lib.v3.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import AppLog.Logger;
import melnevex.lib.DownloadQueue;
import melnevex.lib.SharedPrefsHelper;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ui.touch.model.FormatSource;

public abstract class AutoDownloader {
	protected Context context;
	protected int libraryId;
	private List<FormatSource> pendingIssues = new ArrayList<>();
	/**
	 * Sorts oldest first by getIssuePublishDate; callers wrap it in reverseOrder to get newest
	 * first.
	 */
	private Comparator<FormatSource> byPublishDate = new Comparator<FormatSource>() {
		@Override
		public int compare(FormatSource issue1, FormatSource issue2) {
			return issue1.getIssuePublishDate().compareTo(issue2.getIssuePublishDate());
		}
	};

	public AutoDownloader() {
	}

	protected abstract void setDownloading(FormatSource issue, boolean restartable);

	protected abstract Date getPublishDate(FormatSource issue);

	public List<FormatSource> collectNewIssues(Context context, Map<String, ? extends Map<String, ? extends FormatSource>> librariesIssues, int libraryId) {
		this.libraryId = libraryId;
		List<FormatSource> downloadIssues = new ArrayList<>();
		SharedPreferences sharedPref = SharedPrefsHelper.getPreferences(context, "" + libraryId);

		// Only magazine codes already stored in the library's preferences are checked; codes in
		// librariesIssues that have no stored entry are ignored.
		for (String key : sharedPref.getAll().keySet()) {
			long publishDate = sharedPref.getLong(key, System.currentTimeMillis());
			Map<String, ? extends FormatSource> issueMap = librariesIssues.get(key);
			if (issueMap != null) {
				FormatSource latest = null;
				for (FormatSource issue : issueMap.values()) {
					// The comparison is strict. With a threshold of 1000, an issue dated 1000 is
					// skipped and one dated 1001 is collected.
					if (getPublishDate(issue).getTime() - publishDate > 0L) {
						downloadIssues.add(issue);
					}
					if (latest == null) {
						latest = issue;
					} else {
						latest = getPublishDate(issue).after(getPublishDate(latest)) ? issue : latest;
					}
				}
			}
		}
		Collections.sort(downloadIssues, Collections.reverseOrder(this.byPublishDate));
		return downloadIssues;
	}

	public void downloadNewIssues(Context context, Map<String, ? extends Map<String, ? extends FormatSource>> librariesIssues, int libraryId) {
		// Stored in the field because queueLatestIssue reads this.context when it writes the new
		// threshold.
		this.context = context;
		this.libraryId = libraryId;
		pendingIssues.clear();
		SharedPreferences sharedPref = SharedPrefsHelper.getPreferences(this.context, "" + libraryId);

		for (String magazineCode : sharedPref.getAll().keySet()) {
			long publishDate = sharedPref.getLong(magazineCode, System.currentTimeMillis());
			Map<String, ? extends FormatSource> issueMap = librariesIssues.get(magazineCode);
			Logger.debug("Jordan.TestAutoDownload", magazineCode);
			if (issueMap == null) {
				Logger.debug("Jordan.TestAutoDownload", magazineCode + " = null");
			} else {
				queueLatestIssue(issueMap, publishDate);
			}
		}
		// pendingIssues is cleared at the start of each call, so only issues queued by this call
		// are sorted and passed to setDownloading.
		Collections.sort(pendingIssues, Collections.reverseOrder(byPublishDate));
		// setDownloading runs for each issue in newest-first order, and the queue is started only
		// when at least one issue was queued.
		if (pendingIssues.size() > 0) {
			for (FormatSource issue : pendingIssues) {
				setDownloading(issue, false);
			}
			DownloadQueue.getInstance().startDownloading();
		}
	}

	// Queues issues newer than the stored date and stores the newest issue's date (+1s)
	private void queueLatestIssue(Map<String, ? extends FormatSource> issueMap, long publishDate) {
		FormatSource latest = null;
		boolean queued = false;
		for (FormatSource issue:issueMap.values()) {
			if (getPublishDate(issue).getTime()-publishDate>0L) {
				pendingIssues.add(issue);
				queued = true;
			}
			if (latest==null) {
				latest = issue;
			} else {
				latest = getPublishDate(issue).after(getPublishDate(latest))?issue:latest;
			}
		}
		// The threshold is advanced only when this map queued an issue.
		if (queued) {
			SharedPreferences sharedPref = SharedPrefsHelper.getPreferences(this.context, ""+libraryId);
			if(latest!=null) {
				// For example, a newest date of 5,000,000 stores 5,001,000, so the next run skips
				// that issue. The entry is keyed by that issue's own magazine code, not by the map
				// key the caller passed in.
				sharedPref.edit().putLong(latest.getMagazineCode(), getPublishDate(latest).getTime()+1000L).apply();
			}
		}
	}

	private LibraryIssueInfo findLatestIssue(Map<String, LibraryIssueInfo> map) {
		LibraryIssueInfo latest = null;
		for (LibraryIssueInfo issue:map.values()) {
			if (latest==null) {
				latest=issue;
			} else {
				latest = issue.getIssueDate().after(latest.getIssueDate())?issue:latest;
			}
		}
		return latest;
	}
}

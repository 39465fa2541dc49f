/*
 * Lazily creates and keeps one DownloadProgress per DownloadItem in a single shared, eagerly built
 * instance. Lookups go through HashMap, so items that are equal under DownloadItem's equals and
 * hashCode share one progress object, and nothing here removes entries.
 */
package melnevex.lib.progress;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.format.DownloadItem;

public class ProgressManager {
    private static ProgressManager instance = new ProgressManager();
    private Map <DownloadItem, DownloadProgress> progressMap = new HashMap<DownloadItem, DownloadProgress>();

    public static ProgressManager getInstance() {
        return instance;
    }

    /**
     * The first request for an item stores a fresh progress at 0, so later calls return that same
     * object.
     */
    public DownloadProgress getProgress(DownloadItem item) {
        DownloadProgress p = progressMap.get(item);

        if (p == null) {
            p = new DownloadProgress();
            progressMap.put(item, p);
        }

        return p;
    }

    /**
     * Replaces any progress already stored for the item, so holders of the old object no longer
     * see updates made through getProgress.
     */
    public void setProgress(DownloadItem item, DownloadProgress download) {
        progressMap.put(item, download);
    }
}

/*
 * Receives a CoverDownloadTask when it is done; TaskQueue uses it to track active tasks.
 */
package melnevex.lib.loader;

public interface ItemCallback {
	void onItemDone(CoverDownloadTask item);
}

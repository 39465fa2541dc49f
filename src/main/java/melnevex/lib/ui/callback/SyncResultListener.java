package melnevex.lib.ui.callback;

/**
 * Outcome of comparing an item's stored data with the server's: a sync has to run first, or the
 * stored data is current.
 */
public interface SyncResultListener {
	void onSyncStarted();

	void onSyncFinished();
}

/*
 * Adds progress, range and per-item change callbacks to RequestCallback.
 */
package melnevex.lib.loader;

public interface LoadListener<E> extends RequestCallback<E> {

	public void onProgress(double progress);

	void onRange(int start, int count);

	void onItemChanged(E item, ListChange.ChangeType changeType);
}

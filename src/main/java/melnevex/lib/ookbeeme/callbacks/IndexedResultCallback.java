/*
 * Delivers a result of type T together with an integer index.
 */
package melnevex.lib.ookbeeme.callbacks;

public interface IndexedResultCallback<T> {
	void onResult(T result, int index);
}

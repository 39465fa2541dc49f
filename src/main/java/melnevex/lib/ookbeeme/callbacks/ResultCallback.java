/*
 * Single-method callback that delivers one result of type T.
 */
package melnevex.lib.ookbeeme.callbacks;

public interface ResultCallback<T> {
	void onResult(T result);
}

/*
 * Receives a request's outcome; RequestTask calls onResult with the delivered Result.
 */
package melnevex.lib.loader;

public interface RequestCallback<E> {
	void onBegin();

	void onResult(Result<E> result);
}

/*
 * A single abstract method with no arguments or result, making this a lambda-compatible functional
 * interface.
 */
package melnevex.lib.loader;

public interface QueueStopCallback {
	void onFinished();
}

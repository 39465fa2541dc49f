/*
 * Declares one no-argument, no-result callback, so a lambda or method reference can implement it.
 */
package melnevex.lib.loader;

public interface QueueCallback {
	void onQueueFinished();
}

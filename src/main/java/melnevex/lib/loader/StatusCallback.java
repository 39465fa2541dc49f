/*
 * Single-method listener that receives a StatusResult.
 */
package melnevex.lib.loader;

public interface StatusCallback {
	void onStatus(StatusResult result);
}

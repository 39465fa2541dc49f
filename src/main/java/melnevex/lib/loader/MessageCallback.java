/*
 * Callback that receives a single text message.
 */
package melnevex.lib.loader;

public interface MessageCallback {

	public void onMessage(String msg);
}

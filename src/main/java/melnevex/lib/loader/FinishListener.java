/*
 * Callback that receives the slot index a finished download task was started with.
 */
package melnevex.lib.loader;

public interface FinishListener {
	void onFinish(int index);
}

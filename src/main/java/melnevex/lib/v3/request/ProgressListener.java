/*
 * Callback for progress updates, giving a percentage and the index of the sub-request it concerns.
 */
package melnevex.lib.v3.request;

public interface ProgressListener
{
	void onProgress(int progressPercent, int subRequestIndex);
}

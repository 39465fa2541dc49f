package melnevex.lib.v3.ui.holder;

/**
 * Callback for a string result, or for no result.
 */
public interface StringCallback {

	/**
	 * Called instead of onResult when there is no string to deliver.
	 */
	public void onEmpty();
	public void onResult(String value);
}

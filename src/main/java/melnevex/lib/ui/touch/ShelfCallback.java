package melnevex.lib.ui.touch;

/** The user library answered an add or restore. */
public interface ShelfCallback {
	void onAlreadyInLibrary();
	void onRestored();
}

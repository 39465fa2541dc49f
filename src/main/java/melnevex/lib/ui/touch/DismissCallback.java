package melnevex.lib.ui.touch;

/** A popup was dismissed. */
public interface DismissCallback {
	void onDismissed();
}

package melnevex.lib.ui.reader;

/** The reader's dimming mask was dismissed. */
public interface MaskCallback {
	void onDismiss();
}

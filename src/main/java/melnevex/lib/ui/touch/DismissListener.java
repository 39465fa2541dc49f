package melnevex.lib.ui.touch;

/** A popup was dismissed. */
public interface DismissListener {
	void onDismiss();
}

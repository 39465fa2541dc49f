package melnevex.lib.ui.touch;

/** The reader menu was dismissed. */
public interface MenuDismissListener {
	default void onDismiss() {}
	default void onMenuDismissed() { onDismiss(); }
}

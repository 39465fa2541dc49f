package melnevex.lib.ui.touch;

/** Reading theme chosen in the reader theme popup. */
public interface ThemeChangeListener {
	default void onNormalTheme() {}
	default void onSepiaTheme() {}
	default void onNightTheme() {}
	default void onNormalSelected() { onNormalTheme(); }
	default void onSepiaSelected() { onSepiaTheme(); }
	default void onNightSelected() { onNightTheme(); }
}

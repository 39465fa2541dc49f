package melnevex.lib.ui.touch;

/** Reading theme chosen in the PDF reader. */
public interface ThemeSelectListener {
	void onNormalSelected();
	void onSepiaSelected();
	void onNightSelected();
}

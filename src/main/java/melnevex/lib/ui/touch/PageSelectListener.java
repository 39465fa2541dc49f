package melnevex.lib.ui.touch;

/** A page was picked in the page slider. */
public interface PageSelectListener {
	void onPageSelected(int position);
}

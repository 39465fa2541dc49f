package melnevex.lib.ui.touch;

/** Time spent on each page. */
public interface PageTracker {
	void onPageEnter(int pageIndex);
	void onPageExit(int pageIndex);
}

package melnevex.lib.ui.touch;

/** Page-view analytics of the readers. */
public interface AnalyticListener {
	default void onPageViewed(int position) {}
	default void onChapterChanged(int chapterIndex) {}
	default void track(int position) {}
}

package melnevex.lib.ui.interactive;

import android.view.MotionEvent;

import java.io.File;

import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.UrlLink;

/**
 * What the reader does with a tapped interactive widget of a page: go to a linked page, open a link or
 * an e-mail, show a slideshow, play or stop page audio. The page views call the open... forms.
 */
public interface InteractiveHandler {
	void onPageLink(String pageName);

	void onUrlLink(UrlLink link);

	void onEmailLink(EmailLink link);

	void onSlideshow(SlideshowButton slideshow, PageInfo pageInfo);

	void onAudioPlayer(AudioPlayer audioPlayer, PageInfo pageInfo);

	void onStopAudio();

	default void openPage(String pageName) {
		onPageLink(pageName);
	}

	default void openUrl(UrlLink link) {
		onUrlLink(link);
	}

	default void openEmail(EmailLink link) {
		onEmailLink(link);
	}

	/** A tap on the page that hit no widget. */
	default void handleTap(float x, float y) {
		onSingleTap(x, y);
	}

	default boolean onSingleTap(float x, float y) {
		return false;
	}

	/** Runs work on the reader's main thread. */
	default void runOnMainThread(Runnable runnable) {
		runnable.run();
	}

	default void post(Runnable runnable) {
		runOnMainThread(runnable);
	}

	default void onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
	}

	/** A page's video file should play. */
	default void onVideo(File file) {
	}

	default void onZoomStart() {
	}

	default void onZoomEnd() {
	}

	default void onNextPage() {
	}

	default void onPreviousPage() {
	}

	/** The page view fitted its pages to the screen. */
	default void onPagesFitted() {
	}

	/** A page that failed to load should be loaded again. */
	default void onRetry() {
	}

	/** The reader gave up on a page that failed to load. */
	default void onCancel() {
	}

	/** A page view was laid out afresh; gestures in progress no longer apply. */
	default void reset() {
	}
}

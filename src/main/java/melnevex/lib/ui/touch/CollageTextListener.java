package melnevex.lib.ui.touch;

/** Page script events of ObEpubWebView, also given the collage text. */
public interface CollageTextListener extends JsCallback {
	default void onCollageHtmlText(String text) {}
	default void onHeaderDetected(int type) {}
	default void onImageClicked(String url) {}
	default void onPageLoadedEmpty(String param) {}
	default void onPlainText(String url) {}
	default void onShareRequested(String url) {}
	default void onTapIdle() {}
	default void onThemeColor(String color) {}
}

package melnevex.lib.ui.touch;

/** Page script events of ObEpubWebView, also given the collage text. */
public interface CollageTextListener extends JsCallback {
	default void onCollageHtmlText(String text) {}
}

/*
 * Every report has an empty default, so an implementer overrides only the messages from the page
 * script that it handles and silently ignores the rest.
 */
package melnevex.lib.ui.touch;

/** What the EPUB page script reports (see ui.interactive.JavaScriptInterface). */
public interface JsCallback {
	default void onCacheTextColor(String color) {}
	default void onContentWidth(int width, int htmlWidth) {}
	default void onDocumentReady() {}
	default void onElementClick(String id) {}
	default void onFinishHtml(String html) {}
	default void onHeaderBarHeight(int height) {}
	default void onImageClick(String url) {}
	default void onPageCount(int pageCount) {}
}

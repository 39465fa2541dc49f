package melnevex.lib.ui.interactive;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import melnevex.lib.ui.touch.CollageTextListener;
import melnevex.lib.ui.touch.JsCallback;

/**
 * JavaScript interface for collage
 */

public class JavaScriptInterface {

	private Context context;
	private WebView webView;
	private JsCallback listener;


	/**
	 * Instantiates a new javascript interface.
	 *
	 * @param webView  the web view
	 * @param listener the listener
	 */
	public JavaScriptInterface(WebView webView, JsCallback listener) {
		// The context is taken from the web view, so the web view must not be null.
		this.webView = webView;
		this.context = webView.getContext();
		this.listener = listener;
	}

	/**
	 * javascript calls this method to return content width of collage
	 */
	@JavascriptInterface
	public void getContentWidth(int contentWidth, int contentHeight) {
		// WebView calls these methods on its own background thread, not the UI thread. Listener
		// callbacks must therefore not touch views directly. When no listener is set, each call is
		// dropped silently.
		if (listener != null) listener.onContentWidth(contentWidth, contentHeight);
	}

	/**
	 * javaScript calls this method to return header bar height
	 */
	@JavascriptInterface
	public void getHeaderBarHeight(int headerBarHeight) {
		if (listener != null) listener.onHeaderBarHeight(headerBarHeight);
	}

	/**
	 * javascript calls this method when html page is ready
	 */
	@JavascriptInterface
	public void readyDocument() {
		if (listener != null) listener.onDocumentReady();
	}

	/**
	 * javascript calls this method to return collage html (full html)
	 */
	@JavascriptInterface
	public void finishHtml(String finishedHtml) {
		if (listener != null) listener.onFinishHtml(finishedHtml);
	}

	/**
	 * javascript calls this method to return number of page collage
	 */
	@JavascriptInterface
	public void pageCount(int numPage) {
		if (listener != null) listener.onPageCount(numPage);
	}

	/**
	 * javascript calls this method to notify native that the image is clicked
	 */
	@JavascriptInterface
	public void onClicImage(String elementId) {
		if (listener != null) listener.onImageClick(elementId);
	}

	@JavascriptInterface
	public void collageHtmlText(String collageText) {
		AppLog.Logger.log("JDoe.Web", "collageHtml " + collageText);
		// Only a listener that also implements CollageTextListener receives the collage text. Any
		// other listener never sees it.
		if (listener != null && listener instanceof CollageTextListener) {
			((CollageTextListener) listener).onCollageHtmlText(collageText);
		}
	}

	@JavascriptInterface
	public void cacheTextColor(String jsonString) {
		if(listener != null){
			// The JSON string is passed on unparsed. Parsing and error handling are up to the
			// listener.
			listener.onCacheTextColor(jsonString);
		}
	}

	/**
	 * javascript calls this method to notify native that the element (image, text) is clicked
	 */
	@JavascriptInterface
	public void onClickElementId(String elementId) {
		if (listener != null) listener.onElementClick(elementId);
	}
}

/*
 * A WebViewClient whose only override passes page-finished events to the default handling.
 */
package melnevex.lib.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PageFinishedWebClient extends WebViewClient {
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}
}

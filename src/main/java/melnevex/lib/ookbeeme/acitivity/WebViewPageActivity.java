/*
 * Displays one web page in a WebView with JavaScript on, taking the address and the screen's title
 * from the launching intent; the back button walks the page history before leaving the screen.
 */
package melnevex.lib.ookbeeme.acitivity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnevex.buffet.R;

import melnevex.lib.analytic.ObAppCompatActivity;

/**
 * Shows one web page (terms, privacy, rewards, follow-us links) in a WebView: extra "url" is the
 * page, extra "title" the screen's title.
 */
public class WebViewPageActivity extends ObAppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        webView = (WebView) findViewById(R.id.webPage);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps taps on links inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // Without a "url" extra the view simply stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through visited pages first; only at the first page does the activity close.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void restoreCore() {

    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "WebPage";
    }
}

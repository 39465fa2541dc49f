/*
 * Shows one fixed Facebook page in a WebView with a progress bar. initViews enables JavaScript and
 * zoom and starts the load. It then attaches a chrome client that forwards progress to
 * updateProgress and a view client that shows the bar at each page start and hides it when the
 * page finishes. Back moves through the web history before it leaves the activity.
 */
package melnevex.lib.ookbeeme.acitivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melnevex.buffet.R;

public class FacebookPageActivity extends Activity {

    /**
     * Web view to display Facebook page
     */
    private WebView webView;

    /**
     * The progress bar
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        initViews();
    }

    /**
     * Init web view and progress bar
     */
    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        webView = (WebView) findViewById(R.id.webView1);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl("https://www.facebook.com/ExamplePublisher");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                updateProgress(progress);
                super.onProgressChanged(view, progress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(100);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is shown at 10 on each page start, before the first progress callback
                // arrives; onPageFinished hides it and sets 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(10);
                super.onPageStarted(view, url, favicon);
            }

        });
    }

    public void updateProgress(int progress) {

        progressBar.setProgress(progress);
    }

    @Override
    public void onBackPressed() {
        final WebBackForwardList mWebBackForwardList = webView
                .copyBackForwardList();
        // An index above 0 means an earlier page exists in the history; on the first page, back
        // leaves the activity.
        if (mWebBackForwardList.getCurrentIndex() > 0)
            webView.goBack();
        else {
            super.onBackPressed();
        }
    }

}

/*
 * Shows a payment page in a full-screen WebView, loading the "url" extra by GET or by POST when a
 * "postData" extra is present. While pages load, the window title shows progress. A chrome client
 * watches each page title for a marker phrase and keeps the text after it as the result. Pressing
 * back then returns that result to the caller with result code 64. With no result, back behaves
 * normally. On recreation the WebView is rebuilt and its saved state restored instead of reloading
 * the url.
 */
package melnevex.lib.v3.shop;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import melnevex.lib.analytic.ObAppCompatActivity;

import org.apache.http.util.EncodingUtils;

public class BuyWebMaineView extends ObAppCompatActivity {

    /**
     * Null until a page title contains the marker; the back button checks it to decide whether to
     * return a result.
     */
    private String result;
    private String pageTitle;
    private WebView webView;
    /**
     * Marker searched for in page titles; whatever follows it in the title becomes the result.
     */
    private static final String paymentResultTitle = "Melnevex Paymant Result";

    @Override
    protected void restoreCore() {

    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setupWebView calls setContentView, or the
        // framework throws.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        // On recreation the saved WebView state supplies the page and history, so the intent url
        // is not loaded again.
        if (savedInstanceState != null) {
            setupWebView();
            webView.restoreState(savedInstanceState);
            return;
        }
        setupWebView();
        // The launching intent must carry extras with a "url" entry; getExtras() on an intent with
        // no extras would make these lines fail.
        String url = getIntent().getExtras().getString("url");
        String postData = getIntent().getExtras().getString("postData");
        webView.requestFocus(View.FOCUS_DOWN);

        // An empty or missing postData falls back to a plain GET of the url.
        if (postData != null && !postData.equals("")) {
            webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate; webView is always set by then because setupWebView
        // runs in both onCreate paths.
        webView.saveState(outState);
    }

    /**
     * Builds a fresh WebView and makes it the whole content view, replacing any earlier one.
     */
    private void setupWebView() {
        webView = new WebView(this);
        setContentView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // Zoom density follows the screen density chosen by computeZoomDensity.
        webSettings.setDefaultZoom(computeZoomDensity());
        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to an external browser.
        webView.setWebViewClient(new WebViewClient() {
        });
        // The anonymous subclass keeps TitleChromeClient's title check and adds progress reporting
        // on top.
        webView.setWebChromeClient(new TitleChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                setTitle("Loading...");
                // Window progress runs from 0 to 10000, so a page progress of 45 becomes 4500 and
                // 100 becomes the full 10000.
                BuyWebMaineView.this.setProgress(newProgress * 100);
                // Each progress update resets the title to "Loading..."; only full progress
                // replaces it with the final title.
                if (newProgress == 100) {
                    BuyWebMaineView.this.setTitle("Melnevex Payment");
                }
            }
        });
    }

    /**
     * Maps high density to FAR, medium to MEDIUM and low to CLOSE; any other density, such as
     * extra-high, falls through to FAR.
     */
    private WebSettings.ZoomDensity computeZoomDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                return WebSettings.ZoomDensity.FAR;

            case DisplayMetrics.DENSITY_MEDIUM:
                return WebSettings.ZoomDensity.MEDIUM;

            case DisplayMetrics.DENSITY_LOW:
                return WebSettings.ZoomDensity.CLOSE;
        }
        return WebSettings.ZoomDensity.FAR;
    }

    @Override
    public void onBackPressed() {
        webView.getTitle();
        // A result is returned only once a page title has carried the marker; otherwise back
        // navigates or closes as usual.
        if (result != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", result);
            // The caller identifies this outcome by result code 64 and reads the text from the
            // "result" extra.
            setResult(64, returnIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Shows a short toast saying whether the given url contains "html", as "isFount=true" or
     * "isFount=false".
     */
    class HtmlFoundToaster {
        public void showIfHtml(String url) {
            boolean isFount = url.contains("html");
            Toast.makeText(getApplicationContext(), "isFount=" + isFount, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Scans every received page title for the payment result marker before passing the title on.
     */
    class TitleChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // For example, a title "Melnevex Paymant Result  OK " yields the substring after the
            // marker, "  OK ", which trim turns into "OK".
            if (title.indexOf(paymentResultTitle) > -1) {
                result = title.substring(title.indexOf(paymentResultTitle)
                        + paymentResultTitle.length());
                result = result.trim();
            }
            // The superclass call runs whether or not the marker was found, and a later matching
            // title overwrites the earlier result.
            super.onReceivedTitle(view, title);
        }
    }
}

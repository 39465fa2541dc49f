/*
 * Shows a payment page in a WebView and reports the outcome to the activity that started it.
 * onCreate reads the url, an optional callback url and optional post data from the intent extras,
 * then loads the page. The client set up in initWebView watches every page start. Once a url
 * beginning with the callback url appears, it parses result, message and inv from the query into a
 * RESULT_OK intent and finishes. A page title holding RESULT_TITLE_PREFIX instead stores its
 * trailing text in result, which onBackPressed returns with result code 64 when the user leaves.
 */
package melnevex.lib.ookbeeme.acitivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.melnevex.buffet.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import melnevex.lib.util.device.DeviceUtils;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ui.PageFinishedWebClient;

import org.apache.http.util.EncodingUtils;

public class BuyWebMaineView extends Activity {

    /**
     * Tag for the url parameter
     */
    public static final String URL_KEY = "url";

    /**
     * Tag for the callback url parameter
     */
    public static final String CALLBACK_URL_KEY = "key_callback_url";

    /**
     * Marker searched for in page titles; the trimmed text after it becomes result.
     */
    private static final String RESULT_TITLE_PREFIX = "Melnevex Paymant Result";

    /**
     * Web view to display the buy view
     */
    private WebView webView;

    /**
     * The callback url
     */
    private String callbackUrl;

    /**
     * The progress bar
     */
    private ProgressBar progressBar;

    /**
     * The url text view.
     */
    private AppCompatEditText urlEditText;

    /**
     * Back button
     */
    private ImageButton backButton;


    /**
     * The url to load
     */
    private String url;

    /**
     * The result of the purchase
     */
    private String result;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.buy_webview);

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                Window.PROGRESS_VISIBILITY_ON);

        progressBar = (ProgressBar) findViewById(R.id.loading);
        urlEditText = (AppCompatEditText) findViewById(R.id.editview_buywebview_titleurl);

        // The url bar stays visible when the profile is flagged or the build mode is 0, and is
        // hidden otherwise; the call chain needs a current session with a user.
        if (!UserManager.getInstance().getSession()
                .getUser()
                .getProfile().isFlagged()
                && DeviceUtils.getBuildMode(getApplicationContext()) != 0) {
            urlEditText.setVisibility(View.GONE);
        } else {
            urlEditText.setVisibility(View.VISIBLE);
        }

        backButton = (ImageButton) findViewById(R.id.imagebutton_buywebview_back);
        // Back steps through the web view history first and only leaves the activity, through
        // onBackPressed, when no earlier page remains.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    onBackPressed();
                }
            }
        });

        // When the activity is recreated, the web view is configured and both urls are read again,
        // but no page request is issued here.
        if (savedInstanceState != null) {
            initWebView();
            url = getIntent().getExtras().getString(URL_KEY);
            callbackUrl = getIntent().getExtras().getString(CALLBACK_URL_KEY);
            // A missing callback url becomes the empty string so that startsWith in onPageStarted
            // never receives null.
            if (callbackUrl == null)
                callbackUrl = "";

        } else {
            initWebView();
            url = getIntent().getExtras().getString(URL_KEY);
            callbackUrl = getIntent().getExtras().getString(CALLBACK_URL_KEY);
            if (callbackUrl == null)
                callbackUrl = "";

            String postData = getIntent().getExtras().getString("postData");

            webView.requestFocus(View.FOCUS_DOWN);
            // With no post data the page is fetched by GET with no-cache headers, matching the
            // LOAD_NO_CACHE mode set in initWebView; otherwise the post data is sent as the POST
            // body.
            if (postData == null || postData.equals("")) {
                Map<String, String> header = new HashMap<String, String>(2);
                header.put("Pragma", "no-cache");
                header.put("Cache-Control", "no-cache");

                webView.loadUrl(url, header);
            } else {
                webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the web view's history and state in the same bundle as the activity state.
        webView.saveState(outState);
    }

    /**
     * Inits the web view.
     */
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(false);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new PageFinishedWebClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // The cache is dropped after each page, and the url bar shows the url the view
                // actually ended on, which can differ from the requested one after redirects.
                view.clearCache(true);
                urlEditText.setText(view.getUrl());
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url,
                                      final Bitmap favicon) {
                // Stop when the callback url is reached
                if (url.startsWith(callbackUrl)) {
                    // On reaching the callback url, the query is decoded, parsed into a result
                    // intent, and Activity's own onBackPressed finishes the activity; calling the
                    // base version skips this class's override, which would replace the RESULT_OK
                    // intent with result code 64.
                    AppLog.Logger.debug("urltest", url);
                    try {
                        // A decoding failure is only printed, and parsing goes on with the
                        // undecoded url.
                        url = URLDecoder.decode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // HTML entities are unescaped, and any remaining "&amp;" is turned into "&" so
                    // the parameter markers below can match.
                    url = Html.fromHtml(url).toString().replace("&amp;", "&"); // Parse
                    AppLog.Logger.debug("urltest", "after = " + url);

                    // Get the result of the payment
                    String rs;
                    String message;
                    String inv;

                    // Each value runs from its marker to the next one, so the order must be
                    // result, message, inv and then an optional ref. Example:
                    // "cb?result=success&message=Done&inv=A1&ref=9" gives rs "success", message
                    // "Done" and inv "A1"; without "&ref=", inv runs to the end. A missing
                    // "&message=" or "&inv=" makes indexOf return -1 and substring throw, which
                    // lands in the catch.
                    try {
                        rs = url.substring(url.indexOf("?result=")
                                + "?result=".length(), url.indexOf("&message="));
                        message = url.substring(url.indexOf("&message=")
                                + "&message=".length(), url.indexOf("&inv="));
                        if (!url.contains("&ref=")) {
                            inv = url.substring(url.indexOf("&inv=") + "&inv=".length(),
                                    url.length());
                        } else {
                            inv = url.substring(url.indexOf("&inv=") + "&inv=".length(),
                                    url.indexOf("&ref="));
                        }
                        // Any rs other than "success" still reports RESULT_OK, only with
                        // purchase_result false.
                        if (rs.equals("success")) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("purchase_result", true);
                            resultIntent.putExtra("message", message);
                            resultIntent.putExtra("inv", inv);
                            setResult(RESULT_OK, resultIntent);
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("purchase_result", false);
                            resultIntent.putExtra("message", message);
                            resultIntent.putExtra("inv", inv);
                            setResult(RESULT_OK, resultIntent);
                        }
                    } catch (Exception e) {
                        // Any parsing failure reports a failed purchase with fixed message and inv
                        // texts.
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("purchase_result", false);
                        resultIntent.putExtra("message", "Protocal server error");
                        resultIntent.putExtra("inv", "inv error");
                        setResult(RESULT_OK, resultIntent);
                    }

                    // complete the activity
                    BuyWebMaineView.super.onBackPressed();
                }
                // The url bar is updated on every page start, including the one that finishes the
                // activity.
                urlEditText.setText(view.getUrl());

                super.onPageStarted(view, url, favicon);
            }
        });

        webView.setWebChromeClient(new TitleWebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view,
                                          final int newProgress) {
                // The title reads "Loading..." on each update and switches to the final text at
                // 100. Progress 0 to 100 is scaled to the window's 0 to 10000 range, so 45 becomes
                // 4500.
                setTitle("Loading...");
                setProgress(newProgress * 100);
                if (newProgress == 100) {
                    setTitle("Example Payment");
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Leaving without reaching the callback returns result code 64, with the title-derived
        // result, or "noresult" if no title carried the marker.
        Intent returnIntent = new Intent();
        if (result != null)
            returnIntent.putExtra("result", result);
        else
            returnIntent.putExtra("result", "noresult");

        setResult(64, returnIntent);

        finish();
    }

    /**
     * This is web chrome client for update result text view
     */
    class TitleWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(final WebView view, final String title) {
            // Only titles containing the prefix change result, and the latest one wins; for
            // example, "Melnevex Paymant Result  success " gives "success".
            if (title.indexOf(RESULT_TITLE_PREFIX) > -1) {
                result = title.substring(title.indexOf(RESULT_TITLE_PREFIX)
                        + RESULT_TITLE_PREFIX.length());
                result = result.trim();
            }
            super.onReceivedTitle(view, title);
        }

    }

}

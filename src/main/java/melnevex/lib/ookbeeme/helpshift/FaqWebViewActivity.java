/*
 * Shows a FAQ page in a WebView with JavaScript enabled, choosing the Thai or English page from a
 * language code, and the toolbar's navigation icon closes the activity.
 */
package melnevex.lib.ookbeeme.helpshift;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.melnevex.buffet.R;

import java.util.Locale;

import melnevex.lib.analytic.ObAppCompatActivity;
import melnevex.lib.v3.app.AppConfig;

public class FaqWebViewActivity extends ObAppCompatActivity {

    private WebView webView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_webview);
        setupWebView();
    }

    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webView_faq);
        toolbar = (Toolbar) findViewById(R.id.faq_toolbar);
        webView.getSettings().setJavaScriptEnabled(true);
        toolbar.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The getUserKey value is used as a language code; if it is null or empty, the device
        // locale's language is used instead, so a blank setting on a device set to Thai gives
        // "th".
        String appLanguageSetting = AppConfig.getInstance().getUserKey();
        String language = TextUtils.isEmpty(appLanguageSetting) ? Locale.getDefault().getLanguage() : appLanguageSetting;
        // Any value other than exactly "th", such as "en" or "th-TH", loads the English page.
        if ( language.equals( "th" ) ) {
            webView.loadUrl("https://faq.readerapp.example/me/th");
        } else {
            webView.loadUrl("https://faq.readerapp.example/me/en");
        }
    }

    @Override
    protected void restoreCore() {

    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return null;
    }

}

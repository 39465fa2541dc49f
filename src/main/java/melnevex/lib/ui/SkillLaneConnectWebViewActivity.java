/*
 * Hosts a WebView that runs a SkillLane connect flow and hands an authorization code back to the
 * caller. The start URL comes from the URL_EXTRA_KEY extra, and every page start is checked for
 * code and status query parameters. A code with status success is returned with RESULT_OK under
 * TOKEN_EXTRA_KEY; a code with any other status shows a toast and closes without setting a result.
 * An editable address bar is shown only for debug-enabled users or when getBuildMode returns 0.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.AppResources;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.util.device.DeviceUtils;

public class SkillLaneConnectWebViewActivity extends AppCompatActivity {

    public static final String URL_EXTRA_KEY = "URL_KEY";
    public static final String TOKEN_EXTRA_KEY = "SUCCESS_TOKEN_KEY";
    private EditText urlInput;
    private ImageButton backButton;
    private TextView goButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout2.activity_skill_lane_connect);
        // Fade in on entry; finish applies the same fade on exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        String url = getIntent().getStringExtra(URL_EXTRA_KEY);

        final WebView webView = (WebView) findViewById(AppResources.Id.web_view);
        urlInput = (EditText) findViewById(AppResources.Id.url_input);
        goButton = (TextView) findViewById(AppResources.Id.go_button);

        if (UserManager.getInstance().getSession().getUser().getPermissions().isDebugEnabled()
                || DeviceUtils.getBuildMode(getApplicationContext()) == 0) {
            urlInput.setVisibility(View.VISIBLE);
            findViewById(AppResources.Id.url_bar).setVisibility(View.VISIBLE);
        } else {
            urlInput.setVisibility(View.GONE);
            findViewById(AppResources.Id.url_bar).setVisibility(View.GONE);
        }

        // Only the IME Go action loads the typed address; other actions return false so the
        // keyboard handles them as usual.
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_GO) {
                    webView.loadUrl(urlInput.getText().toString());
                    handled = true;
                }
                return handled;
            }

        });


        backButton = (ImageButton) findViewById(AppResources.Id.back_button);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Keeps the address bar in step with the page actually shown, including after
                // redirects.
                urlInput.setText(view.getUrl());
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Example: a page URL with ?status=success&code=abc finishes with abc as the
                // token, while ?code=abc alone or status=failed shows the toast. Pages with no
                // code fall through to the normal handling below.
                try {
                    Uri uri = Uri.parse(url);
                    String status = uri.getQueryParameter("status");
                    String code = uri.getQueryParameter("code");

                    if (!TextUtils.isEmpty(code)) {
                        if ("success".equalsIgnoreCase(status)) {
                            Intent result = new Intent();
                            result.putExtra(TOKEN_EXTRA_KEY, code);
                            setResult(Activity.RESULT_OK, result);
                            finish();
                        } else {
                            Toast.makeText(SkillLaneConnectWebViewActivity.this, "Something went wrong. Please try again later" + code, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        // Returning here skips the address-bar update and the super call for the
                        // page that closed the activity.
                        return;
                    } // otherwise continue

                } catch (Exception ex) {
                    // A URL that cannot be parsed is only logged and is then handled like a page
                    // without a code.
                    ex.printStackTrace();
                }

                urlInput.setText(view.getUrl());
                super.onPageStarted(view, url, favicon);
            }

        });
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Walks back through WebView history first and leaves the activity only when no
                // earlier page remains.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    onBackPressed();
                }
            }

        });

        goButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.loadUrl(urlInput.getText().toString());
            }

        });

    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit uses the fade animation instead of the default
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}

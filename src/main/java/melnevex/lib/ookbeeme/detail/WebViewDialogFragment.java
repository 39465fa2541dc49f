/*
 * Shows a web page from the url argument in a frameless full-screen dialog with JavaScript on and
 * a progress bar driven by page events. Every link the page follows is caught in
 * shouldOverrideUrlLoading, which stops the load and either sends share links to ShareHelper when
 * the matching app is installed or opens the link, or the dialog's own url, in an outside viewer.
 * onCreate reads the url, so instances must come from newInstance; a null url leaves the view
 * blank. Both show overloads set the no-frame style before the dialog is created.
 */
package melnevex.lib.ookbeeme.detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melnevex.buffet.R;

import java.util.Observable;

import AppLog.Logger;
import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.audio.player.ShareHelper;

public class WebViewDialogFragment extends BaseDialog {
    private WebView webView;
    /**
     * Read from the arguments in onCreate; the share listener and the final branch of link
     * handling reopen this address outside the app.
     */
    private String url;
    private ProgressBar progressBar;
    private static final String URL_KEY = "url";
    /**
     * A missing share app, whichever it is, opens this dialog's own page URL outside the app.
     */
    private ShareHelper.ShareListener shareListener = new ShareHelper.ShareListener() {
        @Override
        public void onAppMissing(String result) {
            openExternalUrl(url);
        }
    };

    public static WebViewDialogFragment newInstance(String url) {
        WebViewDialogFragment f = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString(URL_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.web_layout, container, false);
        webView = (WebView) rootView.findViewById(R.id.webPage);
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // With a null url nothing loads and no clients are attached, so the progress bar is never
        // updated.
        if (url != null) {
            webView.loadUrl(url);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Each progress step, from 0 to 100, goes straight to the bar through
                    // setProgress.
                    setProgress(newProgress);
                    super.onProgressChanged(view, newProgress);
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hidden when a page finishes; onPageStarted shows it again at 10 for the next
                    // load.
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(100);
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(10);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    // Returning true stops the WebView from loading the link itself; the
                    // installed-LINE, Facebook and Google+ branches return false and so let the
                    // WebView carry on with it.
                    boolean isHandle = false;
                    Logger.log("webview", "url:" + urlNewString);
                    view.stopLoading();
                    ShareHelper shareHelper = new ShareHelper(getActivity(), ContentType.MAGAZINE
                            .getIntValue());
                    shareHelper.setListener(shareListener);
                    // A plain substring test run before the other checks, so a link containing
                    // both "line" and "facebook" takes this branch.
                    if (urlNewString.contains("line")) {
                        if(shareHelper.isLineInstalled()) {
                            shareHelper.shareIssueToLine(null,
                                    urlNewString.replace("line://msg/text/", "").replaceAll("%20", " "), "");
                        } else {
                            openExternalUrl("http://line.me/th/");
                            isHandle = true;
                        }
                    } else if (urlNewString.contains("facebook") && shareHelper.isFacebookInstalled()) {
                        // The shared text is the caption parameter, a space, then the decoded link
                        // parameter.
                        Uri uri = Uri.parse(urlNewString);
                        shareHelper.shareTextToFacebook("Our Buffet Gang",
                                uri.getQueryParameter("caption") + " " + Uri.decode(uri.getQueryParameter("link")));
                    } else if (urlNewString.contains("twitter") && shareHelper.isTwitterInstalled()) {
                        Uri uri = Uri.parse(urlNewString);
                        shareHelper.shareTextToTwitter("Our Buffet Gang",
                                uri.getQueryParameter("text") + " " + Uri.decode(uri.getQueryParameter("url")));
                        isHandle = true;
                    } else if (urlNewString.contains("google") && shareHelper.isGooglePlusInstalled()) {
                        Uri uri = Uri.parse(urlNewString);
                        shareHelper.shareTextToGooglePlus("Our Buffet Gang",
                                Uri.decode(uri.getQueryParameter("url")));
                    } else if (!urlNewString.toLowerCase().startsWith("intent")
                            && (urlNewString.toLowerCase().startsWith("http")
                            || urlNewString.toLowerCase().startsWith("https")
                            || urlNewString.toLowerCase().startsWith("file"))) {
                        isHandle = true;
                        openExternalUrl(urlNewString);
                    } else {
                        // Anything else, such as intent links or other schemes, opens the dialog's
                        // own url outside the app rather than the link itself.
                        isHandle = true;
                        openExternalUrl(url);
                    }
                    return isHandle;
                }
            });
        }
        return rootView;
    }

    /**
     * The parameter shadows the field. Any failure to start a viewer, such as no app handling the
     * address, is logged and swallowed.
     */
    private void openExternalUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            Logger.log("webview", "Webview Error:" + e.getMessage());
        }
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void update(Observable observable, Object o) {

    }

    /**
     * Assumes onCreateView has already set progressBar.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // setStyle takes effect only before the dialog is created, so it is applied here, ahead of
        // super.show.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar);
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar);
        super.show(manager, tag);
    }
}

/*
 * Shows the web page from the "url" extra in a JavaScript-enabled WebView, with the
 * pull-to-refresh header used as a loading indicator. The WebViewClient catches two kinds of URL.
 * A "lane" link carries a code that is redeemed through ApiClient. An "sms:" link asks the user to
 * confirm sending an SMS tagged with a new transaction id, after which the server is polled with
 * Volley, and a non-empty poll response is redeemed the same way. A successful redemption shows
 * the result title, and confirming it returns the url to the caller and opens it through
 * CommonUtils.openLaneUrl. mIsRunning, true between onStart and onStop, keeps that dialog from
 * appearing in the background.
 */
package com.ixvavel.gapp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.ixvavel.gapp.ApiClient;
import com.ixvavel.gapp.R;
import com.ixvavel.gapp.ResponseHolder;
import com.ixvavel.gapp.network.RequestQueueManager;
import com.ixvavel.gapp.m.Analytics;
import com.ixvavel.gapp.m.CommonUtils;
import com.ixvavel.gapp.m.Logger;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class WebViewActivity extends BaseActivity implements OnRefreshListener {

	private static final String TAG = Logger.makeLogTag(WebViewActivity.class);
	private static final int REQUEST_CODE_SMS = 1;

	/**
	 * Set for each matched SMS link; it is appended to the SMS body and sent as trans_id when
	 * polling, which ties the message to its result.
	 */
	private String mCurrentTransId;
	private WebView mWebView;
	private PullToRefreshLayout mPullToRefreshLayout;

	private boolean mIsRunning;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	/**
	 * Counts poll requests for the current SMS purchase; it is reset to 0 when the user confirms
	 * sending.
	 */
	private int mCheckPeriodicalCheckPurchaseCounter;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);

		setContentView(R.layout.activity_web_view);
		Analytics.trackScreen("WebView Screen");

		CommonUtils.showNoNetworkDialog(this);
		// Main-looper handler that schedules the delayed polls.
		mHandler = new Handler(getMainLooper());
		mProgressDialog = DialogFactory.createProgressDialog(this, "Proccessing...");

		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_to_refresh_layout);
		ActionBarPullToRefresh.from(this).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);
		
		// remove a child of the pull-to-refresh header and make the header transparent
		ViewGroup headerTransformerGroup = (ViewGroup) mPullToRefreshLayout.getHeaderView()
				.findViewById(R.id.header_container);
		
        View headerView = headerTransformerGroup.findViewById(R.id.header_child);
        headerTransformerGroup.removeView(headerView);
        headerTransformerGroup.setBackgroundColor(Color.TRANSPARENT);
		
		mWebView = (WebView) findViewById(R.id.web_view);
		// Cache, form data and history are cleared, so each opening starts fresh.
		mWebView.clearCache(true);
		mWebView.clearFormData();
		mWebView.clearHistory();

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView,
					String url) {
				// True stops the WebView from loading the URL itself; only URLs that match neither
				// scheme fall through to false.
				boolean shouldOverride = true;
				if (url.startsWith("lane")) {
					Matcher matcher = Pattern.compile("lane(\\d*?)://code/([\\w\\s]+)").matcher(url);
					if (matcher.find()) {
						matcher.group(1);
						String code = matcher.group(2);
						activateCode(code);
					}
				} else {
					if (url.startsWith("sms:")) {
						if (CommonUtils.hasSmsApp(WebViewActivity.this)) {
							// "sms:8000&body=BUY X" gives phone "8000" and body "BUY X"; a URL
							// that does not match, or a device without an SMS app, leads to no
							// action.
							Matcher matcher = Pattern
									.compile("sms:(\\d+)&body=([\\w\\s]+)")
									.matcher(url);
							if (matcher.find()) {
								// A UUID without dashes is 32 hex characters, so the body becomes,
								// for example, "BUY X/" followed by those 32 characters.
								mCurrentTransId = UUID.randomUUID().toString().replace("-", "");
								
								final String phone = matcher.group(1);
								final String body = matcher.group(2) + "/" + mCurrentTransId;
								new AlertDialog.Builder(WebViewActivity.this)
									.setTitle(getString(R.string.sms_dialog_title) + " " + phone)
									.setMessage(Html.fromHtml(getString(R.string.sms_dialog_message_prefix)
											+ " <b>" + body + "</b> "
											+ getString(R.string.sms_dialog_message_recipient)
											+ " <b>" + phone + "</b>?"))
								    .setIcon(android.R.drawable.ic_dialog_alert)
								    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int which) {
									    	mProgressDialog.show();
									    	mCheckPeriodicalCheckPurchaseCounter = 0;
								        	SmsManager smsManager = SmsManager.getDefault();
			        						// Sent with no sent or delivery intents; the only
			        						// confirmation comes from polling in
			        						// checkSmsPurchaseResult.
			        						smsManager.sendTextMessage(phone, null, body, null, null);
			        						checkSmsPurchaseResult();
									    }
								    })
								    .setNegativeButton(android.R.string.no, null).show();;
							}
						}
					} else {
						shouldOverride = false;					
					}
				}
				return shouldOverride;
			}

			@Override
			public void onReceivedError(WebView webView, int errorCode,
					String description, String failingUrl) {
				// On a load error the page is replaced with a blank page instead of the WebView's
				// own error page.
				webView.loadUrl("about:blank");
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				try {
					int windowHeight = getResources().getDisplayMetrics().heightPixels;
					// The spinner is driven only while toolbar plus WebView are at least 2 pixels
					// shorter than the screen; it spins below 80 percent progress and stops at 80
					// or above.
					if (getActionBarToolbar().getHeight() + mWebView.getHeight() < windowHeight - 2) {
						if (progress < 80) {
							mPullToRefreshLayout.setRefreshing(true);
						} else {
							mPullToRefreshLayout.setRefreshing(false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				getActionBarToolbar().setTitle(title);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				// Every JavaScript confirm() is accepted at once, without showing a dialog.
				result.confirm();
				return true;
			}
			
		});
		String url = getIntent().getStringExtra("url");
		Analytics.trackEvent("WebView", "OPEN_WEBVIEW", url);
		mWebView.loadUrl(url);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = getActionBarToolbar();
		toolbar.setNavigationIcon(R.drawable.ic_navigation);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		Crashlytics.log("Starting " + WebViewActivity.class.getSimpleName());
		mIsRunning = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		Crashlytics.log("Stopping " + WebViewActivity.class.getSimpleName());				
		mIsRunning = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWebView.destroy();
	}

	@Override
	public void onRefreshStarted(View view) {

	}
	
	// retry the purchase check a limited number of times
	private void periodicallyCheckSmsPurchaseResult() {
		// checkSmsPurchaseResult raises the counter before each request, so this allows four
		// requests in all: the first at once, then up to three more 5 seconds apart.
		if (mCheckPeriodicalCheckPurchaseCounter < 4) {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					checkSmsPurchaseResult();
				}
			}, 5 * 1000);
		}
	}

	private void checkSmsPurchaseResult() {
		mCheckPeriodicalCheckPurchaseCounter++;
		
		// An empty or blank response is treated as not ready and retried, and any other body is
		// taken as the code to redeem.
		String url = "https://brightpage.example/store/sms.php?trans_id=" + mCurrentTransId;
		StringRequest request = new StringRequest(Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.log(TAG, response);
						if (response == null || response.trim().length() == 0) {
							periodicallyCheckSmsPurchaseResult();
						} else {
							mProgressDialog.dismiss();
							activateCode(response);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.e(TAG, error.getMessage());
						periodicallyCheckSmsPurchaseResult();
					}
				});
		RequestQueueManager.getInstance().addToRequestQueue(request, url);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == android.R.id.home) {
			// This calls the superclass back handling directly, bypassing this class's
			// onBackPressed and its close animation.
			super.onBackPressed();
		}
		return true;
	}

	private void activateCode(final String code) {
		// The spinner stays on for the redemption request and is cleared in
		// handleActivationResult.
		mPullToRefreshLayout.setRefreshing(true);
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				return fetchActivation((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleActivationResult((ResponseHolder) result);
			}
			
			protected ResponseHolder fetchActivation(Void... params) {
				return ApiClient.getInstance().redeemCode(code);
			}
			
			public void start() {
				// As elsewhere, on API 11 and above the thread pool executor keeps this task from
				// queuing behind other AsyncTasks.
				if (Build.VERSION.SDK_INT >= 11) {
					super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					super.execute(new Void[0]);
				}
			}
			
			protected void handleActivationResult(ResponseHolder responseHolder) {
				mPullToRefreshLayout.setRefreshing(false);
				// Non-200 responses, and 200 responses that arrive while stopped, are dropped
				// without any message.
				if (mIsRunning && responseHolder.statusCode == 200) {
					try {
						JSONObject json = new JSONObject(responseHolder.getText());
						String title = "Brightpage - " + getString(R.string.code_activated_title);
						String message = json.getString("title");
						final String url = json.getString("url");
						DialogFactory.showTitledAlert(WebViewActivity.this, title, message, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openLane(url);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Returns the url as extra "url" with RESULT_OK and finishes, then also opens it through
	 * CommonUtils.openLaneUrl with this activity as context.
	 */
	protected void openLane(String url) {
		Intent data = new Intent();
		data.putExtra("url", url);
		setResult(RESULT_OK, data);
		finish();
		CommonUtils.openLaneUrl(this, url);
	}

	@Override
	public void onBackPressed() {
		finish();
		// Close animation that mirrors the open animation SettingsActivity uses when it starts
		// this screen.
		overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
	}
	
}

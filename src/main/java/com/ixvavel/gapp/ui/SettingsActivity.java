/*
 * A preferences screen that shows the stored account name and email and the app version, and sets
 * click handlers for logout, sharing, rating, contacting support and redeeming a code. Logout and
 * redemption each run a network call on a background AsyncTask while one shared progress dialog is
 * shown, then handle the ResponseHolder back on the main thread. The visible flag, set in onStart
 * and cleared in onStop, decides whether dialogs may appear. A redeem result that arrives while
 * the screen is stopped is parked in pendingRedeemResult and replayed on the next onStart. A
 * successful redeem, or a result for request code 104, ends the activity with RESULT_OK and a
 * "url" extra.
 */
package com.ixvavel.gapp.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.ixvavel.gapp.ApiClient;
import com.ixvavel.gapp.R;
import com.ixvavel.gapp.ResponseHolder;
import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.m.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity {
	
	/**
	 * True between onStart and onStop; it gates dialogs so they are not shown while the activity
	 * is out of the foreground.
	 */
	private boolean visible;
	/**
	 * Redeem response that arrived while the screen was not visible; onStart takes it and clears
	 * it so it is handled once.
	 */
	private ResponseHolder pendingRedeemResult;
	/**
	 * Shared by logout and redeem: shown before each task starts and dismissed in that task's
	 * result handler.
	 */
	private ProgressDialog progressDialog;
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
			}
		}
		// Private preferences file that holds account_name, account_email and device_id, which are
		// read below.
		prefs = getSharedPreferences("ixvavel", Context.MODE_PRIVATE);
		progressDialog = DialogFactory.createProgressDialog(this, getString(R.string.progress_message));
		addPreferencesFromResource(R.xml.preferences);
		
		Preference accPref = findPreference("pref_account");
		// Missing values fall back to empty strings, so the account row shows blank text instead
		// of failing.
		accPref.setTitle(prefs.getString("account_name", ""));
		accPref.setSummary(prefs.getString("account_email", ""));
		
		Preference logoutPref = findPreference("pref_logout");
		logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				logout();				
				return true;
			}
		});
		
		Preference versionPref = findPreference("pref_version");
        versionPref.setSummary(CommonUtils.getAppVersionName(this));
        
        Preference sharePref = findPreference("pref_share");
        sharePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				shareApp();				
				return true;
			}
		});
        
        Preference ratePref = findPreference("pref_rate");
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				rateApp();
				return true;
			}
		});
        
        Preference supportPref = findPreference("pref_contact");
        supportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				contactSupport();
				return true;
			}
		});
        
        Preference redeemPref = findPreference("pref_redeem");
        redeemPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				redeemCode();
				return true;
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Crashlytics.log("Starting " + SettingsActivity.class.getSimpleName());
		visible = true;
		// The field is cleared before handling, so a later onStart cannot replay the same result.
		if (pendingRedeemResult != null) {
			ResponseHolder rs = pendingRedeemResult;
			pendingRedeemResult = null;
			handleApiResponse(rs);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Crashlytics.log("Stopping " + SettingsActivity.class.getSimpleName());
		visible = false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Only the action bar home button is acted on, yet true is returned for every item, so
		// every item counts as consumed.
		if (itemId == android.R.id.home) {
			super.onBackPressed();
		}
		return true;
	}
	
	private void logout() {
		// Status -1 is a local code that showErrorDialog turns into the no-network message.
		if (!CommonUtils.isNetworkAvailable(this)) {
			showErrorDialog(new ResponseHolder(-1));
		} else {
			progressDialog.show();
			// doInBackground sends the request off the main thread, and onPostExecute passes the
			// result to handleLogoutResult on the main thread.
			new AsyncTask() {

				@Override
				protected Object doInBackground(Object... params) {
					return requestLogout((Void[]) params);
				}

				@Override
				protected void onPostExecute(Object result) {
					handleLogoutResult((ResponseHolder) result);
				}
				
				protected ResponseHolder requestLogout(Void... params) {	
					String deviceId = prefs.getString("device_id", null);
					if (deviceId == null) {
						// -2 marks a missing device id; since it is neither 200 nor -1, a visible
						// screen shows the generic request-failed message for it.
						return new ResponseHolder(-2);
					}
					return ApiClient.getInstance().logout(deviceId);
				}
				
				public void start() {
					// On API 11 and above the thread pool executor is named explicitly, so the
					// task runs in parallel instead of on the serial default executor.
					if (Build.VERSION.SDK_INT >= 11) {
						super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						super.execute(new Void[0]);
					}
				}
				
				protected void handleLogoutResult(ResponseHolder responseHolder) {
					progressDialog.dismiss();
					//clear cached data anyway
					FileManager fileManager = new FileManager(SettingsActivity.this);
					fileManager.clearAccountData();
					
					// RESULT_OK is set whether or not the server accepted the logout, because
					// local account data has already been cleared.
					setResult(RESULT_OK);
					// The screen stays open only to show an error while visible; a 200, or any
					// failure while stopped, finishes it.
					if (visible && responseHolder.statusCode != 200) {
						showErrorDialog(responseHolder);
					} else {
						finish();
					}
				}
			}.start();
		}
	}
	
	private void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The localized title with " on Android" appended becomes the subject and also the start
		// of the shared text.
		String shareTitle = getString(R.string.share_title) + " on Android";
		intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		String shareText = shareTitle + ": https://play.google.com/store/apps/details?id=com.ixvavel.gapp";
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		// The chooser is started only if some app can take ACTION_SEND, since startActivity would
		// otherwise throw.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(Intent.createChooser(intent, "Tell via"));
		}
	}
	
	private void rateApp() {
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // If no app handles the market scheme, the exception is caught and only printed, and
            // nothing opens.
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	private void contactSupport() {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", "https://brightpage.example/support.html");
		startActivity(intent);
		// Open animation that pairs with the close animation in WebViewActivity.onBackPressed.
		overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
	}
	
	private void redeemCode() {
		DialogFactory.showSubmitInputDialog(this, new DialogFactory.TextSubmitCallback() {
			
			@Override
			public void onTextSubmitted(String inputText) {
				submitRedeemCode(inputText);
			}
		});
	}
	
	private void submitRedeemCode(final String code) {
		if (!CommonUtils.isNetworkAvailable(this)) {
			showErrorDialog(new ResponseHolder(-1));
		} else {
			progressDialog.show();
			new AsyncTask() {

				@Override
				protected Object doInBackground(Object... params) {
					return sendRedeemCode((Void[]) params);
				}

				@Override
				protected void onPostExecute(Object result) {
					handleRedeemResult((ResponseHolder) result);
				}

				 protected ResponseHolder sendRedeemCode(Void... params) {
					return ApiClient.getInstance().redeemCode(code);
				 }
				 
				 public void start() {
						if (Build.VERSION.SDK_INT >= 11) {
							super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						} else {
							super.execute(new Void[0]);
						}
					}
				 
				 protected void handleRedeemResult(ResponseHolder responseHolder) {
					progressDialog.dismiss();
					// Dialogs cannot be shown while stopped, so the result is stored for onStart
					// to replay.
					if (visible) {
						handleApiResponse(responseHolder);
					} else {
						pendingRedeemResult = responseHolder;
					}
				 }
			}.start();
		}
	}
	
	private void handleApiResponse(ResponseHolder rs) {
		// A 200 body is parsed as JSON with "title" and "url"; the user sees the title in an
		// alert, and pressing its button returns the url to the caller.
		if (rs.statusCode == 200) {
			try {
				JSONObject json = new JSONObject(rs.getText());
				String title = json.getString("title");
				final String url = json.getString("url");
				DialogFactory.showTitledAlert(this, null, title, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						returnResultUrl(url);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// 405 and 406 get their own redeem messages, and any other status, including -1, goes
			// through showErrorDialog.
			if (rs.statusCode == 405) {
				DialogFactory.showAlert(this, "Brightpage - " + getString(R.string.redeem_title),
						getString(R.string.redeem_status_405_message), null);
			} else {
				if (rs.statusCode == 406) {
					DialogFactory.showAlert(this, "Brightpage - " + getString(R.string.redeem_title),
							getString(R.string.redeem_status_406_message), null);
				} else {
					showErrorDialog(rs);
				}
			}
		}
	}
	
	/**
	 * Puts the url in extra "url" with RESULT_OK and finishes, handing it back to the activity
	 * that started this one.
	 */
	private void returnResultUrl(String url) {
		Intent data = new Intent();
		data.putExtra("url", url);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void showErrorDialog(ResponseHolder rs) {
		if (visible) {
			String message;
			// Only -1 has its own message; any other code, such as -2 or 500, shows the generic
			// request-failed text.
			switch (rs.statusCode) {
			case -1:
				message = getString(R.string.no_network_message);
				break;
			default:
				message = getString(R.string.request_failed_message);
			}
			DialogFactory.showAlert(this, "Brightpage", message, null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK result for request code 104 is passed straight back to this screen's caller,
		// as if the code had been redeemed here.
		if (resultCode == RESULT_OK && requestCode == 104) {
			returnResultUrl(data.getStringExtra("url"));
		}
	}
	
}

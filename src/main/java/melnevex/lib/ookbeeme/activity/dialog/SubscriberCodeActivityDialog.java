/*
 * Lets a signed-in user submit a promotional code, prefilled from an intent extra. A tap on
 * button1 rejects an empty code. A code containing a fixed keyword, in any letter case, goes
 * through a background CPU check and then a single subscription request through sessionManager,
 * recorded in app preferences. Any other code goes to isDuplicatedLanguageSetting, which sends a
 * redeem request on spiceManager. A successful outcome sets RESULT_OK and finishes once the user
 * taps the button on the result dialog. Both managers start in onStart and are stopped without
 * checks in onStop.
 */
package melnevex.lib.ookbeeme.activity.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.melnevex.buffet.R;

import java.util.Observable;

import AppLog.Logger;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppUtils2;
import melnevex.lib.analytic.ObMeFragmentActivity;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.AppPreferences;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.dialog.LoadingDialog;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.app.AppConfig;

public class SubscriberCodeActivityDialog extends ObMeFragmentActivity  {
	public static final String PROMOTION_CODE_KEY= "promotion code";
	private CallbackSpiceManager spiceManager= new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
	private ApiServiceManager sessionManager = new ApiServiceManager();
	/**
	 * Shared by the AsyncTask and the redeemIntel callbacks. It is created in onPreExecute and
	 * dismissed by whichever branch ends that flow.
	 */
	private LoadingDialog progressDialog;
	/**
	 * Written in doInBackground and read in onPostExecute. AsyncTask runs the second after the
	 * first finishes, so the value is set when it is read.
	 */
	private boolean isIntelSupported;
	@Override
	protected void restoreCore() {
		
	}

	@Override
	protected String getGoogleAnalyticsScreenName() {
		return "promotional-code";
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}

	private String promotionCode;
	private EditText codeInput;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tracker session starts before the layout is set, so it is already running when
		// onStart sends the analytics screen.
		getSessionTracker().startSession();
		setContentView(R.layout.me_custom_subscribercode_dialog);
		 promotionCode = getIntent().getStringExtra(PROMOTION_CODE_KEY);
		 restoreData();
	}
	@Override
	protected void onStart() {
		super.onStart();
		this.sendGoogleAnalytics();
		
		spiceManager.start(this);
		sessionManager.start(this);
	}
	@Override
	protected void onStop() {
		spiceManager.shouldStop();
		sessionManager.release();
		super.onStop();
		
	}
	private void showMessage(String title, String msg){
		  MainMenu.showConfirmDialog(this, false, title, msg, "Done", null, null, null);
	}
	private void restoreData() {
		  TextView txtTitleDialog = (TextView) findViewById(R.id.txt_title_dialog);
		  txtTitleDialog.setText(getResources().getString(R.string.Promotional_Code));
		   codeInput = (EditText) findViewById(R.id.editText1);
		  codeInput.setText(promotionCode);

		  Button button1 = (Button) findViewById(R.id.button1);

		  button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String code = codeInput.getText().toString();
				// The text is not trimmed, so a code made only of spaces passes this check and is
				// sent.
				if (code.isEmpty()) {
					showMessage("Error", "Invalid promotional code.");
				}else{
					// Lowercasing first makes the keyword match in any case. Because this is a
					// substring test, longer codes that contain the keyword take this branch too.
					if(code.toLowerCase().contains("intel")){
						// The CPU check runs off the main thread, with the loading dialog shown
						// from onPreExecute before it starts.
						new AsyncTask<Void, Void, Void>(){

							@Override
							protected Void doInBackground(Void... params) {
									isIntelSupported = AppUtils2.isIntelAtomCpu();
								
								return null;
							}
							@Override
							protected void onPreExecute() {
								progressDialog = new LoadingDialog(SubscriberCodeActivityDialog.this);
								progressDialog.show(false,getResources().getString(R.string.Sending));
								super.onPreExecute();
							}
							@Override
							protected void onPostExecute(Void result) {
								// When the check fails, the dialog is dismissed here. Otherwise
								// redeemIntel takes over and dismisses it in its callbacks.
								if(!isIntelSupported){
									progressDialog.dismiss();
									 MainMenu.showConfirmDialog(SubscriberCodeActivityDialog.this, false, getResources().getString(R.string.Fail), 
							        		   "Your device not support this promotion code.", getResources().getString(R.string.Done), null, null, null);
								}else{
									redeemIntel();
								}
								super.onPostExecute(result);
							}
						}.execute(null,null,null);
						
					}else{
						isDuplicatedLanguageSetting(code);
					}
				}
			}
		});
	}
	
	/**
	 * Sends the request only while the "key_redeem_intel" preference is false. The flag is set
	 * only after a successful response, so failed attempts can be retried and later calls after a
	 * success send nothing.
	 */
	private void redeemIntel() {
		final SharedPreferences preferences = AppPreferences.getAppPreferences(this);
		boolean hasRedeem = preferences.getBoolean("key_redeem_intel", false);
		Logger.log("intel", "hasRedeem : "+ hasRedeem);
		if(!hasRedeem){
			sessionManager.requestSubscriptionInfo("11431500191905", new ResponseCallback<SuccessResponse>(){
				
				@Override
				public void onSuccess(SuccessResponse result) {
					progressDialog.dismiss();
					// The flag is stored before the welcome dialog appears. Finishing with
					// RESULT_OK waits for the dialog's button.
					preferences.edit().putBoolean("key_redeem_intel", true).apply();
					MainMenu.showConfirmDialog(SubscriberCodeActivityDialog.this, false, "Welcome", result.getData().getUserMessage(),getResources().getString(R.string.OK), null, 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_OK);
						    		finish();
								}
							}, null).show();
					
				}
				
				@Override
				public void onFailure(ServiceError errorMessage) {
					progressDialog.dismiss();
					Logger.log("intel", errorMessage.getMessage());
					 MainMenu.showConfirmDialog(SubscriberCodeActivityDialog.this, false, getResources().getString(R.string.Fail), 
							 errorMessage.getMessage(), getResources().getString(R.string.Done), null, null, null);
					
				}
			});
		}
		 
		
	}

	/**
	 * Builds the redeem request from the user API using the session user's token, the code and the
	 * storage label, then runs it on spiceManager. Only a response whose data reports success
	 * finishes the screen. A failed redemption or a service error records "No" and shows a dialog
	 * that only dismisses, leaving the code open to edit and resend.
	 */
	private void isDuplicatedLanguageSetting(final String code) {
		final LoadingDialog dialog = new LoadingDialog(this);
		dialog.show(false, getResources().getString(R.string.Sending));
		SpringAndroidSpiceRequest promotionCodeRequest = ((ServiceLocator)UserManager.getInstance().getSession().getData()).getUserApi().getRedeemRequest(UserManager.getInstance().getSession().getUser().getToken(), code, StorageManager.storageLabel);
		spiceManager.execute(promotionCodeRequest, new ResponseCallback<SuccessResponse>(){
			
			public void onSuccess(SuccessResponse result) {
				dialog.dismiss();

				if(result.getData().isSuccess()){
					// The application context is cast to AnalyticsApplication to record the
					// submitted code as a promotional event.
					final AnalyticsApplication  appAnalytics= ((AnalyticsApplication) AppConfig.getInstance().getAppContext());
					appAnalytics.trackEvent("promotional","submit", code);
					// The promotion result is tracked with the input's current text, while the
					// analytics event above uses the code that was actually submitted.
					getSessionTracker().trackPromotionResult(codeInput.getText().toString(), "Yes");
					 MainMenu.showConfirmDialog(SubscriberCodeActivityDialog.this, false, getResources().getString(R.string.Success), 
							 result.getData().getUserMessage(), getResources().getString(R.string.Done), null, 
							 new DialogInterface.OnClickListener() {
					    		   @Override
					    		   public void onClick(DialogInterface dialog, int which) {
					    			   dialog.dismiss();
					    			   setResult(RESULT_OK);
					    			   finish();
					    		   }
					    		}, null);
						
				}else{
					getSessionTracker().trackPromotionResult(codeInput.getText().toString(), "No");
					 MainMenu.showConfirmDialog(SubscriberCodeActivityDialog.this, false, getResources().getString(R.string.Fail), 
							 result.getData().getUserMessage(), getResources().getString(R.string.Done), null, 
							 new DialogInterface.OnClickListener() {
					    		   @Override
					    		   public void onClick(DialogInterface dialog, int which) {
					    			   dialog.dismiss();
					    		   }
					    		}, null);
				}
					
			}

			
			public void onFailure(ServiceError errorMessage) {
				dialog.dismiss();
				getSessionTracker().trackPromotionResult(codeInput.getText().toString(), "No");
				 MainMenu.showConfirmDialog(SubscriberCodeActivityDialog.this, false, getResources().getString(R.string.Fail), 
						 errorMessage.getMessage(), getResources().getString(R.string.Done), null, 
						 new DialogInterface.OnClickListener() {
				    		   @Override
				    		   public void onClick(DialogInterface dialog, int which) {
				    			   dialog.dismiss();
				    		   }
				    		}, null);
			}
		});
	}

}

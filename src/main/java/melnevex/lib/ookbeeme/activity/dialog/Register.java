/*
 * Collects the details for a new account, checks them, sends a registration request and, on
 * success, signs in with the same email and password, then finishes with RESULT_OK. onCreate fills
 * the name and email inputs from intent extras, and initViews wires the two links, both buttons
 * and the Enter key on the last-name field. Either trigger reaches registerAccount only when the
 * agree box is ticked. hasFormErrors copies the input text into the email, password,
 * retypedPassword, firstName and lastName fields, which the request and signInAfterRegister later
 * read, so it must succeed before either of them runs.
 */
package melnevex.lib.ookbeeme.activity.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.melnevex.buffet.R;

import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import melnevex.lib.analytic.ObMeFragmentActivity;
import melnevex.lib.network.Platform;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.ActionCallback;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.acitivity.WebViewPageActivity;
import melnevex.lib.ookbeeme.dialog.LoadingDialog;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.UserResultRequest;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;
import melnevex.lib.ookbeeme.utils.NetworkErrorHelper;
import melnevex.lib.v3.storage.StorageUtils;

/**
 * The screen name for analytics comes from getGoogleAnalyticsScreenName, while restoreCore and
 * update are overridden from ObMeFragmentActivity with empty bodies.
 */
public class Register extends ObMeFragmentActivity {
	/**
	 * Extra keys that onCreate reads from the launching intent; a caller that puts values under
	 * these names gets the matching inputs prefilled.
	 */
	public static final String FIRST_NAME_KEY= "firstName";
	public static final String LAST_NAME_KEY= "lastName";
	public static final String EMAIL_KEY= "email";
	/**
	 * Pages opened in WebViewPageActivity by the terms and privacy links, passed to it under the
	 * "url" extra.
	 */
	private static final String TERMS_URL = "http://www.readerly.example/en/legal_notices.html#term_condition";
	private static final  String PRIVACY_URL = "http://www.readerly.example/en/legal_notices.html#privacy";

	/**
	 * Empty defaults make the inputs show blank text when no extras arrive; hasFormErrors
	 * overwrites each with the current input text as it checks that field.
	 */
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private EditText firstNameInput;
	private EditText lastNameInput;
	private EditText emailInput;
	private EditText passwordInput;
	private EditText retypePasswordInput;
	private CheckBox agreePolicyCheckBox;
	private TextView termsLink ;
	private TextView privacyLink;

	/**
	 * Both stay null until hasFormErrors passes the email check. The request and the sign-in send
	 * retypedPassword, which equals password once validation has passed.
	 */
	private String password;
	private String retypedPassword;
	
	private ActionCallback dataManager;
	private Button registerButton;
	private Button cancelButton;
	/**
	 * apiManager performs the sign-in after registration and spiceManager runs the registration
	 * request itself.
	 */
	private ApiServiceManager apiManager = new ApiServiceManager();
	private CallbackSpiceManager spiceManager= new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
	@Override
	protected void restoreCore() {
		
	}

	@Override
	protected String getGoogleAnalyticsScreenName() {
		return "register";
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}
	
	@Override
	protected void onStart() {
		// Both managers start here and stop in onStop, so requests run only while the screen is
		// visible. The session holder is set after apiManager has started.
		super.onStart();
		this.sendGoogleAnalytics();
		
		this.getSessionTracker().trackScreen("Create an Account");
		spiceManager.start(this);
		apiManager.start(this);
		apiManager.setServiceHolder(UserManager.getInstance().getSession());
	}

	@Override
	protected void onStop() {

		// Each manager is stopped only if it is running, and apiManager is released only while its
		// inner spice manager is started.
		if(spiceManager.isStarted()){
			spiceManager.shouldStop();
		}
		if(apiManager.getSpiceManager().isStarted()){
			apiManager.release();
		}
		super.onStop();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.me_new_register);
		
		// The values come from the launching intent's extras. Without extras the exception is
		// swallowed and the fields keep their empty-string defaults.
		try {
			firstName = getIntent().getExtras().getString(FIRST_NAME_KEY);
			lastName = getIntent().getExtras().getString(LAST_NAME_KEY);
			email = getIntent().getExtras().getString(EMAIL_KEY);
		} catch (Exception e) {
		}
				
		initViews();
	}

	private void initViews() {
		registerButton = (Button) findViewById(R.id.btn_register);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		
		 firstNameInput = (EditText) findViewById(R.id.edt_firstname);
		 firstNameInput.setText(firstName);
		 final String checkName = firstNameInput.getText().toString();
		 
		 lastNameInput = (EditText) findViewById(R.id.edt_lastname);
		 lastNameInput.setText(lastName);
		 
		 emailInput = (EditText) findViewById(R.id.edt_email);
		 emailInput.setText(email);
		 
		 passwordInput =  (EditText) findViewById(R.id.edt_password);
		 retypePasswordInput = (EditText) findViewById(R.id.edt_retype);
		 privacyLink = (TextView) findViewById(R.id.text_link_privacy_policy) ;
		 termsLink = (TextView) findViewById(R.id.text_link_Terms_of_service);
		 
		 agreePolicyCheckBox = (CheckBox) findViewById(R.id.checkbox_agree_policy);

		 privacyLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
				openPrivacyPolicy();
					}
				});
		 
		 termsLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					openTermsOfService();
				}
			});
		 
		 // Enter on the last-name field stands in for the register button. Unlike the button, it
		 // shows the agree prompt whenever the box is unticked, without first looking for blank
		 // fields.
		 lastNameInput.setOnKeyListener(new View.OnKeyListener() {

	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event) {

	                // Only the key-down half of Enter is consumed by returning true; key-up and
	                // every other key return false, so normal handling continues.
	                if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                    switch (keyCode) {
	                        case KeyEvent.KEYCODE_ENTER:
	                            if (agreePolicyCheckBox.isChecked()) {// enter pressed on the last field
	                            	registerAccount();
	                            } else {// terms and privacy policy not accepted
			                        // The popup is built the same way as in showAgreePolicyDialog,
			                        // except that the phone animation is not set here.
			                        final Dialog dialog = new Dialog(v.getContext());
			                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			                        dialog.setContentView(R.layout.v3_dialog_popup_check_agree_policy);

			                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			                        lp.copyFrom(dialog.getWindow().getAttributes());
			                        // Wrap-content in both directions sizes the popup to its
			                        // layout. The attributes take effect only when written back
			                        // after the content is set.
			                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			                        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;

			                        Button buttonDismiss = (Button) dialog
			                                .findViewById(R.id.button_dismiss_dialog_check_agree_policy);
			                        buttonDismiss.setOnClickListener(new Button.OnClickListener() {

			                            @Override
			                            public void onClick(View v) {
			                                dialog.dismiss();
			                            }
			                        });

			                        dialog.getWindow().setAttributes(lp);

			                        dialog.show();

	                            }
	                            return true;
	                        default:
	                            break;
	                    }
	                }
	                return false;
	            }
	        });
		 
		 cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// No result is set before leaving through onBackPressed, so a caller waiting
					// on a result does not get RESULT_OK from a cancel.
					Register.this.getSessionTracker().trackEvent("Create an Account - Cancel Clicked");
					onBackPressed();
				}
			});
		 registerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					// When the box is ticked, registerAccount runs the full validation itself.
					// When it is unticked, a blank field takes priority and the first failure is
					// reported. Only a complete form gets the agree-policy prompt.
					if (agreePolicyCheckBox.isChecked()) {// if check agree
						registerAccount();
					} else if(!hasText(firstNameInput)||!hasText(lastNameInput) ||
							!hasText(emailInput)||!hasText(passwordInput)||
							!hasText(retypePasswordInput)){// some field is empty, validate to show which
						// The return value is ignored; the call is made for the single error
						// dialog and focus change it produces. Checks run in the order email,
						// password, retype, match, first name, last name. For example, a form with
						// a blank email and a blank first name reports only the email.
						hasFormErrors();
						
					}else{
						showAgreePolicyDialog(view);
					}
				}

			});
	}
	
	/**
	 * True when the field has any non-whitespace character, so "  " counts as empty here.
	 * hasFormErrors checks isEmpty without trimming.
	 */
	private boolean hasText(EditText fieldTxt){
		return fieldTxt.getText().toString().trim().length()>0;
	}

	/**
	 * Shows the same agree prompt as the Enter path. On non-tablet layouts a window animation is
	 * set before the content view. The current attributes are copied, sized to wrap content and
	 * applied just before show.
	 */
	private void showAgreePolicyDialog(View view) {
		final Dialog dialog = new Dialog(view.getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (!HomeActivity.isTabletLayout()) {
			dialog.getWindow().getAttributes().windowAnimations = R.style.PopupRestorePurchaseForMobile;
		}

		dialog.setContentView(R.layout.v3_dialog_popup_check_agree_policy);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;

		Button buttonDismiss = (Button) dialog
				.findViewById(R.id.button_dismiss_dialog_check_agree_policy);
		buttonDismiss.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.getWindow().setAttributes(lp);

		dialog.show();
	}
	
	/**
	 * The intent is built from the application context but started from this activity, so the page
	 * opens on top of the registration screen.
	 */
	private void openTermsOfService() {
		Intent intent = new Intent(getApplicationContext(),
				WebViewPageActivity.class);
		intent.putExtra("url", TERMS_URL);
		startActivity(intent);
	}
	
	private void openPrivacyPolicy() {
		Intent intent = new Intent(getApplicationContext(),
				WebViewPageActivity.class);
		intent.putExtra("url", PRIVACY_URL);
		startActivity(intent);
	}
	
	private boolean hasFormErrors() {
		boolean isError = false;
		
		try{
			email = emailInput.getText().toString();
			if (email.isEmpty()) {
				emailInput.requestFocus();
				isError = true;
				MainMenu.showConfirmDialog(this, false, "Error!",
						"Please enter your email.", "OK", null, null, null);
	
			}else if (!isValidEmail(email)) {
				isError = true;
				MainMenu.showConfirmDialog(this, false, "Error!",
						"The email address is invalid syntax. Please try again", "OK", null, null, null);
	
			} else {
				// Password values are read only once the email has passed, so after an email
				// failure they still hold whatever an earlier call stored.
				password = passwordInput.getText().toString();
				retypedPassword = retypePasswordInput.getText().toString();
				if (password.isEmpty()) {
					passwordInput.requestFocus();
					isError = true;
					MainMenu.showConfirmDialog(this, false, "Error!",
							"Please enter your password.", "OK", null, null, null);
	
				}else if (retypedPassword.isEmpty()){
					retypePasswordInput.requestFocus();
					isError = true;
					MainMenu.showConfirmDialog(this, false, "Error!",
							"Please confirm your password.", "OK", null, null, null);
	
				}else if (!password.equals(retypedPassword)) {
					retypePasswordInput.requestFocus();
					isError = true;
					MainMenu.showConfirmDialog(this, false, "Error!",
							"password not match.", "OK", null, null, null);
	
				} else {
					firstName = firstNameInput.getText().toString();
					if (firstName.isEmpty()) {
						firstNameInput.requestFocus();
						isError = true;
						MainMenu.showConfirmDialog(this, false, "Error!",
								"Please enter your first name.", "OK", null, null, null);
	
					}else {
						lastName = lastNameInput.getText().toString();
						if (lastName.isEmpty()) {
							lastNameInput.requestFocus();
							isError = true;
							MainMenu.showConfirmDialog(this, false, "Error!",
									"Please enter your last name.", "OK", null, null, null);
						}
					}
				}
			}
		}catch (Exception e) {

			return true;
		}
			
		return isError;
	}
	/**
	 * Without a network it only shows the no-connection dialog. Otherwise it shows the loading
	 * dialog, validates, and on a validation failure dismisses the loading dialog so that only the
	 * error dialog remains. The request is taken from the ServiceLocator held in the session data,
	 * together with the storage folder name and storage label.
	 */
	private void registerAccount() {
		if(StorageUtils.isNetworkAvailable(this)){
			final LoadingDialog loadingDialog = new LoadingDialog(this);
			// The loading dialog is shown before validation. Only closing it by hand releases spiceManager.
			loadingDialog.show(true,getResources(). getString(R.string.loading___),
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							spiceManager.shouldStop();
						}
					});
		
			if (!hasFormErrors()) {
				SpringAndroidSpiceRequest resultRequest = ((ServiceLocator) UserManager.getInstance().getSession().getData()).getHistoryApi().registerAccount(email, retypedPassword, firstName, lastName, StorageManager.folderName, StorageManager.storageLabel, "unspecified", null);
				// Cancelling the loading dialog calls shouldStop on spiceManager, so a later
				// attempt restarts it here before executing.
				if (!spiceManager.isStarted()) {
					spiceManager.start(this);
				}
				spiceManager.execute(resultRequest, new ResponseCallback<UserResultRequest>(){

					public void onSuccess(UserResultRequest result) {
						loadingDialog.dismiss();
						Register.this.getSessionTracker().onRegister(Platform.Melnevex, null);
						// Registration has already succeeded at this point, so a sign-in failure
						// leaves the screen open without sending the registration again.
						signInAfterRegister();
					}

					public void onFailure(ServiceError errorMessage) {
						loadingDialog.dismiss();
						// Codes 400 and 409 get fixed messages about email syntax and an address
						// already in use; any other code shows the server's message.
						if(errorMessage.getCode() == 400){
							 MainMenu.showConfirmDialog(Register.this, false, "Error!", 
								 	 "The email address is not valid syntax. Please try again", "OK", null, null, null);
						}else if(errorMessage.getCode() == 409){
							 MainMenu.showConfirmDialog(Register.this, false, "Error!", 
									 "The email address that you have entered is already registered with Readerly. Please use another email address", "OK", null, null, null);
						}else{
							 MainMenu.showConfirmDialog(Register.this, false, "Error!", 
										errorMessage.getMessage(), "OK", null, null, null);
						}
					}
					
				});
			}else{
				loadingDialog.dismiss();
			}
		 }else{
			 NetworkErrorHelper.showNoConnectionDialog(this);
		 }
	}

	public static boolean isValidEmail(final String email) {
		Pattern pattern;
		Matcher matcher;

		final String EMAIL_PATTERN="^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

		pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
		
		matcher = pattern.matcher(email);
		return matcher.matches();

	}
	
	private void signInAfterRegister() {
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.show(true, getResources().getString(R.string.Signing_in));
		// Uses the email and retypedPassword that hasFormErrors stored before the registration
		// request.
		apiManager.signIn(email, retypedPassword, new ResponseCallback<LoginResponse>() {
			
			@Override
			public void onSuccess(LoginResponse result) {
				loadingDialog.dismiss();
				Register.this.getSessionTracker().onLogin(Platform.Melnevex);
	    		setResult(RESULT_OK);
 				finish();
 				
			}
			
			@Override
			public void onFailure(ServiceError errorMessage) {
				loadingDialog.dismiss();

				// Code 401 maps to the invalid-credentials string and 403 to the device-limit
				// string; any other code shows the server's message. On every failure the activity
				// stays open.
				if (errorMessage.getCode() == 401) {
					 MainMenu.showConfirmDialog(Register.this, false, getResources().getString(R.string.Error), 
						getResources().getString(R.string.InvalidUsernamePassword), getResources().getString(R.string.OK), null, null, null);
				} else if (errorMessage.getCode() == 403) {
					 MainMenu.showConfirmDialog(Register.this, false, getResources().getString(R.string.Error), 
							 getResources().getString(R.string.max_devices), getResources().getString(R.string.OK), null, null, null);
				}else{
					MainMenu.showConfirmDialog(Register.this, false, getResources().getString(R.string.Error), 
							errorMessage.getMessage(), getResources().getString(R.string.OK), null, null, null);
				}
			}
		});
	}
}

/*
 * Runs a password-reset screen. A button click checks connectivity, validates the typed address,
 * and sends a reset request through a spice manager that is started in onStart and stopped in
 * onStop. The request comes from the service locator stored as the current session's data. A
 * failure shows the service's message in a short toast. Success shows a confirmation dialog whose
 * listener toasts and closes the activity. An address that fails validation never reaches the
 * network.
 */
package melnevex.lib.ookbeeme.activity.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.melnevex.buffet.R;

import java.util.Observable;

import melnevex.lib.analytic.ObMeFragmentActivity;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.utils.NetworkErrorHelper;
import melnevex.lib.v3.storage.StorageUtils;

public class ForgotPassActivityDialog extends ObMeFragmentActivity {

	/**
	 * Requests go through this manager only between start in onStart and shouldStop in onStop.
	 */
	private CallbackSpiceManager spiceManager = new CallbackSpiceManager(
			JacksonSpringAndroidSpiceService.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_custom_forgot_password);
		initViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		sendGoogleAnalytics();
		spiceManager.start(this);
	}

	@Override
	protected void onStop() {
		spiceManager.shouldStop();
		super.onStop();
	}

	private void initViews() {
		TextView t = (TextView) findViewById(R.id.txt_title_dialog);
		t.setText(getResources().getString(R.string.Forgot_password));
		Button okButton = (Button) findViewById(R.id.button1);
		final EditText email = (EditText) findViewById(R.id.edt_email);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connectivity is checked first, so with no network only the no-connection dialog
				// appears and nothing is validated or sent.
				if (!StorageUtils.isNetworkAvailable(ForgotPassActivityDialog.this)) {
					NetworkErrorHelper
							.showNoConnectionDialog(ForgotPassActivityDialog.this);
					return;
				}
				// Starts empty so that if reading the field throws, the empty string fails
				// validation below and the user gets the invalid-format toast.
				String emailStr = "";
				try {
					emailStr = email.getText().toString();
				} catch (Exception e) {
				}
				if (isValidEmail(emailStr)) {
					// Expects the session data to be a ServiceLocator; any other type throws
					// ClassCastException here.
					ServiceLocator serviceLocator = (ServiceLocator) UserManager
							.getInstance().getSession().getData();
					SpringAndroidSpiceRequest request = serviceLocator
							.getUserApi().getResetPasswordRequest(emailStr);
					spiceManager.execute(request,
							new ResponseCallback<SuccessResponse>() {
								@Override
								public void onFailure(ServiceError error) {
									Toast.makeText(ForgotPassActivityDialog.this,
											error.getMessage(),
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onSuccess(SuccessResponse result) {
									// After success the activity stays open until the listener
									// passed here runs, which toasts and then finishes it.
									MainMenu.showConfirmDialog(ForgotPassActivityDialog.this,
											false,
											"Success",
											"Your request was successfully submited. Please check your e-mail to complete this request.",
											"OK", null,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_SHORT).show();
													ForgotPassActivityDialog.this.finish();
												}
											}, null);
								}
							});
				} else {
					Toast.makeText(ForgotPassActivityDialog.this,
							"Invalid email format.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private boolean isValidEmail(CharSequence target) {
	    return !TextUtils.isEmpty(target)
	            && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	@Override
	protected void restoreCore() {
	}

	@Override
	protected String getGoogleAnalyticsScreenName() {
		// Name this screen reports to the analytics base class.
		return "forgot-password";
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}

}

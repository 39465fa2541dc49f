/*
 * Shows a change-password form. Three fields are checked locally, then a request built from the
 * session's user id and access token is sent through the CallbackSpiceManager given by setService.
 * A loading dialog covers the call. Success pops the profile entries off the back stack, while a
 * failure or a false result shows a toast and leaves the form open. Views are looked up and click
 * handlers bound in onStart, so the buttons respond only after the fragment has started.
 */
package melnevex.lib.ookbeeme.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevex.buffet.R;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.app.AppConfig;

public class ChangePasswordFragment extends Fragment {
    /**
     * Built in onCreate as red HTML from string resources, and empty until then.
     */
    private String requiredFieldMessage = "";
    private String mismatchMessage = "";

    private View.OnClickListener clickListener;
    private View rootView;
    private ImageView backButton;
    private TextView saveButton;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText retypePasswordField;
    /**
     * Must be set before the save button is pressed, because changePassword executes the request
     * through it directly.
     */
    private CallbackSpiceManager service;
    private LoadingDialog loadingDialog;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    public void setService(CallbackSpiceManager service) {
        this.service = service;
    }

    public ChangePasswordFragment() {
        // Created here so the listener already exists when onStart binds it.
        clickListener = new ClickHandler();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requiredFieldMessage = "<font color='red'>" + getResources().getString(R.string.This_field) + "</font>";
        mismatchMessage = "<font color='red'>" + getResources().getString(R.string.Password_don_match) + "</font>";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated once and returned again on later calls, so the same views, with their typed
        // text, survive view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.user_profile_changepassword, container, false);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        findViews();
        bindClickListeners();
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
    }

    private void goBack() {
        // Pops every entry above and including the one tagged USER_PROFILE_DIALOG_FRAGMENT_TAG,
        // closing this screen together with that entry.
        getFragmentManager().popBackStack("USER_PROFILE_DIALOG_FRAGMENT_TAG", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void submitForm() {
        View focusView = null;
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String retypePassword = retypePasswordField.getText().toString();
        boolean cancel = false;

        // Reset errors.
        oldPasswordField.setError(null);
        newPasswordField.setError(null);
        retypePasswordField.setError(null);
        // All checks run instead of stopping at the first, so each empty field shows its own error
        // and focus ends on the last failing one.
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordField.setError(Html.fromHtml(requiredFieldMessage));
            focusView = oldPasswordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(newPassword)) {
            newPasswordField.setError(Html.fromHtml(requiredFieldMessage));
            focusView = newPasswordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(retypePassword)) {
            retypePasswordField.setError(Html.fromHtml(requiredFieldMessage));
            focusView = retypePasswordField;
            cancel = true;
        }

        // Runs after the empty checks and replaces their error on the retype field: a new password
        // of "abc" with an empty retype shows the mismatch text there, not the required-field
        // text. Two empty fields are equal, so they add no mismatch.
        if (!retypePassword.equals(newPassword)) {
            retypePasswordField.setError(Html.fromHtml(mismatchMessage));
            newPasswordField.setError(Html.fromHtml(mismatchMessage));
            focusView = retypePasswordField;
            cancel = true;
        }

        if (cancel) {
            // focusView is non-null here, because every branch that sets cancel also sets it.
            focusView.requestFocus();
        } else {
            changePassword(oldPassword, newPassword);
        }
    }

    /**
     * The loading dialog is kept in a field so both callbacks can dismiss it. The user id and access
     * token come from the session's token.
     */
    private void changePassword(final String oldPassword, final String newPassword) {
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.show(false, getActivity().getResources().getString(R.string.loading___));
        int userId = UserManager.getInstance().getSession().getUser().getToken().getUserId();
        SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getUserApi().getChangePasswordRequest
                (userId, UserManager.getInstance().getSession().getUser().getToken().getAccessToken(), oldPassword, newPassword);
        service.execute(request, new ResponseCallback<SuccessResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                // Dismissed first in both callbacks so the dialog never outlives the request. A
                // failure without a message shows nothing.
                loadingDialog.dismiss();
                if (error != null && error.getMessage() != null) {
                    Toast.makeText(ChangePasswordFragment.this.getActivity(), error.getMessage().toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(SuccessResponse successResponse) {
                loadingDialog.dismiss();
                // A response can arrive through onSuccess yet report false in its data; in that
                // case the form stays open for another try.
                if (successResponse.getData().isSuccess()) {
                    Toast.makeText(ChangePasswordFragment.this.getActivity(), "Successfully change password.", Toast.LENGTH_LONG).show();
                    goBack();
                } else {
                    Toast.makeText(ChangePasswordFragment.this.getActivity(), "Fail to change password. Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void findViews() {
        backButton = (ImageView) rootView.findViewById(R.id.imgview_profile_password_back);
        saveButton = (TextView) rootView.findViewById(R.id.txtview_profile_password_save);
        oldPasswordField = (EditText) rootView.findViewById(R.id.edittext_profile_password_currentpassword);
        newPasswordField = (EditText) rootView.findViewById(R.id.edittext_profile_password_newpassword);
        retypePasswordField = (EditText) rootView.findViewById(R.id.edittext_profile_password_retypepassword);
    }

    /**
     * Tells the buttons apart by comparing ids with the views found in findViews.
     */
    private class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == backButton.getId()) {
                goBack();
            } else if (id == saveButton.getId()) {
                // The application context is cast to AnalyticsApplication. The save event, tagged
                // with the user's email, is sent before validation, so taps on an invalid form are
                // tracked too.
                AnalyticsApplication analyticsApplication = (AnalyticsApplication)AppConfig.getInstance().getAppContext();
                analyticsApplication.trackEvent("profile-edit", "save", UserManager.getInstance()
                        .getSession().getUser().getProfileDetail().getEmail());
                submitForm();
            }
        }
    }
}

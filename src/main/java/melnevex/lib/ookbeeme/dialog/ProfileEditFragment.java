/*
 * Shows the signed-in user's first name, last name and gender from the stored profile detail and
 * sends edits as a profile update. Save shows a loading dialog and builds the request with the
 * stored birth date and phone number. It runs the request through the manager passed to
 * setDependencies. Only a success reply updates the stored profile, tells the listener and leaves
 * the screen. Back and a successful save both pop the back stack up to and including the user
 * profile dialog's entry.
 */
package melnevex.lib.ookbeeme.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevex.buffet.R;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.ui.holder.StringCallback;

/**
 * Screen for editing the signed-in user's name and gender, opened from the user profile dialog.
 * Call setDependencies before it is shown: Save runs its request through that manager and reports
 * to the listener.
 */
public class ProfileEditFragment extends Fragment {
    /** The last known picture of the signed-in user, set when the profile is loaded. */
    public static String profileImageUrl;

    /**
     * Inflated once and kept, so a return from the back stack reuses the same view tree.
     */
    private View rootView;
    private ImageView backButton;
    private TextView saveButton;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText genderField;
    /**
     * Set by setDependencies; the request, the toasts and the completion signal use these, so Save
     * must not run before that call.
     */
    private CallbackSpiceManager service;
    private Context context;
    private StringCallback listener;
    /**
     * Created anew on each save and dismissed in both reply paths.
     */
    private LoadingDialog loadingDialog;

    public static ProfileEditFragment newInstance() {
        return new ProfileEditFragment();
    }

    public void setDependencies(CallbackSpiceManager service, Context context, StringCallback listener) {
        this.service = service;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the first inflated view, so re-creating the view after the back stack does not
        // inflate a second layout.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.user_profile_edit, container, false);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        backButton = (ImageView) rootView.findViewById(R.id.imgview_profile_edit_back);
        saveButton = (TextView) rootView.findViewById(R.id.txtview_profile_edit_save);
        firstNameField = (EditText) rootView.findViewById(R.id.edittext_profile_edit_firstname);
        lastNameField = (EditText) rootView.findViewById(R.id.edittext_profile_edit_lastname);
        genderField = (EditText) rootView.findViewById(R.id.edittext_profile_edit_gender);
        // The fields are refilled from the stored profile on every start, so text typed before
        // leaving the screen is replaced; with no profile they keep their text.
        ProfileDetailInfo profile = UserManager.getInstance().getSession().getUser().getProfileDetail();
        if (profile != null) {
            firstNameField.setText(profile.getFirstName());
            lastNameField.setText(profile.getLastName());
            genderField.setText(profile.getGender());
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    private void goBack() {
        // The inclusive pop removes the profile dialog's entry too, so the user returns to what
        // was under the dialog.
        getFragmentManager().popBackStack("USER_PROFILE_DIALOG_FRAGMENT_TAG", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Sends the edited fields with the unchanged birth date and phone number. */
    private void saveProfile() {
        final ProfileDetailInfo profile = UserManager.getInstance().getSession().getUser().getProfileDetail();
        // Trimmed values are what the server receives and what is stored on success.
        final String firstName = firstNameField.getText().toString().trim();
        final String lastName = lastNameField.getText().toString().trim();
        final String gender = genderField.getText().toString().trim();
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.show(false, getActivity().getResources().getString(R.string.loading___));
        int userId = UserManager.getInstance().getSession().getUser().getToken().getUserId();
        SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getUserApi().getUpdateProfileRequest(
                AppConfig.getInstance().getAppCode(), userId, firstName, lastName, gender,
                profile != null ? profile.getFormattedDateOfBirth() : null,
                profile != null ? profile.getMobilePhoneNumber() : null);
        service.execute(request, new ResponseCallback<SuccessResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                // On failure the dialog closes, a toast shows the server's message only when one
                // exists, and the screen stays open for another try.
                loadingDialog.dismiss();
                if (error != null && error.getMessage() != null) {
                    Toast.makeText(context, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(SuccessResponse successResponse) {
                loadingDialog.dismiss();
                // The stored profile changes only after the server reports success, so it never
                // holds unsaved values.
                if (successResponse.getData().isSuccess()) {
                    if (profile != null) {
                        profile.setFirstName(firstName);
                        profile.setLastName(lastName);
                        profile.setGender(gender);
                    }
                    if (listener != null) {
                        // onEmpty carries no text; it only signals that the save finished.
                        listener.onEmpty();
                    }
                    goBack();
                } else {
                    Toast.makeText(context, "Fail to update the profile. Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

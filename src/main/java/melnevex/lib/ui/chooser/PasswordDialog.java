/*
 * Asks for a numeric parental password in one of four modes and hands the outcome to three
 * abstract callbacks that a subclass implements. MODE_SET takes a new password and its
 * confirmation, and MODE_CHANGE checks the stored password before taking a new one. MODE_REMOVE
 * and MODE_VERIFY only check the stored password, comparing the typed text parsed as an int with
 * AppSettings. Invalid input shakes the OK button and shows a toast, leaving the dialog open, so
 * the callbacks decide when it closes. The soft keyboard is forced open after the activity is
 * created and toggled off in dismiss.
 */
package melnevex.lib.ui.chooser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.v3.storage.AppSettings;

public abstract class PasswordDialog extends DialogFragment {

    public static final String PASSWORD_DIALOG_TAG = "PARENTAL_CONTROL_PASSWORD_DIALOG_FRAGMENT_TAG";

    /**
     * Enter a new password twice; no stored password is checked.
     */
    public static final int MODE_SET = 8;

    // Verify the current password, then set a new one
    public static final int MODE_CHANGE = 88;

    // Verify the password, then reset it to 0
    public static final int MODE_REMOVE = 888;

    // Run verify only
    public static final int MODE_VERIFY = 8888;

    private EditText passwordField;
    private EditText confirmPasswordField;
    private TextView titleView;
    private TextView confirmLabel;
    private TextView okButton;
    private TextView cancelButton;
    private boolean  fullWidth;
    private Context  context;
    private View     rootView;
    private Typeface typeface;
    private int mode;

    public PasswordDialog(Context context, boolean fullWidth, int mode) {
        this.context = context;
        this.fullWidth = fullWidth;
        // The context is used at once to load the font from assets, so it must not be null here.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        this.mode = mode;

        // Not cancelable, so back presses and outside touches do nothing; closing is left to the
        // callbacks.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The width is set to match the parent only when not fullWidth, and onStart sets the final
        // width again in both cases.
        if(!fullWidth)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rootView = inflater.inflate(AppResources.Layout2.dialog_parental_password, null);
        setUp();
        return rootView;
    }

    private void setUp() {
        findViews();
        bindListeners();
    }

    private void bindListeners() {

        // Only SET and CHANGE show the confirm field; in CHANGE it holds the new password and is
        // relabelled.
        if (mode == MODE_REMOVE || mode == MODE_VERIFY) {
            hideConfirmFields();
        }

        if (mode == MODE_CHANGE) {
            titleView.setText(getString(AppResources.StringIds.title_change_password));
            confirmLabel.setText(getString(AppResources.StringIds.label_new_password));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelled(PasswordDialog.this, mode);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show error if needed
                if (mode == MODE_SET) {
                    String password = passwordField.getText().toString();
                    String confirm = confirmPasswordField.getText().toString();

                    // SET accepts at least 4 characters that equal the confirmation and parse as
                    // an int. For example, "12345" twice submits 12345, "123" fails on length, and
                    // "abcd" twice fails on parsing.
                    if (password.length() < 4) {
                        showError(getString(AppResources.StringIds.error_password_length));
                    } else if (password.isEmpty() || !password.equals(confirm)) {
                        showError(getString(AppResources.StringIds.error_password_invalid));
                    } else {
                        int value;
                        try {
                            value = Integer.parseInt(confirm);
                        } catch (NumberFormatException e) {
                            showError(getString(AppResources.StringIds.error_password_invalid));
                            return;
                        }
                        onPasswordSubmitted(PasswordDialog.this, value, mode);
                    }
                } else if (mode == MODE_CHANGE) {
                    String oldPassword = passwordField.getText().toString();
                    String confirm = confirmPasswordField.getText().toString();

                    // CHANGE requires the first field to match the stored password and the new
                    // password to be exactly 4 characters.
                    if (oldPassword.isEmpty() || !isParentalPassword(oldPassword)) {
                        showError(getString(AppResources.StringIds.error_old_password_incorrect));
                    } else if (confirm.isEmpty() || confirm.length() != 4) {
                        showError(getString(AppResources.StringIds.error_password_length));
                    } else {
                        onPasswordSubmitted(PasswordDialog.this, Integer.parseInt(confirm), mode);
                    }
                } else {
                    // REMOVE and VERIFY both end here; they differ only in what onPasswordVerified
                    // does with the mode.
                    String oldPassword = passwordField.getText().toString();

                    if (oldPassword.isEmpty() || !isParentalPassword(oldPassword)) {
                        showError(getString(AppResources.StringIds.error_password_invalid));
                    } else {
                        onPasswordVerified(PasswordDialog.this, mode);
                    }
                }

            }
        });
    }

    // A number too long for an int cannot be the stored password.
    private boolean isParentalPassword(String typed) {
        try {
            // The comparison is numeric, so a typed "0042" matches a stored 42.
            return Integer.parseInt(typed) == AppSettings.getParentalPassword(context);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void showError(String errorMessage) {
        // Shakes the OK button for 500 ms alongside the toast; the dialog stays open for another
        // try.
        YoYo.with(Techniques.Tada)
                .duration(500)
                .playOn(okButton);
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Posted so it runs after this callback returns. It then moves focus to the root view and
        // forces the soft keyboard open.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                rootView.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            }
        });
    }

    @Override
    public void dismiss() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard opened in onActivityCreated before dismissing. The subclass
        // callbacks close the prompt through this override.
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        super.dismiss();
    }

    private void findViews() {
        titleView = (TextView) rootView.findViewById(AppResources.Id.text_password_title);
        passwordField = (EditText) rootView.findViewById(AppResources.Id.edit_password);
        confirmLabel = (TextView) rootView.findViewById(AppResources.Id.text_confirm_password);
        confirmPasswordField = (EditText) rootView.findViewById(AppResources.Id.edit_confirm_password);
        cancelButton = (TextView) rootView.findViewById(AppResources.Id.button_cancel);
        okButton = (TextView) rootView.findViewById(AppResources.Id.button_ok);

        okButton.setTypeface(typeface);
        cancelButton.setTypeface(typeface);
    }

    private void hideConfirmFields() {
        confirmLabel.setVisibility(View.GONE);
        confirmPasswordField.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // Full-width mode uses a fixed 500dp width, otherwise the window matches its parent;
            // the height always wraps the content.
            int width = fullWidth ? AppUtils.dpToPixels(500, context) : ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Called by the cancel button with this dialog's mode; the dialog does not dismiss itself
     * first.
     */
    public abstract void onCancelled(DialogFragment dialog, int mode);

    /**
     * Called for REMOVE and VERIFY once the typed password matches the stored one.
     */
    public abstract void onPasswordVerified(DialogFragment dialog, int mode);

    /**
     * Called for SET and CHANGE with the new password already parsed to an int.
     */
    public abstract void onPasswordSubmitted(DialogFragment dialog, int password, int mode);
}

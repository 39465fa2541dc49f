/*
 * Shows the parental-control settings screen: a pair of age checkboxes that switch the stored
 * parental-control flag, and buttons that set, change or remove a numeric parental password, each
 * opening a ParentalPasswordDialog in a matching mode. onCreate snapshots the flag, onCreateView
 * inflates and wires the views, and onDismiss publishes an analytics event only when the flag
 * differs from that snapshot. Password state lives in AppSettings, where a stored value of 0 means
 * no password is set. That value decides which buttons show, and whether turning control off or
 * resuming the screen first requires verification. A verification started on resume reports
 * through ParentalControlListener to the abstract onParentalChanged.
 */
package melnevex.lib.ui.chooser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

public abstract class ParentalControlDialog extends ChooserDialog {

    /**
     * Receives the outcome of a verification started by setParentalListener: true after the right
     * password, false when that prompt is cancelled.
     */
    public interface ParentalControlListener {
        void onResult(boolean success);
    }

    private Button setPasswordButton;

    private Button changePasswordButton;

    private Button removePasswordButton;

    private CheckBox under17CheckBox;

    private CheckBox age17CheckBox;

    /**
     * Assigned only by setParentalListener, and only while a password is stored;
     * ParentalPasswordDialog reads it only when its fromExternal flag is true.
     */
    private ParentalControlListener listener;

    public static final String DIALOG_FRAGMENT_TAG = "PARENTAL_CONTROL_DIALOG_FRAGMENT_TAG";
    private final int mode = 0;
    private View rootView;

    /**
     * Snapshot of the stored flag taken in onCreate; onDismiss compares the current flag against
     * it to decide whether to publish a change event.
     */
    private boolean parentalEnabled = false;

    private int headerColor = -1; // -1 means no header color was set

    /**
     * The framework uses this constructor when it recreates the fragment, which leaves both flags
     * false; onCreate takes the activity as context.
     */
    public ParentalControlDialog() {

    }

    public void setHeaderColor(int color){
        headerColor = color;
    }

    /**
     * Stores the context and the two layout flags that updateDialogSize, bindViews and both show
     * overrides read later.
     */
    public ParentalControlDialog(Context context, boolean fullWidth, boolean showHeader) {
        this.context = context;
        this.fullWidth = fullWidth;
        this.showHeader = showHeader;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is requested before the dialog gets any content. getDialog() does not
        // yet return this new dialog while it is being created, so the size is applied again in
        // onActivityCreated.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        updateDialogSize();
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateDialogSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateDialogSize();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();

        trackScreen();
    }

    @Override
    protected String getScreenName() {
        return "parental-control";
    }

    private void updateDialogSize(){
        if(fullWidth) {
            if(getDialog() != null) {
                // Only for fullWidth: the width is 98% of the smallest screen width and the height
                // 90% of the screen height, each truncated to whole dp before conversion. For
                // example, a 411dp smallest width gives (int) 402.78 = 402dp, and an 800dp height
                // gives 720dp.
                int width = AppUtils.dpToPixels((int) (AppUtils.getSmallestScreenWidthDp(getActivity()) * 0.98f), getActivity());
                int height = AppUtils.dpToPixels((int) (AppUtils.getScreenHeightDp((Context) getActivity()) * 0.9f), getActivity());
                getDialog().getWindow().setLayout(width, height);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When a password exists, each resume asks for it again with fromExternal=true. Cancelling
        // reports onParentalChanged(false), the right password onParentalChanged(true).
        if (AppSettings.getParentalPassword(context) != 0) {
            setParentalListener(new ParentalControlListener() {
                @Override
                public void onResult(boolean success) {
                    onParentalChanged(success);
                }
            });
        }
    }

    public abstract void onParentalChanged(boolean status);

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.dialog_parental_control, null);
        setupListeners();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system after the app was ended, the dialog has no context yet.
        if (context == null) {
            context = getActivity();
        }
        // The flag is read through the application context from AppConfig rather than through the
        // context field.
        parentalEnabled = AppSettings.isParentalControlEnabled(AppConfig.getInstance().getAppContext());
    }

    private void setupListeners() {
        // Views must be bound before the click handlers and the button-visibility helpers touch
        // them.
        bindViews();
        setupClickHandlers();

        // A stored password of 0 means none is set, so only the set button shows; any other value
        // shows the change and remove buttons instead.
        if (AppSettings.getParentalPassword(context) == 0) {
            showSetButton();
        } else  {
            showChangeButtons();
        }
    }

    private void bindViews() {
        under17CheckBox = (CheckBox) rootView.findViewById(AppResources.Id.checkbox_under_17);
        age17CheckBox = (CheckBox) rootView.findViewById(AppResources.Id.checkbox_age_17);
        setPasswordButton = (Button) rootView.findViewById(AppResources.Id.button_set_password);
        changePasswordButton = (Button) rootView.findViewById(AppResources.Id.button_change_password);
        removePasswordButton = (Button) rootView.findViewById(AppResources.Id.button_remove_password);
        TextView headerView = (TextView) rootView.findViewById(AppResources.Id.text_header);
        // The header shows only when showHeader is true, and its background is recoloured only if
        // setHeaderColor was given a value other than -1.
        if(showHeader) {
            if(headerColor != -1)
                headerView.setBackgroundColor(headerColor);
            headerView.setVisibility(View.VISIBLE);
        }
        else
            headerView.setVisibility(View.GONE);
    }

    private void showChangeButtons() {
        setPasswordButton.setVisibility(View.GONE);
        changePasswordButton.setVisibility(View.VISIBLE);
        removePasswordButton.setVisibility(View.VISIBLE);
    }

    private void showSetButton() {
        setPasswordButton.setVisibility(View.VISIBLE);
        changePasswordButton.setVisibility(View.GONE);
        removePasswordButton.setVisibility(View.GONE);
    }

    /**
     * The two checkboxes act as a radio pair: each helper checks one box and clears the other.
     */
    private void checkUnder17() {
        under17CheckBox.setChecked(true);
        age17CheckBox.setChecked(false);
    }

    private void checkAge17() {
        under17CheckBox.setChecked(false);
        age17CheckBox.setChecked(true);
    }

    private void setupClickHandlers() {
        // The initial checks mirror the stored flag: enabled checks under-17, disabled checks 17+.
        if (AppSettings.isParentalControlEnabled(context)) {
            checkUnder17();
        } else {
            checkAge17();
        }

        under17CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning control on needs no password and is stored at once.
                checkUnder17();
                AppSettings.setParentalControl(context, true);
                ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("parental-control", "set-parental", "Under 17");
            }
        });

        age17CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAge17();
                // With a password stored, choosing 17+ only opens a verify prompt and leaves the
                // flag unchanged. The flag is cleared in onPasswordVerified, and cancelling checks
                // under-17 again. With no password the flag is cleared here straight away.
                if (AppSettings.getParentalPassword(context) != 0) {
                    showPasswordDialog(PasswordDialog.MODE_VERIFY, false);
                    return;
                }
                AppSettings.setParentalControl(context, false);
                ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("parental-control", "set-parental", "Age 17+");
            }
        });

        // Use the same listener for all 3 buttons

        setPasswordButton.setOnClickListener(buttonClickListener);
        changePasswordButton.setOnClickListener(buttonClickListener);
        removePasswordButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Shared by the three password buttons. The clicked view's id picks the PasswordDialog mode,
     * MODE_VERIFY is used if no id matches, and the prompt opens with fromExternal false.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int mode = PasswordDialog.MODE_VERIFY;

            if (v.getId() == setPasswordButton.getId()) {
                mode = PasswordDialog.MODE_SET;
            } else if (v.getId() == changePasswordButton.getId()) {
                mode = PasswordDialog.MODE_CHANGE;
            } else if (v.getId() == removePasswordButton.getId()) {
                mode = PasswordDialog.MODE_REMOVE;
            }

            showPasswordDialog(mode, false);
        }
    };

    private void showPasswordDialog (int mode, final boolean fromExternal) {
        // Each call adds a new prompt under PASSWORD_DIALOG_TAG to the activity's fragment
        // manager. With fromExternal true a verify prompt only reports to the listener; with false
        // its results change the stored settings directly.
        PasswordDialog passwordDialog = new ParentalPasswordDialog(this, mode, fromExternal);
        passwordDialog.show(getActivity().getSupportFragmentManager(), PasswordDialog.PASSWORD_DIALOG_TAG);

    }

    /**
     * The password dialog of this screen: a named public static class, since the support library
     * refuses to add an anonymous fragment. It is handed the screen and the fromExternal flag.
     */
    public static class ParentalPasswordDialog extends PasswordDialog {

        private final ParentalControlDialog owner;

        private final boolean fromExternal;

        public ParentalPasswordDialog(ParentalControlDialog owner, int mode, boolean fromExternal) {
            // Borrows context and fullWidth from the owner, so the owner must already have its
            // context, whether set by its constructor or by onCreate.
            super(owner.context, owner.fullWidth, mode);
            this.owner = owner;
            this.fromExternal = fromExternal;
            // Kept through a rebuild of the activity, as its owner is: it cannot be made again
            // without the owner, the context and the mode.
            setRetainInstance(true);
        }

            @Override
            public void onPasswordVerified(DialogFragment dialog, int mode) {
                switch (mode) {
                    // Removing resets the stored password to 0 and returns the owner to the
                    // set-only button state; the parental flag is left as it is.
                    case PasswordDialog.MODE_REMOVE:
                        ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("parental-control", "set-password", "false");
                        AppSettings.setParentalPassword(owner.context, 0);
                        owner.showSetButton();
                        dialog.dismiss();
                        break;
                    // MODE_VERIFY lands here. CHANGE and SET report through onPasswordSubmitted
                    // instead. The resume check reports its success to the listener.
                    default:
                        if (!fromExternal) {
                            AppSettings.setParentalControl(owner.context, false);
                            ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("parental-control", "set-parental", "Age 17+");
                        }
                        dialog.dismiss();
                        // The listener hears true only from resume-time prompts, and those prompts
                        // leave the stored flag untouched.
                        if (fromExternal && owner.listener != null)
                            owner.listener.onResult(true);
                        break;
                }
            }

            @Override
            public void onCancelled(DialogFragment dialog, int mode) {
                // The prompt is dismissed in every case. For SET, CHANGE or REMOVE opened from the
                // buttons nothing else happens, while a resume-time prompt reports false to the
                // listener if one is set.
                dialog.dismiss();
                if (mode == PasswordDialog.MODE_VERIFY && !fromExternal) {
                    // Verification cancelled: keep the under-17 setting checked
                    owner.checkUnder17();
                } else if (fromExternal && owner.listener != null)
                    owner.listener.onResult(false);
            }

            @Override
            public void onPasswordSubmitted(DialogFragment dialog, int password, int mode) {
                // Only CHANGE and SET carry a new password, and both store it and show the change
                // and remove buttons. Any other mode is ignored here and the prompt stays open.
                switch (mode) {
                    case PasswordDialog.MODE_CHANGE:
                        ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("parental-control", "change-password", "");
                        dialog.dismiss();
                        AppSettings.setParentalPassword(owner.context, password);
                        owner.showChangeButtons();
                        break;
                    case PasswordDialog.MODE_SET:
                        ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("parental-control", "set-password", "true");
                        dialog.dismiss();
                        AppSettings.setParentalPassword(owner.context, password);
                        owner.showChangeButtons();
                        break;

                }
            }
    }

    public void setParentalListener(ParentalControlListener listener) {
        // Only when a password is stored does this keep the listener and open a verify prompt with
        // fromExternal true. With no password it does nothing, so the listener is never called.
        int savedPassword = AppSettings.getParentalPassword(context);

        if (savedPassword != 0) {
            this.listener = listener;
            showPasswordDialog(PasswordDialog.MODE_VERIFY, true);
        }
    }

    @Override
    public void show(FragmentManager mgr, String tag) {
        // Before Honeycomb the frameless Theme_Dialog style is always used. On later versions a
        // frameless Holo Light style is set unless both showHeader and fullWidth are true, in
        // which case the style is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        } else {
            if(!showHeader || !fullWidth)
                setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
        super.show(mgr, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Publishes PARENTAL_CONTROL_CHANGED only if the stored flag now differs from the onCreate
        // snapshot. For example, turning control on and back off before dismissal publishes
        // nothing.
        if (parentalEnabled != AppSettings.isParentalControlEnabled(AppConfig.getInstance().getAppContext())) {
            AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.PARENTAL_CONTROL_CHANGED, null));
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Makes the same style choice as the FragmentManager overload, for callers that show the
        // dialog through a transaction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        } else {
            if(!showHeader || !fullWidth)
                setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
        return super.show(transaction, tag);
    }
}

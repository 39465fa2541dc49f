/*
 * Signs a user in, either with a typed username and password or through Facebook, and then records
 * the result for the rest of the app. Password sign-in is one authService.signIn call with one
 * callback. Facebook sign-in starts LoginManager, reads the e-mail with a Graph "me" request, and
 * then runs a nested chain on spiceManager and authService that ends by installing a UserSession
 * in UserManager and saving its JSON through AppPrefs. A 403 whose reason is
 * MaximumDeviceLimitReached offers a device manager, and useFacebookToken decides which path is
 * retried afterwards. Both request managers are started in onStart and stopped in onStop, so
 * sign-in only works while the fragment is started.
 */
package melnevex.lib.ookbeeme.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.melnevex.buffet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppContext;
import melnevex.lib.network.Platform;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.ActionCallback;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.acitivity.Splashscreen;
import melnevex.lib.ookbeeme.acitivity.WebViewPageActivity;
import melnevex.lib.ookbeeme.activity.dialog.ForgotPassActivityDialog;
import melnevex.lib.ookbeeme.activity.dialog.Register;
import melnevex.lib.ookbeeme.detail.DeviceManagerDialogFragment;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.UserSession;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.plan.SubscriptionCore;
import melnevex.lib.ookbeeme.service.userapi.ItemListCore;
import melnevex.lib.ookbeeme.service.userapi.ItemRequest;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailResponse;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailInfo;
import melnevex.lib.ookbeeme.service.userapi.Item;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.utils.NetworkErrorHelper;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.analytic.ScreenAnalytics;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Facebook path continues only through onFacebookLogin, which nothing in this class calls, so
 * the host must pass the Facebook LoginResult in. Hosts must also call setLoginListener, and
 * showDeviceManager needs the host to be a HomeActivity.
 */
public class SignInDialog extends BaseFragment {

    private static final String TERMS_URL = "http://www.readora.example/en/legal_notices.html#term_condition";
    private static final String PRIVACY_URL = "http://www.readora.example/en/legal_notices.html#privacy";
    /**
     * Host hooks, all optional because every use checks for null: onRefresh when Facebook sign-in
     * starts, onClear on cancel, no network or an early Facebook failure, onLoad after a password
     * sign-in succeeds and onDismiss after a Facebook sign-in succeeds.
     */
    private ActionCallback callback;
    /**
     * Assigned in bindViews, so rememberUsername and getSavedUsernames must not run before
     * onCreateView.
     */
    public SharedPreferences preferences;
    final String PREFS_NAME = "SamplePreferences";
    /**
     * Under this key the preferences hold a set of every remembered username, not a single name.
     */
    final String USERNAME_KEY = "UserName";
    final String REMEMBER_KEY = "RememberUsername";
    private Button facebookButton;
    /**
     * Handles password sign-in and the later steps of the Facebook chain; onCreateView gives it
     * the current session holder before any of those calls are made.
     */
    private ApiServiceManager authService = new ApiServiceManager();
    /**
     * Runs the raw request objects: the Facebook login, both profile requests and the device-limit
     * retry. It is started and stopped with the fragment, and cancelListener restarts it as well.
     */
    private CallbackSpiceManager spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Kept so the last Facebook step can build the profile picture URL from the Facebook user id.
     */
    private LoginResult facebookLoginResult;
    private EditText passwordField;
    private AutoCompleteTextView usernameField;
    /**
     * username and password are copied from the fields when a password sign-in starts, so the
     * device-limit retry sends the same credentials even if the fields are edited meanwhile.
     */
    private String username;
    private String password;
    /**
     * Filled from the username field on a Sign in click or Enter key, and the only value that
     * rememberUsername saves.
     */
    private String lastUsername = "";
    /**
     * The single %s takes the Facebook user id from the access token; for example id 42 yields the
     * large picture for user 42.
     */
    public static final String PICTURE_URL_FORMAT = "https://graph.facebook.com/%s/picture?type=large";
    private List<ImageView> pageIndicators = new ArrayList<>();
    /**
     * Index of the one indicator currently marked selected; selectIndicator keeps it in step.
     */
    private int selectedIndex = 0;

    /**
     * Holds the most recent loading dialog, but each callback dismisses the dialog it captured
     * itself and not this field.
     */
    private LoadingDialog progressDialog;
    private TextView privacyLink;
    private TextView termsOfServiceLink;
    private FrameLayout rootLayout;
    private Button signInButton;
    private Button cancelButton;
    /**
     * Blocks repeated Facebook taps: a tap sets it false, and only onFacebookLogin or
     * setFacebookReady sets it true again.
     */
    private boolean facebookReady = true;
    /**
     * The e-mail read from the Graph response; at the end of a Facebook sign-in it becomes the
     * session user name.
     */
    private String facebookEmail;
    /**
     * Both success paths call this listener without a null check, so it must be set before any
     * sign-in can succeed.
     */
    private ScreenAnalytics loginListener;

    /**
     * Attached to the Facebook loading dialog. Cancelling that dialog stops spiceManager while
     * the request chain may still be running, then starts it again for later requests.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            spiceManager.shouldStop();
            spiceManager.start(getActivity());
        }
    };
    /**
     * Given to the device-limit dialog together with the ManageDevice label. It sends the failed
     * login again, chosen by useFacebookToken, but with loginCallback, whose success opens the
     * device manager instead of finishing sign-in.
     */
    private DialogInterface.OnClickListener deviceLimitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!useFacebookToken) {
                // Uses loginWithCredentials rather than the signIn call in attemptLogin, with the
                // credentials captured when that sign-in started.
                authService.loginWithCredentials(username, password, loginCallback);
            } else {
                // Rebuilds the same Facebook login request as loginWithFacebookToken, using the
                // token stored there.
                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest historyRequest = ((ServiceLocator) UserManager.getInstance().getSession().getData()).getHistoryApi().loginWithFacebook(facebookAccessToken, getActivity().getResources().getString(R.string.app_id), StorageUtils.getDeviceName(), StorageManager.folderName, true);
                spiceManager.execute(historyRequest, loginCallback);
            }
        }
    };
    /**
     * Set false by a 403 on the password path and true by a 403 on the Facebook path;
     * deviceLimitListener and showDeviceManager branch on it.
     */
    private boolean useFacebookToken;
    /**
     * Stored by loginWithFacebookToken so that both device-limit retries can reuse it.
     */
    private String facebookAccessToken;

    public void setListener(ActionCallback listener) {
        this.callback = listener;
    }

    /**
     * Takes no arguments; the host supplies the listeners through the setters after creating it.
     */
    public static SignInDialog newInstance() {
        return new SignInDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout sits inside this wrapper so onConfigurationChanged can swap it
        // without replacing the fragment's root view.
        rootLayout = new FrameLayout(getActivity());
        View main = inflater.inflate(R.layout.me_signin, null);
        rootLayout.addView(main);

        Crashlytics.setString("Current_Screen", "Signin");
        // Must come before bindViews and any authService call, because those calls rely on the
        // session holder.
        authService.setServiceHolder(UserManager.getInstance().getSession());
        // bindViews calls getDialog(), so this relies on the fragment being shown as a dialog,
        // which creates the dialog before this view.
        bindViews();
        trackScreen(getScreenName());
        return rootLayout;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme() returns the style that show sets just before showing. Back presses call
        // dismiss rather than cancel, so Back and the Cancel button close the dialog without
        // reaching onCancel.
        Dialog fourDialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
        // The window feature has to be requested before any content is added to the dialog, which
        // is why it is done here.
        fourDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        fourDialog.getWindow().getAttributes().windowAnimations = R.style.FadeWindowAnimation;
        return fourDialog;
    }

    public void setLoginListener(ScreenAnalytics listener) {
        this.loginListener = listener;
    }

    /**
     * Re-enables the Facebook button, keeps the result for the picture URL and starts the Graph
     * profile fetch.
     */
    public void onFacebookLogin(LoginResult loginResult) {
        facebookReady = true;
        this.facebookLoginResult = loginResult;
        fetchFacebookProfile(loginResult);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Request managers are started here and stopped in onStop, so requests issued while
        // stopped won't run.
        authService.start(getActivity());
        spiceManager.start(getActivity());
        getPageAnalytics().setScreenName("Sign In");
    }

    @Override
    public void onStop() {
        authService.release();
        spiceManager.shouldStop();
        super.onStop();
    }

    /**
     * Runs only on a real cancel, not on dismiss, and lets the host undo whatever it did for
     * onRefresh.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onClear();
        }
    }

    /**
     * Clears the old indicator before marking the new one; for example, with 0 selected,
     * selectIndicator(2) unmarks 0, marks 2 and stores 2. Both indices must exist in
     * pageIndicators.
     */
    private void selectIndicator(int index) {
        pageIndicators.get(selectedIndex).setSelected(false);
        pageIndicators.get(index).setSelected(true);
        selectedIndex = index;
    }

    /**
     * Updates from observables are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {

    }

    /**
     * Runs from onCreateView and again after re-inflation in onConfigurationChanged. Each run
     * looks every view up again in rootLayout, attaches fresh listeners and reloads the
     * preferences.
     */
    private void bindViews() {
        getDialog().setCanceledOnTouchOutside(false);
        privacyLink = (TextView) rootLayout.findViewById(R.id.text_link_privacy_policy);
        termsOfServiceLink = (TextView) rootLayout.findViewById(R.id.text_link_Terms_of_service);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyPage();
            }
        });
        termsOfServiceLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTermsPage();
            }
        });
        TextView forgotpassTv = (TextView) rootLayout.findViewById(R.id.txt_forgotpass);
        setupForgotPassword(forgotpassTv);
        facebookButton = (Button) rootLayout.findViewById(R.id.btn_login_facebook);
        signInButton = ((Button) rootLayout.findViewById(R.id.btn_signin));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPageAnalytics().trackEvent("Sign In Readora - Sign in Clicked");
                // The name is saved only later, in the success callback through rememberUsername.
                // The suggestions rebuilt here come from accounts and names that are already
                // saved.
                attemptLogin();
                lastUsername = usernameField.getText().toString();
                setupUsernameSuggestions(usernameField);
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPageAnalytics().trackEvent("Sign In - Sign in with Facebook Clicked");
                // While a Facebook attempt is pending, taps are ignored apart from the analytics
                // event.
                if (facebookReady) {
                    facebookReady = false;
                    if (callback != null) {
                        callback.onRefresh();
                    }
                    loginWithFacebook();
                }
            }
        });
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable by this app only.
        preferences = getActivity().getSharedPreferences(PREFS_NAME, 0);

        usernameField = (AutoCompleteTextView) rootLayout.findViewById(R.id.edt_user);
        setupUsernameSuggestions(usernameField);
        passwordField = (EditText) rootLayout.findViewById(R.id.edt_password);
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a sign-in and is consumed; every other key
                // returns false so that normal typing goes through. Unlike the button, this path
                // does not rebuild the suggestions.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            lastUsername = usernameField.getText().toString();
                            attemptLogin();
                            return true;
                    }
                }
                return false;
            }
        });

        cancelButton = ((Button) rootLayout.findViewById(R.id.btn_cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPageAnalytics().trackEvent("Sign In Readora - Cancel Clicked");
                // Goes through the dialog's back override, which dismisses the dialog.
                getDialog().onBackPressed();
            }
        });
        TextView registerButton = (TextView) rootLayout.findViewById(R.id.txt_create_new_account);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPageAnalytics().trackEvent("Create an Account - Register Clicked");
                Intent intent = new Intent(getActivity(), Register.class);
                // Started from the activity with request code 101, so the result reaches the host
                // activity's onActivityResult and not this fragment.
                getActivity().startActivityForResult(intent, 101);
            }
        });
    }

    public void setFacebookReady(boolean ready) {
        facebookReady = ready;
    }

    private void openTermsPage() {
        Intent intent = new Intent(getContext(), WebViewPageActivity.class);
        intent.putExtra("url", TERMS_URL);
        startActivity(intent);
    }

    private void openPrivacyPage() {
        Intent intent = new Intent(getContext(), WebViewPageActivity.class);
        intent.putExtra("url", PRIVACY_URL);
        startActivity(intent);
    }

    private void setupForgotPassword(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPageAnalytics().trackEvent("Sign In Readora - Forgot Password Clicked");
                // The sign-in dialog is closed first, and the reset screen then opens from the
                // activity.
                dismiss();
                Intent intent = new Intent(getActivity(), ForgotPassActivityDialog.class);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Checks the network first, then that neither field is empty, and only then shows the loading
     * dialog and captures the credentials. Error mapping: 401 means wrong credentials; a 403 whose
     * reason is MaximumDeviceLimitReached offers device management; any other 403 and any other
     * code show the server's message.
     */
    private void attemptLogin() {
        if (!StorageUtils.isNetworkAvailable(getActivity())) {
            NetworkErrorHelper.showNoConnectionDialog(getActivity());
            return;
        }
        if (passwordField.getText().toString().isEmpty() || usernameField.getText().toString().isEmpty()) {
            MainMenu.showConfirmDialog(getActivity(), false, getActivity().getResources().getString(R.string.Error), getActivity().getResources().getString(R.string.InvalidUsernamePassword), getActivity().getResources().getString(R.string.OK), null, null, null);
            return;
        }

        final LoadingDialog loading = new LoadingDialog(getActivity());
        loading.show(true, getActivity().getResources().getString(R.string.Signing_in));
        progressDialog = loading;
        username = usernameField.getText().toString();
        password = passwordField.getText().toString();
        authService.signIn(username, password, new ResponseCallback<LoginResponse>() {

            @Override
            public void onFailure(ServiceError error) {
                loading.dismiss();

                if (error.getCode() == 401) {
                    MainMenu.showConfirmDialog(getActivity(), false, getActivity().getResources().getString(R.string.Error), getActivity().getResources().getString(R.string.InvalidUsernamePassword), getActivity().getResources().getString(R.string.OK), null, null, null);
                } else if (error.getCode() == 403) {
                    // Marks the password path so that the device-limit retry resends the username
                    // and password.
                    useFacebookToken = false;

                    // Both sides are lower-cased, so the reason matches in any letter case.
                    if (error.getReason().toLowerCase().equals("MaximumDeviceLimitReached".toLowerCase())) {
                        String body = error.getMessage();
                        MainMenu.showConfirmDialog(getActivity(), true, getActivity().getResources().getString(R.string.AccessDenied), body, getActivity().getResources().getString(R.string.Cancel), getActivity().getResources().getString(R.string.ManageDevice), null, deviceLimitListener);
                    } else {
                        MainMenu.showConfirmDialog(getActivity(), false, getActivity().getResources().getString(R.string.Error), error.getMessage(), getActivity().getResources().getString(R.string.OK), null, null, null);
                    }
                } else {

                    MainMenu.showConfirmDialog(getActivity(), false, getActivity().getResources().getString(R.string.Error), error.getMessage(), getActivity().getResources().getString(R.string.OK), null, null, null);
                }

            }

            @Override
            public void onSuccess(LoginResponse response) {
                // Order on success: notify the analytics listener with the password platform
                // value, tell the host, save the username, refresh the suggestions, clear only the
                // password field, close the loading dialog, close this dialog.
                loginListener.onLogin(Platform.Melnevex);
                if (callback != null) {
                    callback.onLoad();
                }
                rememberUsername();
                setupUsernameSuggestions(usernameField);
                passwordField.setText("");
                loading.dismiss();
                dismiss();
            }

        });
    }

    /**
     * Reads a copy of the saved set, adds lastUsername and writes the whole set back. Because it
     * is a set, saving the same name twice leaves it unchanged; for example {a, b} plus a stays
     * {a, b}.
     */
    public void rememberUsername() {
        Set<String> usernames = this.getSavedUsernames();
        usernames.add(lastUsername);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(USERNAME_KEY, usernames);
        editor.putBoolean(REMEMBER_KEY, true);
        editor.apply();
    }

    public Set<String> getSavedUsernames() {
        // Returns a fresh copy so callers can add to it without changing the instance held by the
        // preferences.
        return new HashSet<>(preferences.getStringSet(USERNAME_KEY, new HashSet<String>()));
    }

    /**
     * With no network it calls onClear so the host can undo onRefresh. Otherwise the Facebook
     * login screen opens, and the flow resumes only when onFacebookLogin receives the result.
     */
    private void loginWithFacebook() {
        if (!StorageUtils.isNetworkAvailable(getActivity())) {
            NetworkErrorHelper.showNoConnectionDialog(getActivity());
            if (callback != null) {
                callback.onClear();
            }
            return;
        }
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "user_friends", "email"));
    }

    /**
     * Does nothing if the fragment is detached. It asks Graph for the profile, and the response
     * needs an e-mail: without one an error is shown and the dialog closes. With one, the backend
     * login starts, but only while this fragment is visible. A null object just closes the loading
     * dialog.
     */
    private void fetchFacebookProfile(LoginResult loginResult) {
        if (getActivity() == null) {
            return;
        }
        final LoadingDialog loading = new LoadingDialog(getActivity());
        loading.show(false, getActivity().getResources().getString(R.string.Login_facebook));
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                loading.dismiss();
                if (object != null) {
                    String email;
                    try {
                        email = object.getString("email");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MainMenu.showConfirmDialog(getActivity(), false, getActivity().getResources().getString(R.string.Error), getActivity().getResources().getString(R.string.can_not_access_email), getActivity().getResources().getString(R.string.OK), null, null, null);
                        // Dismisses only a fragment that is still visible, since the Graph
                        // callback can arrive after it has closed.
                        if (isVisible()) {
                            dismiss();
                        }
                        return;
                    }
                    facebookEmail = email;
                    if (isVisible())
                        loginWithFacebookToken(loginResult.getAccessToken().getToken());
                }
            }
        });
        Bundle params = new Bundle();
        // Several fields are requested, but only email is read in the callback.
        params.putString("fields", "id,name,email,gender, birthday");
        request.setParameters(params);
        request.executeAsync();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the layout for the new configuration and rebinds every listener; the typed
        // e-mail is carried over.
        CharSequence typed = usernameField.getText();
        rootLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(R.layout.me_signin, null);
        rootLayout.addView(mainView);
        bindViews();
        // Only the username text survives the re-inflation; the password field comes back empty.
        usernameField.setText(typed);
    }

    @Override
    protected void loadContent() {

    }

    /**
     * No page name is supplied.
     */
    protected String getPageName() {
        return null;
    }

    // Facebook sign-in: login, profile, user id, user detail, test group and analytics data are fetched in turn
    private void loginWithFacebookToken(String token) {
        // Stored before the request so that a device-limit retry through either callback reaches
        // the same Facebook account.
        this.facebookAccessToken = token;
        final LoadingDialog loading = new LoadingDialog(getActivity());
        // cancelListener is attached here, so cancelling this loading dialog stops and restarts
        // spiceManager.
        loading.show(true, getActivity().getResources().getString(R.string.Signing_in), cancelListener);
        progressDialog = loading;
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ((ServiceLocator) UserManager.getInstance().getSession().getData()).getHistoryApi().loginWithFacebook(token, getActivity().getResources().getString(R.string.app_id), StorageUtils.getDeviceName(), StorageManager.folderName, true);
        spiceManager.execute(request, new ResponseCallback<LoginResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                loading.dismiss();
                if (callback != null) {
                    callback.onClear();
                }
                // A 401 on this path shows nothing; the loading dialog is closed and the host gets
                // onClear.
                if (error.getCode() == 401) {
                } else if (error.getCode() == 403) {
                    // Marks the Facebook path so the device-limit retry resends the stored token.
                    useFacebookToken = true;

                    if (error.getReason().toLowerCase().equals("MaximumDeviceLimitReached".toLowerCase())) {
                        MainMenu.showConfirmDialog(getActivity(), true, getActivity().getResources().getString(R.string.Error), error.getMessage(), getActivity().getResources().getString(R.string.Cancel), getActivity().getResources().getString(R.string.ManageDevice), null, deviceLimitListener);
                    } else {
                        MainMenu.showConfirmDialog(getActivity(), false, getActivity().getResources().getString(R.string.Error), error.getMessage(), getActivity().getResources().getString(R.string.OK), null, null, null);
                    }
                } else {

                    MainMenu.showConfirmDialog(getActivity(), false, getActivity().getResources().getString(R.string.Error), error.getMessage(), getActivity().getResources().getString(R.string.OK), null, null, null);
                }
            }

            @Override
            public void onSuccess(final LoginResponse response) {
                // New accounts are reported as a Facebook registration before the chain goes on;
                // onLogin follows only at the end.
                if (response.getData().isNewUser()) {
                    loginListener.onRegister(Platform.Facebook, response.getData());
                }

                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ((ServiceLocator) UserManager.getInstance().getSession().getData()).getHistoryApi().getProfileDetail(response.getData());
                spiceManager.execute(request, new RequestListener<ProfileDetailResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        loading.dismiss();
                        if (callback != null) {
                            callback.onClear();
                        }
                        MainMenu.showConfirmDialog(getActivity(), false, getActivity().getResources().getString(R.string.Error), spiceException.getMessage(), getActivity().getResources().getString(R.string.OK), null, null, null);
                    }

                    @Override
                    public void onRequestSuccess(final ProfileDetailResponse profileResponse) {
                        // Combines the login and profile detail into an AuthResult, whose token
                        // and permissions the later steps use.
                        authService.resolveAuthResult(response, profileResponse, new ResponseCallback<ApiServiceManager.AuthResult>() {
                            @Override
                            public void onFailure(ServiceError error) {
                                loading.dismiss();
                                if (callback != null) {
                                    callback.onClear();
                                }
                                MainMenu.showConfirmDialog(getActivity(), false, getActivity().getResources().getString(R.string.Error), error.getMessage(), getActivity().getResources().getString(R.string.OK), null, null, null);
                            }

                            @Override
                            public void onSuccess(final ApiServiceManager.AuthResult authResult) {
                                // The user id from the resolved token is written onto the login
                                // data before requestUserDetail and every later step read it.
                                response.getData().setUserId(authResult.token.getData().getUserId());
                                authService.requestUserDetail(response.getData(), new ResponseCallback<ItemRequest>() {
                                    @Override
                                    public void onFailure(ServiceError error) {
                                        loading.dismiss();
                                        // From this step on, a failure only closes the loading
                                        // dialog and shows a toast; the host's onClear is not
                                        // called.
                                        Toast.makeText(getActivity(), "error ReadoraUserId", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(final ItemRequest itemResponse) {
                                        authService.checkUserTest(response, new ResponseCallback<ItemListCore>() {
                                            @Override
                                            public void onFailure(ServiceError error) {
                                                loading.dismiss();
                                                Toast.makeText(getActivity(), "error check UserTest", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onSuccess(final ItemListCore userTestResponse) {
                                                authService.requestSubscriptionInfo(response.getData(), new ResponseCallback<SubscriptionCore>() {
                                                    @Override
                                                    public void onFailure(ServiceError error) {
                                                        loading.dismiss();
                                                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }

                                                    @Override
                                                    public void onSuccess(SubscriptionCore analyticsResponse) {
                                                        // Writes the subscription's analytics data as text
                                                        // bytes to a file in app storage, replacing any
                                                        // earlier copy in one step.
                                                        BookFileUtils.writeBytesAtomic(new File(getActivity().getFilesDir(), "userAnalytic.ob"), analyticsResponse.getData().getAnalyticsData().toString().getBytes());

                                                        Item item = itemResponse.getData();
                                                        // Test mode is switched on only when the item
                                                        // carries test info and that info is enabled.
                                                        if (item.getTestInfo() != null && item.getTestInfo().isEnabled()) {
                                                            response.getData().enableTestMode();
                                                        }
                                                        response.getData().setUserTest(userTestResponse.getData().getUserTest());
                                                        // The session id is the numeric user id turned into
                                                        // text, so 42 becomes "42".
                                                        UserSession session = new UserSession(response.getData().getUserIdValue() + "");
                                                        session.setCredentials(authResult.permissions.getData());
                                                        // The session key comes from the permissions set
                                                        // just above. It must be on the login data before
                                                        // login stores that data.
                                                        response.getData().setSessionKey(session.getCredentials().getSessionKey());
                                                        // Must run before the profile request below, which
                                                        // takes its user id and session key from the token
                                                        // of the session installed here.
                                                        UserManager.getInstance().login(session, response.getData(), true);
                                                        // The token is refreshed on the session that login
                                                        // has just installed, before the profile request
                                                        // reads its fields.
                                                        UserManager.getInstance().getSession().getUser().getToken().refreshToken();

                                                        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest profileRequest = ((ServiceLocator) UserManager.getInstance().getSession().getData()).getUserApi().getProfileRequest(AppContext.getInstance().getAppKey(),
                                                                UserManager.getInstance().getSession().getUser().getToken().getUserId(),
                                                                UserManager.getInstance().getSession().getUser().getToken().getSessionKey());
                                                        spiceManager.execute(profileRequest, new ResponseCallback<ProfileDetailResponse>() {
                                                            @Override
                                                            public void onFailure(ServiceError error) {
                                                                loading.dismiss();
                                                                // A 503 closes the loading dialog silently; other
                                                                // codes show their message.
                                                                if (error.getCode() != 503) {
                                                                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }

                                                            @Override
                                                            public void onSuccess(ProfileDetailResponse profileDetailResponse) {
                                                                loading.dismiss();
                                                                // The item response from the earlier step is checked
                                                                // only now. By this point the session is already
                                                                // installed, and this branch only reports the error.
                                                                if (!itemResponse.isSuccess()) {
                                                                    Toast.makeText(getActivity(), itemResponse.getError().getMessage(), Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    if (facebookLoginResult != null) {
                                                                        // For example, Facebook user id 42 gives the large
                                                                        // picture URL for 42. That URL always replaces the
                                                                        // item's image, but on the profile detail it is used
                                                                        // only when the detail has no image of its own.
                                                                        String imageUrl = String.format(PICTURE_URL_FORMAT, facebookLoginResult.getAccessToken().getUserId());
                                                                        ((Item) itemResponse.getData()).setProfileImageUrl(imageUrl);
                                                                        String profileName = ((ProfileDetailInfo) profileResponse.getData()).getProfileImageUrl();
                                                                        if (profileName == null || profileName.isEmpty()) {
                                                                            ((ProfileDetailInfo) profileResponse.getData()).setProfileImageUrl(imageUrl);
                                                                        }
                                                                    }
                                                                    UserManager.getInstance().getSession().getUser().setProfile((Item) itemResponse.getData());
                                                                    // Takes the image from the second profile request,
                                                                    // not from the profile detail used above.
                                                                    ProfileEditFragment.profileImageUrl = profileDetailResponse.getData().getProfileImageUrl();
                                                                    if (facebookEmail != null) {
                                                                        // When Graph gave an e-mail, it becomes the session
                                                                        // user name.
                                                                        UserManager.getInstance().getSession().getUser().setUserName(facebookEmail);
                                                                        AppLog.Logger.log("email", facebookEmail);
                                                                    }
                                                                    UserManager.getInstance().getSession().getUser().setAuthProvider(Platform.Facebook);
                                                                    UserManager.getInstance().getSession().getUser().setProfileDetail((ProfileDetailInfo) profileResponse.getData());

                                                                    // Serialized after the profile, provider and detail
                                                                    // are set, so the saved JSON includes all of them.
                                                                    String tokenStr = UserManager.getInstance().getSession().getUser().toJson().toString();
                                                                    AppPrefs.saveObToken(getActivity(), tokenStr);
                                                                    // With a host callback the dialog closes if it is
                                                                    // showing and the host gets onDismiss; the isVisible
                                                                    // check below makes the second dismiss harmless.
                                                                    if (callback != null) {
                                                                        if (getDialog().isShowing())
                                                                            dismiss();
                                                                        callback.onDismiss();
                                                                    }
                                                                    loginListener.onLogin(Platform.Facebook);
                                                                    UserManager.getInstance().getSession().getUser().setAuthProvider(Platform.Facebook);
                                                                    if (isVisible())
                                                                        dismiss();
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });

            }
        });
    }

    // Schedules the splash screen a second ahead and kills the process
    private void restartApp() {
        Intent mStartActivity = new Intent(getContext(), Splashscreen.class);
        // Uses request code 0 and no flags for the pending intent. The RTC alarm fires one second
        // later by wall-clock time, after the process has ended.
        int mPendingIntentId = 0;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId, mStartActivity, 0);
        AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Used only by the device-limit retry. Its success opens the device manager for the returned
     * user instead of finishing sign-in, and a failure shows a long toast.
     */
    ResponseCallback<LoginResponse> loginCallback = new ResponseCallback<LoginResponse>() {
        @Override
        public void onFailure(ServiceError error) {
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(LoginResponse response) {
            showDeviceManager(response);
        }
    };

    /**
     * Casts the host to HomeActivity, so other hosts fail here. If the device manager reports
     * success, the original sign-in runs again: the password path refills both fields from the
     * captured credentials and calls attemptLogin, while the Facebook path calls
     * loginWithFacebookToken with the stored token. If it reports false, nothing happens.
     */
    private void showDeviceManager(LoginResponse response) {
        HomeActivity activity = (HomeActivity) getActivity();
        DeviceManagerDialogFragment fragment = DeviceManagerDialogFragment.newInstance(true);
        fragment.setUser(response.getData());
        fragment.setDismissListener(new DeviceManagerDialogFragment.DeviceRemovedListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    if (!useFacebookToken) {
                        usernameField.setText(username);
                        passwordField.setText(password);
                        attemptLogin();
                    } else {
                        loginWithFacebookToken(facebookAccessToken);
                    }
                }
            }
        });
        fragment.show(activity.getSupportFragmentManager(), "device_manage_from_signin");
    }

    /**
     * Needs the application to be an AnalyticsApplication, and sends one screen-view hit through
     * its app tracker.
     */
    private void trackScreen(String screenname) {
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        mTracker.setScreenName(screenname);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    protected String getScreenName() {
        return "sign-in";
    }

    private String getAccountScreenName() {
        return "sign-in-readora";
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // The style must be set before the dialog is created, because onCreateDialog reads it
        // through getTheme(); both show overloads therefore set it first.
        setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar);
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar);
        super.show(manager, tag);
    }

    private void setupUsernameSuggestions(AutoCompleteTextView usernameEditText){

        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        Set<String> emailSet = new HashSet<>();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        emailSet.addAll(this.getSavedUsernames());
        ArrayList<String> emails = new ArrayList<>(emailSet);
        usernameEditText.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, emails));
    }
}

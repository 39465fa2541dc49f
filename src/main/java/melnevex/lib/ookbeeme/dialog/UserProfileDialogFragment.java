/*
 * Shows the current user's profile (username, name, gender, picture) and referral point total,
 * either as a stand-alone dialog or embedded when setEmbedded(true) is called before the view is
 * built. onCreateView wraps the inflated content in a FrameLayout with a fixed id, and setUp then
 * finds views, binds the profile and wires the actions. Those actions are redeem points, sign in
 * or out, change password, edit profile and Facebook login. Change password and edit profile
 * replace the content inside that FrameLayout through the child fragment manager. setContext must
 * be called before onStart, because the two service managers and the event logger use that field.
 * onStart starts the managers and requests points, and onStop stops and releases them.
 */
package melnevex.lib.ookbeeme.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.melnevex.buffet.R;

import java.util.Arrays;
import java.util.Observable;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.acitivity.WebViewPageActivity;
import melnevex.lib.ookbeeme.activity.dialog.HoneyPointInformationActivityDialog;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailInfo;
import melnevex.lib.ookbeeme.service.userapi.reward.ReferralCore;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.ui.holder.StringCallback;

public class UserProfileDialogFragment extends BaseFragment {
	public static final String PROFILE_DIALOG_TAG = "USER_PROFILE_DIALOG_FRAGMENT_TAG";
	public static final String PROFILE_SETTING_TAG = "USER_PROFILE_SETTING_FRAGMENT_TAG";
	/**
	 * Key under which onSaveInstanceState stores the pendingAction name.
	 */
	private static final String PENDING_ACTION_KEY = "melnevex.libv3.ui.base.dialog.FacebookShareDialog:PendingAction";

	@Override
	protected void onLazyLoad() {

	}

	@Override
	protected String getScreenName() {
		return "profile";
	}

	private CallbackManager callbackManager;
	private enum PendingAction {
		NONE, POST_STATUS_UPDATE
	}
	private TextView melnevexIdText, nameText, pointText, facebookText, genderText;
	private ImageView profileImage, closeButton, settingButton;
	private PendingAction pendingAction = PendingAction.NONE;
	private Button facebookLoginButton;
	private Button redeemButton;
	/**
	 * Holds the profile edit fragment once opened, so onActivityResult can pass results on to it.
	 */
	private Fragment currentFragment;
	private FrameLayout rootLayout;
	private FrameLayout changePasswordLayout;
	private FrameLayout logoutLayout;
	private View contentView;
	/**
	 * Read in onCreateView and findViews, so it must be set before the view is created; when true,
	 * dialog window setup is skipped and the close button is hidden.
	 */
	private boolean embedded = false;

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	/**
	 * Started with the supplied context in onStart and stopped in onStop; also handed to the
	 * change password and edit profile fragments.
	 */
	private CallbackSpiceManager spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
	/**
	 * Issues the referral points request; released in onStop.
	 */
	private ApiServiceManager profileLoader = new ApiServiceManager();
	private Context context;

	private ProfileChangeListener listener;

	@Override
	public void onResume() {
		super.onResume();
		// Uses the externally supplied context rather than the host activity.
		AppEventsLogger.activateApp(context);
	}

	@Override
	public void onStop() {
		// Stops both managers before the base class handles onStop.
		spiceManager.shouldStop();
		profileLoader.release();
		super.onStop();
	}

	public static UserProfileDialogFragment newInstance() {
		return new UserProfileDialogFragment();
	}

	public UserProfileDialogFragment setListener(ProfileChangeListener listener) {
		this.listener = listener;
		return this;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rebinds on each start so profile changes made while stopped are shown.
		bindProfile();
		profileLoader.start(context);
		spiceManager.start(context);

		// Runs after profileLoader.start because the request goes through that manager.
		loadPoints();
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	private void setUp() {
		findViews();
		bindProfile();
		setClickListeners();
	}

	private void bindProfile() {
		// Falls to the guest branch when the session is not registered or has no profile.
		if (UserManager.getInstance().getSession().isRegistered()
				&& UserManager.getInstance().getSession().getUser().getProfile() != null) {
			melnevexIdText.setText(UserManager.getInstance().getSession().getUser().getProfile().getUserName());
			String fName = UserManager.getInstance().getSession().getUser().getProfileDetail().getFirstName();
			String lName = UserManager.getInstance().getSession().getUser().getProfileDetail().getLastName();
			String gender = UserManager.getInstance().getSession().getUser().getProfileDetail().getGender();
			String imageUrl = UserManager.getInstance().getSession().getUser().getProfileDetail().getProfileImageUrl();
			// The name is shown only when both parts are non-empty, joined by two spaces ("Ana",
			// "Lee" gives "Ana  Lee"); otherwise nameText keeps its layout text.
			if (!fName.equals("") && !lName.equals("")) {
				nameText.setText(fName + "  " + lName);
			}
			// "unspecified" in any letter case, or an empty gender, hides the gender row.
			if (gender.equalsIgnoreCase("unspecified") || gender.isEmpty()) {
				genderText.setVisibility(View.GONE);
			} else {
				genderText.setText(gender);
			}

			// The literal text "null" is treated like a missing address, and the bundled default
			// picture is shown.
			if (imageUrl.equals("null") || imageUrl.isEmpty()) {
				profileImage.setImageResource(R.drawable.me_pic_profile);
			} else {
				// ImageLoader loads asynchronously into the view using the app's shared display
				// options.
				ImageLoader.getInstance().displayImage(imageUrl, profileImage,
						AppConfig.getInstance().getImageOptions().build(true, true));
			}
		} else {
			melnevexIdText.setText("Guest");
			nameText.setVisibility(View.GONE);
			genderText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones get a frameless full-screen style (Theme_Dialog below API 11, Holo Light
		// otherwise), while tablets keep the default dialog style.
		if (!HomeActivity.isTablet()) {
			if (Build.VERSION.SDK_INT < 11) {
				setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
			} else {
				setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Only the stand-alone dialog needs its window configured
		if (!embedded) {
			// Window features must be requested before content is added, so this happens before
			// the view is returned.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().getAttributes().windowAnimations = R.style.FadeWindowAnimation;
			if (!HomeActivity.isTablet()) {
				getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
		}
		// The root is built in code with a fixed id so child fragment transactions can replace its
		// content.
		rootLayout = new FrameLayout(getActivity());
		rootLayout.setId(R.id.user_profile_root_framlayout_id);
		contentView = inflater.inflate(R.layout.user_profile, null);
		rootLayout.addView(contentView);
		// Runs only after contentView is attached, since findViews searches rootLayout.
		setUp();
		return rootLayout;
	}

	private void setClickListeners() {
		redeemButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebViewPageActivity.class);
				// The redeem page address carries the app code in the path and the user's id and
				// access token as query parameters.
				String url = "https://portal.example/appcode/" + AppConfig.getInstance().getAppCode() + "/rewards/redeem"
						+ "?userid=" + UserManager.getInstance().getSession().getUser().getToken().getUserId() + "&accesstoken="
						+ UserManager.getInstance().getSession().getUser().getToken().getAccessToken();
				intent.putExtra("url", url);

				startActivity(intent);
			}
		});

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		logoutLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A registered user gets a confirmation dialog before signing out; a guest is sent
				// straight to sign-in.
				if (UserManager.getInstance().getSession().isRegistered()) {
					MainMenu.showConfirmDialog(getActivity(), true, getResources().getString(R.string.Sign_out), getResources()
							.getString(R.string.Continue_to_sign_out), getResources().getString(R.string.OK),
							getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((AnalyticsApplication) AppConfig.getInstance().getAppContext())
											.trackEvent("profile", "sign-out", UserManager.getInstance().getSession()
													.getUser().getProfile().getUserName());
									// The event above reads the username before signOut runs;
									// afterwards the dialog closes and the optional listener is
									// told.
									DrawerManager.getInstance().getDrawerListener().signOut();
									dismiss();
									if (listener != null) {
										listener.onChanged();
									}
								}
							}, null);

				} else {
					DrawerManager.getInstance().getDrawerListener().signIn();
					dismiss();
					if (listener != null) {
						listener.onChanged();
					}
				}

			}
		});

		changePasswordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tracking needs a profile for the username, but the change password screen opens
				// either way.
				if (UserManager.getInstance().getSession().getUser().getProfile() != null) {
					((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("profile", "change-password",
							UserManager.getInstance().getSession().getUser().getProfile().getUserName());
				}
				ChangePasswordFragment fragment = ChangePasswordFragment.newInstance();
				fragment.setService(spiceManager);
				FragmentTransaction trans = getChildFragmentManager().beginTransaction();
				trans.setCustomAnimations(R.anim.me_activity_slide_in_from_right, 0, 0,
						R.anim.me_activity_slide_out_to_right);
				// Replacing into rootLayout swaps out the profile content, and the back stack
				// entry lets Back restore it; the zero animations are the exit and pop-enter
				// slots.
				trans.replace(rootLayout.getId(), fragment);
				trans.addToBackStack(PROFILE_DIALOG_TAG);
				trans.commit();
			}
		});

		settingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept in currentFragment and given settingListener, so the edit screen's results
				// refresh this view.
				currentFragment = ProfileEditFragment.newInstance();
				((ProfileEditFragment) currentFragment).setDependencies(spiceManager, context, settingListener);
				FragmentTransaction trans = getChildFragmentManager().beginTransaction();

				trans.setCustomAnimations(R.anim.me_activity_slide_in_from_right, 0, 0,
						R.anim.me_activity_slide_out_to_right);
				// Tagged with PROFILE_SETTING_TAG so the edit fragment can be found by tag.
				trans.replace(rootLayout.getId(), currentFragment, PROFILE_SETTING_TAG);
				trans.addToBackStack(PROFILE_DIALOG_TAG);

				trans.commit();

			}
		});
	}

	private void findViews() {
		// Every lookup searches rootLayout, so this requires the content built in onCreateView.
		redeemButton = (Button) rootLayout.findViewById(R.id.btn_redeem);
		pointText = (TextView) rootLayout.findViewById(R.id.txt_point);
		facebookText = (TextView) rootLayout.findViewById(R.id.txt_facebook);
		melnevexIdText = (TextView) rootLayout.findViewById(R.id.txtMelnevexID);
		nameText = (TextView) rootLayout.findViewById(R.id.txtName);
		genderText = (TextView) rootLayout.findViewById(R.id.gender_textView);
		closeButton = (ImageView) rootLayout.findViewById(R.id.close_my_profile_imageView);
		settingButton = (ImageView) rootLayout.findViewById(R.id.setting_my_profile_imageView);
		changePasswordLayout = (FrameLayout) rootLayout.findViewById(R.id.change_password_frameLayout);
		logoutLayout = (FrameLayout) rootLayout.findViewById(R.id.logout_framLayout);
		profileImage = (ImageView) rootLayout.findViewById(R.id.profile_pic_imageView);
		facebookLoginButton = (Button) rootLayout.findViewById(R.id.facebook_loginButton_userprofile);
		facebookLoginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests Facebook read permissions; the login result comes back through
				// onActivityResult.
				LoginManager.getInstance().logInWithReadPermissions(getActivity(),
						Arrays.asList("public_profile", "user_friends", "email"));
			}

		});
		pointText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), HoneyPointInformationActivityDialog.class);
				startActivity(intent);
			}
		});

		// INVISIBLE rather than GONE keeps the button's space in the layout.
		if (embedded) {
			closeButton.setVisibility(View.INVISIBLE);
		}

	}

	private void loadPoints() {
		// Uses the session user's token and the app code; the result fills pointText.
		profileLoader.requestReferral(UserManager.getInstance().getSession().getUser().getToken(), AppConfig
				.getInstance().getAppCode(), new ResponseCallback<ReferralCore>() {
			@Override
			public void onSuccess(ReferralCore response) {

				// Shows the count followed by " Point", e.g. 120 becomes "120 Point".
				pointText.setText(String.valueOf(response.getData().getPoint()) + " Point");
			}

			@Override
			public void onFailure(ServiceError error) {
				// On failure the error is only logged and pointText keeps its current text.
				AppLog.Logger.log("profile", error.getMessage());
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Exceptions from the Facebook callback are swallowed so the result still reaches
		// currentFragment.
		try {
			if (callbackManager != null) {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception ignored) {

		}
		if (currentFragment != null)
			currentFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the enum by name under PENDING_ACTION_KEY.
		outState.putString(PENDING_ACTION_KEY, pendingAction.name());
	}

	/**
	 * Notified after a sign-out is confirmed or sign-in is started from this screen.
	 */
	interface ProfileChangeListener {
		void onChanged();
	}

	/**
	 * Passed to ProfileEditFragment: onResult refreshes the picture, and onEmpty refreshes name
	 * and gender from the session.
	 */
	private StringCallback settingListener = new StringCallback() {
		@Override
		public void onResult(String result) {
			ProfileDetailInfo profile = UserManager.getInstance()
					.getSession().getUser().getProfileDetail();

			// With a non-null address, both this screen's picture and the main menu's profile
			// picture are reloaded.
			if (profile.getProfileImageUrl() != null) {
				ImageLoader.getInstance().displayImage(profile.getProfileImageUrl(), profileImage,
						AppConfig.getInstance().getImageOptions().build(true, true));

				ImageLoader.getInstance().displayImage(profile.getProfileImageUrl(), MainMenu.profileImage,
						AppConfig.getInstance().getImageOptions().build(true, true));

			}
		}

		@Override
		public void onEmpty() {

			String fName = UserManager.getInstance().getSession().getUser().getProfileDetail().getFirstName();
			String lName = UserManager.getInstance().getSession().getUser().getProfileDetail().getLastName();
			String gender = UserManager.getInstance().getSession().getUser().getProfileDetail().getGender();
			// Same name rule as bindProfile: both parts must be non-empty.
			if (!fName.equals("") && !lName.equals("")) {
				nameText.setText(fName + "  " + lName);
			}
			if (gender.equalsIgnoreCase("unspecified") || gender.isEmpty()) {
				genderText.setVisibility(View.GONE);
			} else {
				genderText.setText(gender);
				// Shown again explicitly because bindProfile may have hidden the row earlier.
				genderText.setVisibility(View.VISIBLE);
			}

		}
	};

}

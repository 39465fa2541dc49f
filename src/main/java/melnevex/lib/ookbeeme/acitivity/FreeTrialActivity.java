/*
 * Shows a four-slide free-trial introduction, locked to portrait, whose last page offers a
 * Facebook sign-in that ends in redeeming a trial offer code. Slides are driven by slideImages and
 * slideTexts, which are indexed together by pager position. A page-change listener swaps the
 * bottom controls and shrinks the pager whenever the last page is entered or left, and a touch
 * listener on the root layout drags the pager by hand. A Facebook login comes back through
 * callbackManager in onActivityResult, and a Graph "me" request then fetches the email before
 * processLoginResult chooses sign-in, account connection or direct redemption. All server calls
 * run through apiManager's spice manager, which is started in onStart and released in onStop, and
 * the caller learns how the screen ended from the result code set before finish.
 */
package melnevex.lib.ookbeeme.acitivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.melnevex.buffet.R;

import java.util.Arrays;
import java.util.Observable;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.analytic.ObMeFragmentActivity;
import AppLog.Logger;
import melnevex.lib.AppContext;
import melnevex.lib.network.Platform;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.AppPreferences;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.activity.dialog.Register;
import melnevex.lib.ookbeeme.dialog.LoadingDialog;
import melnevex.lib.ookbeeme.dialog.ProfileEditFragment;
import melnevex.lib.ookbeeme.pager.FreeTrialPager;
import melnevex.lib.ookbeeme.pager.SwipeGestureListener;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.UserSession;
import melnevex.lib.ookbeeme.service.UserResultRequest;
import melnevex.lib.ookbeeme.service.userapi.ItemListCore;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;
import melnevex.lib.ookbeeme.service.userapi.ItemRequest;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailResponse;
import melnevex.lib.ookbeeme.service.userapi.UserApiFactory;
import melnevex.lib.ookbeeme.service.userapi.redeem.RedeemMeOnlyCore;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeTrialActivity extends ObMeFragmentActivity{


    /**
     * Holds the spice manager that executes every server request in this activity and that
     * cancelListener cancels; it is started in onStart and released in onStop, so requests are
     * only executed while the activity is started.
     */
    private ApiServiceManager apiManager = new ApiServiceManager();

    /**
     * In the shown code, RESULT_REDEEMED is set when the redemption success dialog is confirmed,
     * RESULT_FACEBOOK_LOGIN once the sign-in chain stores the user, and RESULT_OPEN_STORE on back
     * when the open-store extra was given. A later setResult overrides an earlier one, so a
     * redemption after sign-in replaces RESULT_FACEBOOK_LOGIN.
     */
    public static final int RESULT_ACTIVATED = 700;
    public static final int RESULT_REDEEMED = 701;
    public static final int RESULT_OPEN_STORE = 702;
    public static final int RESULT_FACEBOOK_LOGIN = 703;

    /**
     * Intent extra keys read in onCreate: OPEN_STORE_KEY as a boolean defaulting to false, and
     * INDEX_PAGE_KEY as an int defaulting to 0.
     */
    public static final String OPEN_STORE_KEY = "open_store";
    public static final String INDEX_PAGE_KEY = "index_page";
    public static final String FREE_TRIAL_ACTIVE = "free_trial_active";

    private ImageView dynamicImage;
    private ImageView termsImage;

    private CallbackManager callbackManager;
    /**
     * Shared image loader singleton; it is paused in onPause and resumed in onResume so its
     * loading follows the activity's foreground state.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private LinearLayout indicatorLayout;
    private LinearLayout rootFreeTrialLayout;
    private ViewPager viewPager;
    private View rootViewPager;
    private SwipeGestureListener swipeListener;
    private FreeTrialPager freeTrialPager;

    private boolean openStoreOnBack;
    /**
     * Page the caller asked to open on. onPostCreate acts on it only when it equals the last slide
     * index; any other value leaves the pager on page 0.
     */
    private int indexPage;
    private String userEmail;

    private LinearLayout lastPageLayout;
    private TextView signUpText;
    private TextView signInText;
    /**
     * Starts at 0 and is overwritten at the end of every onPageSelected. Because it still holds
     * the old page while the branches run, it tells whether the pager is leaving the last page.
     * onPostCreate presets it to the second-to-last index so that a jump straight to the last page
     * takes the shrink branch rather than the restore branch.
     */
    private int previousPage;// for animate text
    /**
     * Captured in setupViewPager before any animation runs, so it is the layout's own translation
     * and the value restored when the pager leaves the last page.
     */
    private float defaultTranslationY;//animate view pagers
    private TextView freeTrialText;
    private Button getFreeButton;
    private TextView skipText;


    /**
     * The array length (four) sets the page count, the last-page index (three) used by the
     * get-free and skip buttons, the swipe bounds, and the enter/leave checks in onPageSelected.
     * slideTexts is indexed with the same page number, so it needs at least as many entries.
     */
    private int[] slideImages;
    private TextView animateText;
    private String[] slideTexts;


    /**
     * Attached to the cancelable loading dialog in signInWithFacebook. Cancelling that dialog
     * drops every pending spice request, which stops the nested sign-in chain before its next step
     * runs.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            apiManager.getSpiceManager().cancelAllRequests();
        }
    };

    private static final String TERMS_URL = "https://www.bookhive.example/terms";

    /**
     * Analytics are sent first, then the spice manager is started and handed the current session.
     * Both must happen before any login button can execute a request.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sendGoogleAnalytics();
        apiManager.start(this);
        apiManager.setServiceHolder(UserManager.getInstance().getSession());
    }

    @Override
    protected void onStop() {
        // Releasing before super.onStop pairs with the start in onStart, so each start of the
        // activity has exactly one release.
        apiManager.release();
        super.onStop();
    }

    @Override
    protected void restoreCore() {

    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "free-trial";
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    public void onBackPressed() {

        // setResult must precede super.onBackPressed, because that call finishes the activity and
        // a result set after finishing is not delivered. Without the extra, the result stays
        // whatever was last set, which is RESULT_CANCELED by default.
        if (openStoreOnBack)
        {
            setResult(RESULT_OPEN_STORE);
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageLoader.resume();

    }

    @Override
    protected void onPause() {
        imageLoader.pause();
        super.onPause();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void setupFacebookCallback() {
        // onActivityResult forwards to this manager, so it must exist before any login button is
        // clicked; onCreate creates it before the layout and listeners are set up.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    onLoginSuccess(loginResult);

                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {

                }

                // Shows a loading dialog, then asks the Graph API about the logged-in user with
                // the new access token. The dialog is dismissed when the request completes,
                // whatever the outcome. If the response object is null, nothing more happens.
                public void onLoginSuccess(final LoginResult loginResult) {
                    final LoadingDialog dialog = new LoadingDialog(FreeTrialActivity.this);
                    dialog.show(false, FreeTrialActivity.this.getResources().getString(R.string.Login_facebook));
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                dialog.dismiss();
                                if (object != null) {
                                    String email;
                                    try {
                                        // getString throws when the field is absent, for example
                                        // when the user declined the email permission. The error
                                        // dialog is shown and the flow stops without calling
                                        // processLoginResult.
                                        email = object.getString("email");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        MainMenu.showConfirmDialog(FreeTrialActivity.this, false, FreeTrialActivity.this.getResources().getString(R.string.Error), FreeTrialActivity.this.getResources().getString(R.string.can_not_access_email), FreeTrialActivity.this.getResources().getString(R.string.OK), null, null, null);
                                        return;
                                    }

                                    // Stored before processLoginResult so that the sign-in chain
                                    // can later use it as the user name.
                                    userEmail = email;
                                    processLoginResult(loginResult);
                                }
                            }
                        });
                    Bundle parameters = new Bundle();
                    // Names the profile fields the Graph request returns; only email is read from
                    // the result.
                    parameters.putString("fields", "id,name,email,gender, birthday");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
        });
    }

    /**
     * This picks one of three routes by session state. A non-guest session signs in with Facebook.
     * A guest that already has an Melnevex entry connects Facebook to that account. Any other guest
     * redeems the offer directly. A null token or user id does nothing.
     */
    private void processLoginResult(final LoginResult loginResult) {
        final String token = loginResult.getAccessToken().getToken();
        final String userId = loginResult.getAccessToken().getUserId();

        if (token != null && userId != null && UserManager.getInstance().getSession().isRegistered()) {
            signInWithFacebook(token, userId);
        }
        else if (token != null && userId != null && !UserManager.getInstance().getSession().isRegistered()){

            if (UserManager.getInstance().getSession().getUser().hasEntry(Platform.Melnevex.name()))
            {
                Logger.log("connect", "username :" + UserManager.getInstance().getSession().getUser().getUserName());
                connectFacebook(token, userId);
            }
            else {
                redeemFacebookOffer(token, userId);
            }
        }
    }



    /**
     * The order matters. The Facebook callback is registered before any button can start a login,
     * the views are bound before the listeners that use them, and the intent extras are read
     * before setupViewPager and setupPagerAdapter. setupViewPager must run before
     * setupPagerAdapter because it creates freeTrialPager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced. setupButtons is the only place that checks for landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (HomeActivity.isLargeLayout()) {
        }

        getResources().getIdentifier(getResources().getString(R.string.img_trial_2), "drawable", getApplicationContext().getPackageName());

        slideImages = new int[]{
            R.drawable.free_trial_1,
            R.drawable.free_trial_mag,
            R.drawable.free_trial_audio,
            R.drawable.free_trial_4
        };

        setupFacebookCallback();

        setContentView(R.layout.me_free_trial);

        animateText = (TextView) findViewById(R.id.text_animate);
        getFreeButton = (Button)findViewById(R.id.btn_get_free);
        freeTrialText = (TextView)findViewById(R.id.text_free_trial);
        lastPageLayout = (LinearLayout) findViewById(R.id.layout_last_page);
        signUpText = (TextView)findViewById(R.id.text_sign_up);
        signInText = (TextView)findViewById(R.id.text_sign_in);
        Button btnFB = (Button)findViewById(R.id.btn_sign_in_facebook);
        Button btnLater = (Button)findViewById(R.id.btn_later);


        slideTexts = new String[]{
            getResources().getString(R.string.text_slide_free_trial_1),
            getResources().getString(R.string.text_slide_free_trial_2),
            getResources().getString(R.string.text_slide_free_trial_3),
            ""
        };

        // This placeholder stays on screen until the first page change, when onPageSelected
        // replaces it with slideTexts for the new page.
        animateText.setText("All - you - can - read");

        // Sign-in asks the drawer's listener, if there is one, to open its form, and sign-up opens
        // the register screen. The activity finishes either way.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DrawerManager.getInstance().getDrawerListener() != null)
                {
                    DrawerManager.getInstance().getDrawerListener().showSignIn();
                }
                finish();
            }
        };
        signInText.setOnClickListener(listener);

        btnFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the profile, friends and email read permissions. The outcome comes back
                // through onActivityResult to callbackManager, then to the FacebookCallback
                // registered in setupFacebookCallback.
                LoginManager.getInstance().logInWithReadPermissions(FreeTrialActivity.this, Arrays.asList("public_profile", "user_friends", "email"));
                FreeTrialActivity.this.getSessionTracker().trackFacebookLoginClick();
            }
        });

        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AnalyticsApplication)AppConfig.getInstance().getAppContext()).trackEvent("free-trial-activation", "later", "later");
                // Finishes without setting a result, so the caller gets whatever was last set,
                // which is RESULT_CANCELED unless something earlier changed it.
                finish();
            }
        });
        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The register screen is started and this screen finishes, so pressing back from
                // the register screen does not return here.
                startActivity(new Intent(FreeTrialActivity.this, Register.class));
                finish();
            }
        });

        openStoreOnBack = getIntent().getBooleanExtra(OPEN_STORE_KEY, false);
        indexPage = getIntent().getIntExtra(INDEX_PAGE_KEY, 0);
        setupViewPager();
        setupPagerAdapter();
        getFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps, with animation, to the last slide (index 3 for four slides).
                // onPageSelected then runs its last-page branch, just as it would after a swipe.
                viewPager.setCurrentItem(slideImages.length - 1,true);
            }
        });
        getSessionTracker().setScreenName("Free Trial");


    }

    /**
     * When the screen opens on the last slide, onPostCreate prepares the state that onPageSelected
     * expects and posts the jump. For an index page of 3, previousPage becomes 2, so the selection
     * takes the shrink branch. Unregistered sessions have sign-in and sign-up set to GONE here,
     * while onPageSelected uses INVISIBLE for the same case.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (indexPage == slideImages.length - 1) {
            previousPage = indexPage - 1;
            if (!UserManager.getInstance().getSession().isRegistered()) {
                signUpText.setVisibility(View.GONE);
                signInText.setVisibility(View.GONE);
            }

            android.os.Handler handler = new android.os.Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    viewPager.setCurrentItem(indexPage,true);
                }
            };
            // The jump runs 100 ms later rather than at once. onPageSelected sizes its translation
            // from viewPager.getHeight(), which is only known after layout.
            handler.postDelayed(r, 100);
        }
    }

    /**
     * Wires the pager, its page-change listener and the hand-drag touch listener on the root
     * layout, then creates freeTrialPager around the pager and its indicator row. skipText is
     * bound at the end, but the listener only reads it once a page is selected, which happens
     * after this method returns.
     */
    private void setupViewPager() {
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator);
        rootViewPager = findViewById(R.id.root_view_pager);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        defaultTranslationY = rootViewPager.getTranslationY();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                // Skip is shown on every selection and hidden again only in the last-page branch,
                // so it is visible on every page except the last.
                skipText.setVisibility(View.VISIBLE);

                // Only two transitions change the layout: leaving the last page restores the
                // pager, and entering it shrinks the pager. A move between two middle pages, such
                // as from 1 to 2, touches neither branch and only replays the text animations.
                if (previousPage == slideImages.length - 1)
                {
                    rootViewPager.animate().
                        scaleX(1f).
                        scaleY(1f).
                        translationY(defaultTranslationY).
                        start();
                    getFreeButton.setVisibility(View.VISIBLE);
                    freeTrialText.setVisibility(View.VISIBLE);
                    lastPageLayout.setVisibility(View.GONE);
                    YoYo.with(Techniques.SlideInUp).duration(500).playOn(findViewById(R.id.btn_get_free));
                    YoYo.with(Techniques.SlideInUp).duration(500).playOn(findViewById(R.id.text_free_trial));
                }
                else if (i == slideImages.length - 1)
                {
                    // Moves the pager up by half its height and halves its scale. For an 800 px
                    // pager, translationY goes to -400 and the scale to 0.5, making room for the
                    // last-page layout.
                    rootViewPager.animate().translationY(-(viewPager.getHeight() / 2)).
                        scaleX(0.5f).
                        scaleY(0.5f).
                        start();
                    getFreeButton.setVisibility(View.GONE);
                    freeTrialText.setVisibility(View.GONE);
                    lastPageLayout.setVisibility(View.VISIBLE);

                    skipText.setVisibility(View.GONE);

                    if (!UserManager.getInstance().getSession().isRegistered())
                    {
                        // INVISIBLE keeps the space these texts take in the layout while hiding
                        // them, unlike the GONE used in onPostCreate.
                        signInText.setVisibility(View.INVISIBLE);
                        signUpText.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        signInText.setVisibility(View.VISIBLE);
                        signUpText.setVisibility(View.VISIBLE);
                    }
                }
                YoYo.with(Techniques.Landing).duration(700).playOn(findViewById(R.id.text_animate));
                YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.layout_last_page));
                // previousPage is updated only after the branches, because they compare against
                // the page being left. The last slide's text is empty, so the animated text is
                // blank there.
                previousPage = i;
                animateText.setText(slideTexts[i]);

            }


            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        rootFreeTrialLayout = (LinearLayout) findViewById(R.id.root_free_trial);

        // Left and right swipes step one page and stop at the first and last pages. onScroll2
        // drags the pager's content directly while the finger moves, and onTouch snaps it back
        // onto a page when the finger lifts.
        swipeListener = new SwipeGestureListener(this) {

            @Override
            public void onSwipeRight() {
                if(viewPager.getCurrentItem() == 0)
                    return;
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1,true);
            }


            @Override
            public void onSwipeLeft() {
                if(viewPager.getCurrentItem() == slideImages.length - 1)
                    return;
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1,true);

            }

            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwipeDown() {
            }

            @Override
            public void onDown2(MotionEvent motionEvent){

            }


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    Logger.log("Dev.Test.E", "Action UP");
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    Logger.log("Dev.Test.E", "Action Cancel");
                }


                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // scrollBy in onScroll2 shifts the content without changing the current item.
                    // Beginning and ending a fake drag makes the pager settle on a page from
                    // wherever the hand drag left it.
                    viewPager.beginFakeDrag();
                    viewPager.endFakeDrag();
                }

                return super.onTouch(v, event);
            }

            @Override
            public void onScroll2(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {



                Logger.log("Dev.Test.E", "Onscroll e1 = " +e1.getAction()+ " e2 = " +e2.getAction());


                // Scales the finger's movement from the root layout's width to the pager's width.
                // With a 1080 px root and a 540 px pager, the ratio is 2, so a 30 px move scrolls
                // the pager by 15 px.
                int scrollDistance = (int)(distanceX / ((float)rootFreeTrialLayout.getWidth() / viewPager.getWidth()));

                // follow the finger, but not past the first or the last page
                if(viewPager.getCurrentItem() == 0
                        && viewPager.getScrollX() + distanceX < 0)
                    return;
                // With a 540 px pager and four pages, the last page sits at scrollX 1620, and a
                // move that would carry the scroll beyond that is dropped.
                if(viewPager.getCurrentItem() == slideImages.length - 1
                        && viewPager.getScrollX() + distanceX > viewPager.getWidth() * (slideImages.length-1))
                    return;

                viewPager.scrollBy(scrollDistance, 0);

            }
        };
        rootFreeTrialLayout.setOnTouchListener(swipeListener);
        // Auto scroll is turned off, so pages change only through swipes, the get-free and skip
        // buttons, or the jump posted by onPostCreate.
        freeTrialPager = new FreeTrialPager(this, viewPager, indicatorLayout);
        freeTrialPager.setAutoScroll(false);

        skipText = (TextView)findViewById(R.id.txt_skip);
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting the last item fires onPageSelected, so the same last-page layout
                // change as a swipe takes place.
                viewPager.setCurrentItem(slideImages.length - 1);
            }
        });

    }



    private void setupButtons() {

        TextView txtTermConfirm = (TextView)findViewById(R.id.txt_term);
        Button btnLater = (Button)findViewById(R.id.btn_later);


        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getSessionTracker().trackLaterClick();
                getSessionTracker().trackCloseDialog();
                MainMenu.showConfirmDialog(FreeTrialActivity.this, true, getResources().getString(R.string.Confirm), "Close this dialog?", getResources().getString(R.string.Confirm), getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSessionTracker().trackCloseConfirmed();
                        dialog.dismiss();
                        finish();



                    }
                }, null);
            }
        });


        dynamicImage = (ImageView) findViewById(R.id.img_dynamic);
        termsImage = (ImageView) findViewById(R.id.imageView2);

        int id = 0;

        int current = FreeTrialActivity.this.getResources().getConfiguration().orientation;

        if (current == Configuration.ORIENTATION_PORTRAIT) {
            Logger.log("tag", "Portrait");
            id = getResources().getIdentifier(getResources().getString(R.string.me_new_freetrial_link_img), "drawable", getApplicationContext().getPackageName());
        } else if (current == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.log("tag", "Landscape");
            id = getResources().getIdentifier(getResources().getString(R.string.me_new_freetrial_link_img_land), "drawable", getApplicationContext().getPackageName());
        }
        else {
            Logger.log("tag", "other: " + current);
        }


        termsImage.setImageResource(id);

        txtTermConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(FreeTrialActivity.this, WebViewPageActivity.class);
                intent.putExtra("url", TERMS_URL);
                startActivity(intent);
            }
        });




        Button btnFB = (Button)findViewById(R.id.btn_login_facebook);

        btnFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(FreeTrialActivity.this, Arrays.asList("public_profile", "user_friends", "email"));
                FreeTrialActivity.this.getSessionTracker().trackFacebookLoginClick();
            }
        });
    }

    /**
     * Signs in through a chain of nested requests: Facebook login, profile detail, auth
     * resolution, user detail, a user-test check, then a profile fetch. It stores the user and
     * finally calls redeemFacebookOffer. One cancelable loading dialog covers the whole chain.
     * Each failure dismisses it, and most also set RESULT_CANCELED and show an error; a
     * SpiceException on the profile-detail request only dismisses the dialog.
     */
    private void signInWithFacebook(final String token, final String userId) {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show(true, getResources().getString(R.string.Signing_in), cancelListener);

        // The login request is built from the Facebook token, the app_id string resource, the
        // device name and the storage folder name.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest loginRequest = ((ServiceLocator) UserManager.getInstance().getSession().getData()).getHistoryApi().loginWithFacebook(token, getResources().getString(R.string.app_id), StorageUtils.getDeviceName(), StorageManager.folderName, true);
        apiManager.getSpiceManager().execute(loginRequest, new ResponseCallback<LoginResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                dialog.dismiss();
                FreeTrialActivity.this.setResult(RESULT_CANCELED);

                // A 401 ends silently, a 403 shows the max-devices message, and any other code
                // shows the server's own message.
                if (error.getCode() != 401) {
                    if (error.getCode() == 403) {
                        MainMenu.showConfirmDialog(FreeTrialActivity.this, false, getResources().getString(R.string.Error), getResources().getString(R.string.max_devices), getResources().getString(R.string.OK), null, null, null);
                    } else {
                        MainMenu.showConfirmDialog(FreeTrialActivity.this, false, getResources().getString(R.string.Error), error.getMessage(), getResources().getString(R.string.OK), null, null, null);
                    }
                }

            }

            @Override
            public void onSuccess(final LoginResponse authResponse) {
                // Profile detail is requested with the raw login data, before the auth result is
                // resolved. Both responses are then passed together into resolveAuthResult.
                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest profileRequest = ((ServiceLocator) UserManager.getInstance().getSession().getData()).getHistoryApi().getProfileDetail(authResponse.getData());
                apiManager.getSpiceManager().execute(profileRequest, new RequestListener<ProfileDetailResponse>() {
                    @Override
                    public void onRequestSuccess(final ProfileDetailResponse profileResponse) {

                        apiManager.resolveAuthResult(authResponse, profileResponse, new ResponseCallback<ApiServiceManager.AuthResult>() {
                            @Override
                            public void onFailure(ServiceError error) {
                                dialog.dismiss();
                                FreeTrialActivity.this.setResult(RESULT_CANCELED);
                            }

                            @Override
                            public void onSuccess(final ApiServiceManager.AuthResult authResult) {
                                // The token from authenticate replaces the one in the login data
                                // before requestUserDetail and the later steps use that data.
                                authResponse.getData().setAccessToken(authResult.token.getData().getAccessToken());



                                // User detail is requested with the login data that already
                                // carries the replaced access token. itemResponse is kept and only
                                // checked for success at the very end.
                                apiManager.requestUserDetail(authResponse.getData(), new ResponseCallback<ItemRequest>() {
                                    @Override
                                    public void onFailure(ServiceError error) {
                                        dialog.dismiss();
                                        FreeTrialActivity.this.setResult(RESULT_CANCELED);
                                        Toast.makeText(FreeTrialActivity.this, "error BookhiveUserId", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(final ItemRequest itemResponse) {



                                        apiManager.checkUserTest(authResponse, new ResponseCallback<ItemListCore>() {
                                            @Override
                                            public void onFailure(ServiceError error) {
                                                dialog.dismiss();
                                                FreeTrialActivity.this.setResult(RESULT_CANCELED);

                                                Toast.makeText(FreeTrialActivity.this, "error check UserTest", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onSuccess(ItemListCore checkUserTest) {

                                                // Test mode is switched on only when the user detail
                                                // carries test info whose flag is enabled; a null
                                                // test info leaves it off.
                                                if (itemResponse.getData().getTestInfo() != null && itemResponse.getData().getTestInfo().isEnabled()) {
                                                    authResponse.getData().enableTestMode();
                                                }

                                                authResponse.getData().setUserTest(checkUserTest.getData().getUserTest());

                                                // The session is keyed by the user id as a string.
                                                // Its credentials come from the resolved
                                                // permissions, and its session token is copied back
                                                // into the login data so that UserManager.login
                                                // stores it along with the rest.
                                                UserSession userSession = new UserSession("" + authResponse.getData().getUserId());
                                                userSession.setCredentials(authResult.permissions.getData());
                                                authResponse.getData().setSessionToken(userSession.getCredentials().getSessionToken());


                                                UserManager.getInstance().login(userSession, authResponse.getData(), true);


                                                // The token refresh and the profile request after it
                                                // read credentials from the session just logged in,
                                                // so they must follow UserManager.login.
                                                UserManager.getInstance().getSession().getUser().getCredentials().refreshToken();

                                                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ((ServiceLocator)UserManager.getInstance().getSession().getData()).getUserApi().getProfileRequest(AppContext.getInstance().getAppKey(), UserManager.getInstance().getSession().getUser().getCredentials().getUserId(), UserManager.getInstance().getSession().getUser().getCredentials().getAccessToken());
                                                apiManager.getSpiceManager().execute(request, new ResponseCallback<ProfileDetailResponse>() {
                                                    @Override
                                                    public void onFailure(ServiceError error) {
                                                        dialog.dismiss();
                                                        FreeTrialActivity.this.setResult(RESULT_CANCELED);

                                                        // A 503 failure ends without a toast; any other code
                                                        // shows the server message.
                                                        if (error.getCode() != 503) {
                                                            Toast.makeText(FreeTrialActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuccess(final ProfileDetailResponse profileInfoResponse) {
                                                        dialog.dismiss();

                                                        // If the user detail was unsuccessful, its error is
                                                        // shown, no redemption follows and the screen stays
                                                        // open.
                                                        if (!itemResponse.isSuccess()) {
                                                            Toast.makeText(FreeTrialActivity.this, itemResponse.getError().getMessage(), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            final String profileImage = String.format("https://graph.facebook.com/%s/picture?type=large", userId);
                                                            itemResponse.getData().setProfileImageUrl(profileImage);
                                                            String currentImage = profileResponse.getData().getProfileImageUrl();
                                                            if (currentImage == null || currentImage.isEmpty())
                                                                profileResponse.getData().setProfileImageUrl(profileImage);



                                                            UserManager.getInstance().getSession().getUser().setProfile(itemResponse.getData());

                                                            // A static field on ProfileEditFragment takes the
                                                            // image from the final profile fetch, not from the
                                                            // profile detail stored on the user.
                                                            ProfileEditFragment.profileImageUrl = profileInfoResponse.getData().getProfileImageUrl();

                                                            // userEmail is set by the Graph callback before
                                                            // processLoginResult. When present, it becomes the
                                                            // user name; otherwise the name is left unchanged.
                                                            if (userEmail != null)
                                                            {
                                                                UserManager.getInstance().getSession().getUser().setUserName(userEmail);
                                                                Logger.log("email", userEmail);
                                                            }

                                                            UserManager.getInstance().getSession().getUser().setAuthProvider(Platform.Facebook);
                                                            UserManager.getInstance().getSession().getUser().setProfileDetail(profileResponse.getData());
                                                            // The whole user, including provider and profile
                                                            // detail, is serialised to JSON and saved through
                                                            // AppPrefs, so these setters must all run before
                                                            // this line.
                                                            String savedToken = UserManager.getInstance().getSession().getUser().toJson().toString();
                                                            AppPrefs.saveObToken(FreeTrialActivity.this, savedToken);

                                                            // RESULT_FACEBOOK_LOGIN holds only until
                                                            // redeemFacebookOffer's dialog button sets
                                                            // RESULT_REDEEMED or RESULT_CANCELED.
                                                            FreeTrialActivity.this.setResult(RESULT_FACEBOOK_LOGIN);
                                                            getSessionTracker().setPlatform(Platform.Facebook);


                                                            UserManager.getInstance().getSession().getUser().setAuthProvider(Platform.Facebook);


                                                            // The Facebook user id is passed as
                                                            // redeemFacebookOffer's userName parameter, where it
                                                            // is only used for tracking.
                                                            redeemFacebookOffer(token, userId);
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

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        dialog.dismiss();

                    }
                });
            }
        });
    }

    /**
     * Links the Facebook token to the current account's credentials and redeems the offer only
     * when the server reports success. A failure shows the error and leaves the screen open. A
     * response that is not successful just closes the loading dialog.
     */
    private void connectFacebook(final String token, final String userId)
    {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show(true, "Connecting...");

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ((ServiceLocator)UserManager.getInstance().getSession().getData()).getHistoryApi().connectFacebook(AppConfig.getInstance().getAppId(), token, getResources().getString(R.string.app_id), UserManager.getInstance().getSession().getUser().getCredentials());

        apiManager.getSpiceManager().execute(request, new ResponseCallback<UserResultRequest>() {
            @Override
            public void onFailure(ServiceError error) {
                dialog.dismiss();
                MainMenu.showConfirmDialog(FreeTrialActivity.this, false, getResources().getString(R.string.Error), error.getMessage(), getResources().getString(R.string.OK), null, null, null);
            }

            @Override
            public void onSuccess(UserResultRequest connectResponse) {
                dialog.dismiss();
                if (connectResponse.isSuccess())
                {
                    Logger.log("connect", "connect facebook sccess");

                    redeemFacebookOffer(token, userId);
                }
            }
        });
    }

    /**
     * Redeems the Facebook offer code "trial-7d-prem-fb" for the current credentials with the
     * Facebook token. Both outcomes are tracked, the success with value 1 and the failure with
     * value 0. The result is set and the activity finishes only when the user presses OK in the
     * resulting dialog: RESULT_REDEEMED on success, RESULT_CANCELED on failure.
     */
    private void redeemFacebookOffer(final String token, final String userName) {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show(true, getResources().getString(R.string.loading___));

        final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ((ServiceLocator)UserManager.getInstance().getSession().getData()).getUserApi().getRedeemMeOnlyRequest(UserManager.getInstance().getSession().getUser().getCredentials(), getResources().getString(R.string.app_id), UserApiFactory.FacebookShareType.FacebookOfferCode, null, token, "trial-7d-prem-fb");
        apiManager.getSpiceManager().execute(request, new ResponseCallback<RedeemMeOnlyCore>() {
            @Override
            public void onFailure(ServiceError error) {
                getSessionTracker().trackRedeem(getSessionTracker().getTrackerInfo(false), userName);
                ((AnalyticsApplication)(AppConfig.getInstance().getAppContext())).trackEventWithValue("free-trial-activation", "connect-with-facebook", "free-trial-redeemed", 0L);

                dialog.dismiss();
                MainMenu.showConfirmDialog(FreeTrialActivity.this, false, getResources().getString(R.string.Error), error.getMessage(), getResources().getString(R.string.OK), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FreeTrialActivity.this.setResult(RESULT_CANCELED);
                        FreeTrialActivity.this.finish();
                    }
                }, null);
            }

            @Override
            public void onSuccess(RedeemMeOnlyCore redeemResponse) {

                // The flag is written as soon as the server succeeds, before the dialog appears,
                // so it persists even if the dialog is never confirmed.
                AppPreferences.getAppPreferences(FreeTrialActivity.this).edit().putBoolean("key_hide_menu_trial", true).apply();

                getSessionTracker().trackRedeem(getSessionTracker().getTrackerInfo(true), userName);
                ((AnalyticsApplication)(AppConfig.getInstance().getAppContext())).trackEventWithValue("free-trial-activation", "connect-with-facebook", "free-trial-redeemed", 1L);

                dialog.dismiss();
                MainMenu.showConfirmDialog(FreeTrialActivity.this, false, getResources().getString(R.string.Success), redeemResponse.getData().getMessage(), getResources().getString(R.string.OK), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FreeTrialActivity.this.setResult(FreeTrialActivity.RESULT_REDEEMED);
                        FreeTrialActivity.this.finish();
                    }
                }, null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login results reach the FacebookCallback only through this forward.
        // callbackManager is never null here because onCreate creates it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (displayMetrics.density * dp + 0.5f);
        return px;
    }

    /**
     * The adapter builds one page per slide image. instantiateItem inflates the item layout, sets
     * the scale type and padding for its position, loads the drawable with Glide and adds the page
     * to the container. The page view itself is the key object that isViewFromObject matches by
     * identity and destroyItem removes.
     */
    private void setupPagerAdapter() {
        freeTrialPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the layout_ attributes on the item's root are
                // dropped and the container's defaults apply when the view is added.
                View view = inflater.inflate(R.layout.me_pager_freetrial_item, null);

                ImageView slideImageView = (ImageView) view.findViewById(R.id.img_slide);
                switch (position) {
                    case 0:
                        slideImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // setPadding takes left, top, right and bottom. Page 0 uses the _1_1
                        // dimension on both sides and _1_2 on top and bottom with FIT_CENTER.
                        // Pages 1 to 3 use the _2_ pair with FIT_XY. A position above 3 would
                        // match no case and keep the inflated defaults.
                        slideImageView.setPadding( FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_1_1),FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_1_2), FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_1_1),FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_1_2));
                    break;
                    case 1:
                        slideImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        slideImageView.setPadding( FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_1),FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_2), FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_1),FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_2));

                    break;
                    case 2:
                        slideImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        slideImageView.setPadding( FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_1),FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_2), FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_1),FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_2));

                    break;
                    case 3:
                        slideImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        slideImageView.setPadding( FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_1),FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_2), FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_1),FreeTrialActivity.this.getResources().getDimensionPixelOffset(R.dimen.free_trial_adapter_2_2));

                        break;
                }
                // The drawable id is boxed as an Integer so that Glide treats it as a resource id.
                Glide.with(FreeTrialActivity.this).load(Integer.valueOf(slideImages[position])).into(slideImageView);
                container.addView(view, 0);

                return view;
            }

            @Override
            public int getCount() {
                return slideImages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }


}

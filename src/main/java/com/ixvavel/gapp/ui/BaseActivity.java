/*
 * Base activity that wires shared screen behavior for subclasses: an action bar toolbar found by
 * id, a swipe-to-refresh layout with a fixed color scheme, a progress dialog around login,
 * preference-driven menu rebuilding, and an action bar that hides and shows as a list scrolls.
 * setContentView is overridden so that once a layout is inflated the refresh layout and toolbar
 * are looked up, and onPostCreate repeats the refresh lookup. Scroll events from the list given to
 * enableActionBarAutoHide pass through onMainContentScrolled, which accumulates a direction signal
 * and calls autoShowOrHideActionBar, which shifts registered header views only when the shown
 * state changes. Subclasses hook in by overriding requestDataRefresh and
 * onActionBarAutoShowOrHide, and by setting mCanScrollUp.
 */
package com.ixvavel.gapp.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvavel.gapp.ApiClient;
import com.ixvavel.gapp.AppResources;
import com.ixvavel.gapp.ResponseHolder;
import com.ixvavel.gapp.model.AuthResponse;
import com.ixvavel.gapp.m.Analytics;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.m.ViewAnimator;
import com.ixvavel.gapp.ui.widget.MultiSwipeRefreshLayout;

import java.util.ArrayList;

/**
 * A class that other activities extend from.
 */
public abstract class BaseActivity extends ActionBarActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Item ids 0 to 13 double as indexes into the title and icon arrays below, so a new item needs
     * an entry at the same position in both; negative ids mark invalid entries and separators and
     * have no title or icon.
     */
    protected static final int NAVDRAWER_ITEM_SIGN_IN = 0;
    protected static final int NAVDRAWER_ITEM_SIGN_UP = 1;
    protected static final int NAVDRAWER_ITEM_VERIFY = 2;
    protected static final int NAVDRAWER_ITEM_LOGOUT = 3;
    protected static final int NAVDRAWER_ITEM_CATEGORY = 4;
    protected static final int NAVDRAWER_ITEM_REDEEM = 5;
    protected static final int NAVDRAWER_ITEM_TELL_A_FRIEND = 6;
    protected static final int NAVDRAWER_ITEM_RATE_THIS_APP = 7;
    protected static final int NAVDRAWER_ITEM_CONTACT_US = 8;
    protected static final int NAVDRAWER_ITEM_ABOUT = 9;
    protected static final int NAVDRAWER_ITEM_STORE_HOME = 10;
    protected static final int NAVDRAWER_ITEM_WRITER = 11;
    protected static final int NAVDRAWER_ITEM_MY_PURCHASED = 12;
    protected static final int NAVDRAWER_ITEM_SHARE_PROMOTION = 13;
    protected static final int NAVDRAWER_ITEM_INVALID = -1;
    protected static final int NAVDRAWER_ITEM_SEPARATOR = -2;
    protected static final int NAVDRAWER_ITEM_SEPARATOR_SPECIAL = -3;
    private static final String TAG = Logger.makeLogTag(BaseActivity.class);
    private static final int HEADER_HIDE_ANIM_DURATION = 300;
    private static final int NAVDRAWER_LAUNCH_DELAY = 250;
    // titles for navdrawer items
    private static final int[] NAVDRAWER_TITLE_RES_ID = new int[]{
            AppResources.StringIds.navdrawer_item_sign_in,
            AppResources.StringIds.navdrawer_item_sign_up,
            AppResources.StringIds.navdrawer_item_verify,
            AppResources.StringIds.navdrawer_item_logout,
            AppResources.StringIds.navdrawer_item_category,
            AppResources.StringIds.navdrawer_item_redeem,
            AppResources.StringIds.navdrawer_item_tell_a_friend,
            AppResources.StringIds.navdrawer_item_rate_this_app,
            AppResources.StringIds.navdrawer_item_contact_us,
            AppResources.StringIds.navdrawer_item_about,
            AppResources.StringIds.navdrawer_item_store_home,
            AppResources.StringIds.navdrawer_item_writer,
            AppResources.StringIds.navdrawer_item_my_purchased,
            AppResources.StringIds.navdrawer_item_share_promotion
    };

    // icons for navdrawer items
    private static final int[] NAVDRAWER_ICON_RES_ID = new int[]{
            AppResources.DrawableIds.ic_navdrawer_sign_in,
            AppResources.DrawableIds.ic_navdrawer_sign_up,
            AppResources.DrawableIds.ic_navdrawer_verify,
            AppResources.DrawableIds.ic_navdrawer_logout,
            AppResources.DrawableIds.ic_navdrawer_category,
            AppResources.DrawableIds.ic_navdrawer_redeem,
            AppResources.DrawableIds.ic_navdrawer_tell_a_friend,
            AppResources.DrawableIds.ic_navdrawer_rate_this_app,
            AppResources.DrawableIds.ic_navdrawer_contact_us,
            AppResources.DrawableIds.ic_navdrawer_about,
            AppResources.DrawableIds.ic_navdrawer_store_home,
            AppResources.DrawableIds.ic_navdrawer_writer,
            AppResources.DrawableIds.ic_navdrawer_my_purchased,
            AppResources.DrawableIds.ic_navdrawer_share_promotion
    };

    private ProgressDialog mProgressDialog;
    private Handler mHandler;

    private DrawerLayout mDrawerLayout;
    private ViewGroup mDrawerItemsListContainer;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    private ArrayList<Integer> mNavDrawerItems = new ArrayList<Integer>();
    private View[] mNavDrawerItemViews = null;

    /**
     * Auto-hide state: the sensitivity is the pixel size each scroll step is clamped to and the
     * threshold the accumulated signal must reach to show the bar; the min Y is the scroll
     * position below which the bar is always shown.
     */
    private boolean mActionBarAutoHideEnabled = false;
    private int mActionBarAutoHideSensivity = 0;
    private int mActionBarAutoHideMinY = 0;
    private int mActionBarHideMaxY = 0;
    /**
     * Signed sum of clamped scroll steps in one direction, positive after scrolling down and
     * negative after scrolling up, reset when the direction flips.
     */
    private int mActionBarAutoHideSignal = 0;
    protected boolean mActionBarShown = true;
    private ArrayList<View> mHideableHeaderViews = new ArrayList<View>();
    /**
     * Read by the multi swipe refresh layout's scroll checker; subclasses keep it current for
     * their content.
     */
    protected boolean mCanScrollUp = true;

    /**
     * True from onCreate and onStart until onStop, used to skip error alerts while the activity is
     * stopped.
     */
    protected boolean mIsRunning;

    private Toolbar mActionBarToolbar;
    private ListView mCollectionView;
    private float mDownY;
    TextView personNameTxtView;
    TextView personEmailTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.init(getApplicationContext());
        mIsRunning = true;
        // Used by runLoginTask: shown before the request and dismissed in both listeners.
        mProgressDialog = DialogFactory.createProgressDialog(this, getString(AppResources.StringIds.progress_dialog_message));

        mHandler = new Handler();
        // Registered here and unregistered in onDestroy, on the same "ixvavel" preferences file.
        getSharedPreferences("ixvavel", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void setContentView(int layoutResId) {
        // After the layout is inflated the refresh layout and toolbar can be found by id; the
        // toolbar lookup also installs it as the support action bar.
        super.setContentView(layoutResId);
        trySetupSwipeRefresh();
        getActionBarToolbar();
    }

    protected Toolbar getActionBarToolbar() {
        // The lookup repeats until a toolbar is found, then the cached one is returned; a layout
        // without the toolbar id keeps it null and leaves the default action bar in place.
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(AppResources.IdRes.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs the lookup again so a refresh layout is also wired when it is first found after
        // onCreate; repeating it just reattaches the same listeners.
        trySetupSwipeRefresh();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        Logger.log(TAG, "Shared preferences change in key: " + key);
        // The account name and verification keys rebuild the options menu through
        // invalidateOptionsMenu; the token key is only logged.
        if (key.equals("account_name")) {
            invalidateOptionsMenu();
        } else if (key.equals("access_token")) {
            Log.i("AccessToken", "Changed");
        } else if (key.equals("KEY_ACCOUNT_VERIFIED")) {
            invalidateOptionsMenu();
        }
    }

    protected void trySetupSwipeRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(AppResources.IdRes.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(
                    AppResources.ColorIds.refresh_progress_1,
                    AppResources.ColorIds.refresh_progress_2,
                    AppResources.ColorIds.refresh_progress_3);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Delegates to the requestDataRefresh hook, which does nothing unless a
                    // subclass overrides it.
                    requestDataRefresh();
                }
            });

            // Only a MultiSwipeRefreshLayout asks whether content can scroll up, and it gets the
            // value mCanScrollUp holds at the time it asks.
            if (mSwipeRefreshLayout instanceof MultiSwipeRefreshLayout) {
                MultiSwipeRefreshLayout mswrl = (MultiSwipeRefreshLayout) mSwipeRefreshLayout;
                mswrl.setScrollChecker(new MultiSwipeRefreshLayout.ScrollChecker() {
                    @Override
                    public boolean canScrollUp() {
                        return mCanScrollUp;
                    }
                });
            }
        }
    }

    protected void requestDataRefresh() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSharedPreferences("ixvavel", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    private void initActionBarAutoHide() {
        mActionBarAutoHideEnabled = true;
        mActionBarAutoHideMinY = getResources().getDimensionPixelSize(AppResources.DimenIds.action_bar_auto_hide_min_y);
        // Reads the toolbar's current height, so the toolbar must already be set and laid out;
        // before layout the height is 0.
        mActionBarHideMaxY = mActionBarToolbar.getHeight();
        mActionBarAutoHideSensivity = getResources().getDimensionPixelSize(AppResources.DimenIds.action_bar_auto_hide_sensitivity);
    }


    protected void enableActionBarAutoHide(final ListView listView) {
        initActionBarAutoHide();
        // Detaches the listener from a previously registered list so only one list drives the
        // action bar.
        if (mCollectionView != null) {
            mCollectionView.setOnScrollListener(null);
        }
        mCollectionView = listView;
        mCollectionView.setOnScrollListener(new AbsListView.OnScrollListener() {
            static final int ZERO_OFFSET = 0;
            int lastFirstVisibleItem = ZERO_OFFSET;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Row positions are reduced to coarse values: scroll Y is 0 while the first row is
                // at the top and MAX_VALUE otherwise; delta is MIN_VALUE when the first visible
                // index fell (scrolling toward the top), 0 when unchanged and MAX_VALUE when it
                // rose, and onMainContentScrolled then clamps it.
                onMainContentScrolled(
                        firstVisibleItem <= 0 ? 0 : Integer.MAX_VALUE,
                        lastFirstVisibleItem - firstVisibleItem > 0 ? Integer.MIN_VALUE :
                                lastFirstVisibleItem == firstVisibleItem ? 0 : Integer.MAX_VALUE
                );
                // Stored for the next callback, so each delta compares consecutive calls.
                lastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    private void onMainContentScrolled(int newScrollY, int deltaY) {
        // Clamping turns the MAX_VALUE and MIN_VALUE steps into plus or minus the sensitivity;
        // with a sensitivity of 10, one step down gives +10 and one step up gives -10.
        if (deltaY > mActionBarAutoHideSensivity) {
            deltaY = mActionBarAutoHideSensivity;
        } else if (deltaY < -mActionBarAutoHideSensivity) {
            deltaY = -mActionBarAutoHideSensivity;
        }

        // A zero step or a zero signal makes the product 0, so it falls to the add branch.
        if (Math.signum(deltaY) * Math.signum(mActionBarAutoHideSignal) < 0) {
            // deltaY is a motion opposite to the accumulated signal, so reset signal
            mActionBarAutoHideSignal = deltaY;
        } else {
            // add to accumulated signal
            mActionBarAutoHideSignal += deltaY;
        }

        // Example with sensitivity 10: scrolling down from the top gives signal 10 and scroll Y
        // MAX_VALUE, so the bar hides; the next step up resets the signal to -10, which meets -10
        // and shows it; returning to the first row gives scroll Y 0, below any positive min Y, so
        // it shows.
        boolean shouldShow = newScrollY < mActionBarAutoHideMinY ||
                (mActionBarAutoHideSignal <= -mActionBarAutoHideSensivity);
        autoShowOrHideActionBar(shouldShow);
    }

    protected void autoShowOrHideActionBar(boolean show) {
        // Repeated requests for the current state return early, so header views move only on a
        // change.
        if (show == mActionBarShown) {
            return;
        }

        mActionBarShown = show;
        onActionBarAutoShowOrHide(show);
    }

    protected void openLane(String url) {
        // Hands the url back to this activity's caller under "url" with RESULT_OK; the result is
        // delivered once the activity finishes.
        Intent intent = new Intent();
        intent.putExtra("url", url);
        setResult(RESULT_OK, intent);
    }

    private void handleAPIError(ResponseHolder apiResponse) {
        // Alerts are shown only while mIsRunning is true.
        if (mIsRunning) {
            String errorMessage;
            switch (apiResponse.statusCode) {
                // -1 selects the network error text; any other code shows the general text with
                // the code appended, e.g. "... Status code 500".
                case -1:
                    errorMessage = getString(AppResources.StringIds.error_network);
                    break;
                default:
                    Log.i(TAG, "Error, APIResponse status code: " + apiResponse.statusCode);
                    errorMessage = getString(AppResources.StringIds.error_general) + " Status code " +
                            apiResponse.statusCode;
                    break;
            }
            DialogFactory.showAlert(this, "Lumora", errorMessage, null);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK results are handled: request 104 forwards the returned "url" to openLane,
        // and request 101 starts a login with the returned email and password.
        if (resultCode == RESULT_OK) {
            if (requestCode == 104) {
                String url = intent.getStringExtra("url");
                openLane(url);
            }
            if (requestCode == 101) {
                runLoginTask(
                        intent.getStringExtra("email"),
                        intent.getStringExtra("password"));
            }
        }
    }

    private void runLoginTask(String email, String password) {
        mProgressDialog.show();
        ApiClient.getInstance().login(email, password, new Response.Listener<AuthResponse>() {
            @Override
            public void onResponse(AuthResponse response) {
                // A successful login only dismisses the dialog.
                mProgressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info(TAG, "Authenticate error: " + error);
                mProgressDialog.dismiss();
                // The HTTP status is used when the error carries a network response; otherwise
                // ResponseHolder.CODE_FAILED is passed.
                handleAPIError(new ResponseHolder(error.networkResponse != null
                        ? error.networkResponse.statusCode : ResponseHolder.CODE_FAILED));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; isNavDrawerOpen is false when no drawer layout is set.
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
        }
    }

    protected boolean isNavDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    protected void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Default layout id for subclasses that do not supply their own.
     */
    protected int getLayoutResource() {
        return 0;
    }

    protected void onRefreshingStateChanged(boolean isRefreshing) {
        if (mSwipeRefreshLayout != null) {
            // Turning refresh on is skipped when it is already refreshing; turning it off always
            // applies.
            if (isRefreshing && !mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(isRefreshing);
            } else if (!isRefreshing) {
                mSwipeRefreshLayout.setRefreshing(isRefreshing);
            }
        }
    }

    protected void enableDisableSwipeRefresh(boolean enable) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(enable);
        }
    }

    protected void registerHideableHeaderView(View hideableHeaderView) {
        // Keeps each header view once, so it is shifted once per show or hide.
        if (!mHideableHeaderViews.contains(hideableHeaderView)) {
            mHideableHeaderViews.add(hideableHeaderView);
        }
    }

    protected void deregisterHideableHeaderView(View hideableHeaderView) {
        if (mHideableHeaderViews.contains(hideableHeaderView)) {
            mHideableHeaderViews.remove(hideableHeaderView);
        }
    }

    protected void onActionBarAutoShowOrHide(boolean shown) {
        for (View view : mHideableHeaderViews) {
            if (shown) {
                ViewAnimator.setOffsetY(view, 0);
            } else {
                // Hiding moves each header up by the toolbar's current height and showing returns
                // it to offset 0, so mActionBarToolbar must be set.
                ViewAnimator.setOffsetY(view, -mActionBarToolbar.getHeight());
            }
        }
    }
}

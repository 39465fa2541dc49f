/*
 * Settings screen shown as a dialog-backed fragment: an expandable list of four groups whose
 * entries either run an action or open a child fragment. onStart builds the entries and the
 * adapter. Tapping an entry, or calling openByTitle, stores the chosen fragment in
 * currentFragment. showCurrentFragment then commits it into the dialog's own container or the root
 * frame. For account and package fragments it first routes through a login prompt when the session
 * is not registered. The back key and closeCurrentFragment pop that fragment and restore the
 * settings toolbar. The parental-control flag is read in onCreate and compared again on dismiss.
 */
package melnevex.lib.ookbeeme.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import melnevex.lib.AppUtils;
import melnevex.lib.AppUtils2;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.ookbeeme.ActionCallback;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.acitivity.WebViewPageActivity;
import melnevex.lib.ookbeeme.detail.AboutFragment;
import melnevex.lib.ookbeeme.detail.DeviceManagerDialogFragment;
import melnevex.lib.ookbeeme.detail.HelpFragment;
import melnevex.lib.ookbeeme.detail.MainTabFragment;
import melnevex.lib.ookbeeme.detail.MyPackagesFragment;
import melnevex.lib.ookbeeme.detail.RestorePurchaseFragment;
import melnevex.lib.ookbeeme.detail.StorageUsageFragment;
import melnevex.lib.ookbeeme.detail.SubscriptionFragment;
import melnevex.lib.ookbeeme.detail.TabStateHolder;
import melnevex.lib.ookbeeme.detail.WebViewDialogFragment;
import melnevex.lib.ookbeeme.dialog2.CloseDelayDialog;
import melnevex.lib.ookbeeme.panel.HelpPanel;
import melnevex.lib.ookbeeme.helpshift.HelpShiftActivity;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.SessionState;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.corporate.CorporateInfo;
import melnevex.lib.ookbeeme.service.userapi.subscription.SubscriptionItem;
import melnevex.lib.ookbeeme.utils.ListFilter;
import melnevex.lib.ui.download.DownloadQueueFragment;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.AppSettings;

public class QuickSettingFragment extends BaseFragment implements View.OnClickListener {

    public final static String FACEBOOK_URL = "https://www.facebook.com/examplepage";
    public final static String TWITTER_URL = "https://twitter.com/exampleapp";
    public final static String INSTAGRAM_URL = "http://instagram.com/exampleapp";
    public final static String LINE_URL = "http://line.naver.jp/ti/p/%40exampleapp";

    /**
     * Every child transaction is pushed under this one name, so closeCurrentFragment can pop them
     * together.
     */
    public static String backStackName = "quick_setting";
    public static String retainTag = "retain";
    /**
     * The child fragment last chosen. It is null while only the list is showing, and the back key,
     * the help button and closeCurrentFragment all read it.
     */
    private Fragment currentFragment;
    private Toolbar toolbar;
    private String[] groupTitles;
    private List<String> groupKeys;
    /**
     * Maps each group title to its entries. It is keyed by the same strings held in groupKeys and
     * rebuilt on every onStart.
     */
    private HashMap<String, ArrayList<SearchTab>> childrenByGroup;
    private SettingExpandableAdapter adapter;
    private ExpandableListView listView;
    private Resources resources;
    private TabStateHolder packageData;
    private TextView helpTextView;
    /**
     * Given to the MyPackagesFragment entries, so that fragment finishing closes the whole
     * settings dialog.
     */
    private ListFilter closeListener = new ListFilter() {
        @Override
        public void onFinished() {
            dismissDialog();
        }
    };
    /**
     * Parental-control state captured in onCreate, compared with the state at dismiss.
     */
    private boolean initialFlag;
    private FrameLayout container;

    /**
     * Used only by newInstance. Fragment recreation goes through the public no-argument
     * constructor, which leaves packageData null.
     */
    private QuickSettingFragment(final TabStateHolder tabData) {
        packageData = tabData;
    }

    public QuickSettingFragment() {
    }

    public static QuickSettingFragment newInstance(TabStateHolder packageData) {
        return new QuickSettingFragment(packageData);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        boolean result = AppSettings.isParentalControlEnabled(AppConfig.getInstance().getAppContext());

        // For example, parental control off when opened and on at dismiss publishes one
        // PARENTAL_CONTROL_CHANGED event; if the value is unchanged, nothing is published.
        if (initialFlag != result) {//Changed
            AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.PARENTAL_CONTROL_CHANGED, null));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialFlag = AppSettings.isParentalControlEnabled(AppConfig.getInstance().getAppContext());

        // On phones the dialog fills the screen without a frame. Tablets keep the default dialog
        // style and get their size from applyDialogSize.
        if (!HomeActivity.isTablet()) {
            if (Build.VERSION.SDK_INT < 11) {
                setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
            } else {
                setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quicksetting, null);
        this.container = (FrameLayout) view.findViewById(R.id.quick_setting_container);
        this.listView = (ExpandableListView) view.findViewById(R.id.setting_expandableListView);
        this.toolbar = (Toolbar) view.findViewById(R.id.toolbar_quicksetting);
        helpTextView = (TextView) view.findViewById(R.id.toolbar_tv_help);
        helpTextView.setOnClickListener(this);

        // tablet: dialog without title
        if (HomeActivity.isTablet() && getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return view;
    }

    /**
     * Finds an entry by its exact title in every group and opens its fragment, with the toolbar
     * showing that title. Profile and Storage usage go to the root frame; other titles go into the
     * dialog's container. An empty title does nothing. It depends on onStart having built
     * groupKeys and childrenByGroup. Unlike a list tap, it neither hides the toolbar for Profile
     * nor updates the help button.
     */
    public void openByTitle(final String destinationTitle) {
        
        if (!destinationTitle.isEmpty()) {
            for (String groupKey : groupKeys) {
                
                // A group with no entries is never put in the map, so get returns null for it and
                // the group is skipped.
                if (childrenByGroup.get(groupKey) != null) {
                    
                    for (SearchTab searchTab : childrenByGroup.get(groupKey)) {
                        
                        if (searchTab != null && searchTab.getTitle().equals(destinationTitle)) {
                            currentFragment = searchTab.getFragment();
                            // A matching entry without a fragment, such as an action-only entry,
                            // ends the whole search at once.
                            if (currentFragment != null) {
                                toolbar.setVisibility(View.VISIBLE);
                                toolbar.setTitle(searchTab.getTitle());
                                if (searchTab.getTitle().equals(getString(R.string.Profile))
                                        || searchTab.getTitle().equals(getString(R.string.Storage_usage))) {
                                    showCurrentFragment(false);
                                } else {
                                    showCurrentFragment(true);
                                }
                            } else return;
                        }
                    }
                }
            }
        }
    }

    private void dismissDialog() {
        getDialog().dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        this.applyDialogSize();

        //setup resources
        resources = getResources();

        //setup list data
        groupTitles = new String[]{getString(R.string.Account), getString(R.string.Preferences), getString(R.string.information), getString(R.string.Follow_us_on)};

        // Needs resources and groupTitles set just above. New child fragments, entries and a new
        // adapter are made on each start, so the package entry reflects the session as it is now.
        buildListData();

        adapter = new SettingExpandableAdapter(getActivity(), groupKeys, childrenByGroup);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                // groupPosition indexes groupKeys, and childPosition indexes the list stored under
                // that key.
                SearchTab searchTab = childrenByGroup.get(groupKeys.get(groupPosition)).get(childPosition);
                // Index 3 is the follow-us group, whose entries carry only an action and no
                // fragment.
                if (groupKeys.get(groupPosition).equals(groupKeys.get(3))) {
                    searchTab.getAction().run();
                } else {
                    // Rate the App has no fragment, so it is handled before the fragment check;
                    // returning true marks the click as consumed.
                    if (searchTab.getTitle().equals(getString(R.string.Rate_the_App))) {
                        if (searchTab.getAction() != null) {
                            searchTab.getAction().run();
                        }
                        return true;
                    }

                    currentFragment = searchTab.getFragment();
                    // Returning false leaves the click to the list's default handling.
                    if (currentFragment == null) return false;

                    // With a registered session, Profile opens in the root frame with the toolbar
                    // hidden. Otherwise the settings dialog closes and the drawer's login screen
                    // is shown instead.
                    if (searchTab.getTitle().equals(getString(R.string.Profile))) {

                        SessionState<ServiceLocator> session = UserManager.getInstance().getSession();
                        if (session != null && session.isRegistered()) {
                            toolbar.setVisibility(View.GONE);
                            showCurrentFragment(false);
                        } else {

                            dismissDialog();
                            DrawerManager.getInstance().getDrawerListener().showLogin();
                        }
                    } else if (searchTab.getTitle().equals(getString(R.string.Storage_usage))) {
                        showCurrentFragment(false);
                    } else {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setTitle(searchTab.getTitle());
                        showCurrentFragment(true);
                    }
                    // Runs after every fragment branch, so the toolbar's text button matches the
                    // fragment just chosen.
                    updateHelpButton();

                }
                return true;
            }
        });
    }

    /**
     * Builds the entry lists for the four groups in display order and keys them by groupTitles.
     * Every fragment here is created once per build and reused each time its entry is tapped.
     */
    private void buildListData() {
        //add setting data
        ArrayList<SearchTab> accountTabs = new ArrayList<>();
        UserProfileDialogFragment userProfileDialog = UserProfileDialogFragment.newInstance().setListener(new UserProfileDialogFragment.ProfileChangeListener() {
            @Override
            public void onChanged() {
                // close profile fragment and back to quick setting
                if (currentFragment != null && currentFragment.isVisible()) {
                    closeCurrentFragment();
                }
            }
        });
        userProfileDialog.setEmbedded(true);
        userProfileDialog.setContext(getActivity());
        accountTabs.add(new SearchTab(resources.getString(R.string.Profile), userProfileDialog));

        // Chooses the package entry. A profile callback with no package detail, or with a detail
        // whose status is 0 or more, gives MainTabFragment. A detail with a negative status gives
        // a web view of that detail's URL. No profile callback at all gives MyPackagesFragment in
        // mode 0.
        if (isSpecialPackage()) {
            Fragment fragment = MainTabFragment.newInstance();
            accountTabs.add(new SearchTab(resources.getString(R.string.my_package), fragment));
        } else if (hasFreePackage()) {
            MyPackagesFragment fragment = MyPackagesFragment.newInstance();
            fragment.setListener(closeListener);
            fragment.setMode(1);
            accountTabs.add(new SearchTab(resources.getString(R.string.my_package), fragment));
        } else if (hasSubscription()) {
            WebViewDialogFragment webViewDialog = WebViewDialogFragment.newInstance(UserManager.getInstance().getSession().getUser().getProfileCallback().getPackageDetail().getUrl());
            accountTabs.add(new SearchTab(resources.getString(R.string.my_package), webViewDialog));
        } else {
            MyPackagesFragment fragment = MyPackagesFragment.newInstance();
            fragment.setListener(closeListener);
            fragment.setMode(0);
            accountTabs.add(new SearchTab(resources.getString(R.string.my_package), fragment));
        }


        accountTabs.add(new SearchTab(resources.getString(R.string.Restore_Purchase), RestorePurchaseFragment.newInstance()));
        accountTabs.add(new SearchTab(resources.getString(R.string.My_Subscriptions_Magazines), SubscriptionFragment.newInstance()));
        accountTabs.add(new SearchTab(resources.getString(R.string.My_Device), DeviceManagerDialogFragment.newInstance(false)));

        ArrayList<SearchTab> preferenceTabs = new ArrayList<>();
        StorageUsageFragment fragment = StorageUsageFragment.createContainer();
        // The storage entry receives the tab state passed to newInstance.
        fragment.setTabState(packageData);

        preferenceTabs.add(new SearchTab(resources.getString(R.string.Storage_Usage), fragment));

        HelpPanel helpPanel = HelpPanel.newInstance();
        helpPanel.init(getActivity(), HomeActivity.isTablet(), false);

        preferenceTabs.add(new SearchTab(resources.getString(R.string.Reading_Preferences), helpPanel));

        CloseDelayDialog closeDelayDialog = CloseDelayDialog.newInstance();

        closeDelayDialog.init(getActivity(), HomeActivity.isTablet(), false);
        closeDelayDialog.setListener(this);


        preferenceTabs.add(new SearchTab(resources.getString(R.string.parental_control), closeDelayDialog));
        preferenceTabs.add(new SearchTab(resources.getString(R.string.Download_queue), new DownloadQueueFragment(HomeActivity.isTablet(), false)));

        ArrayList<SearchTab> informationTabs = new ArrayList<>();
        informationTabs.add(new SearchTab(resources.getString(R.string.About), AboutFragment.newInstance()));
        informationTabs.add(new SearchTab(resources.getString(R.string.Help), HelpFragment.newInstance()));
        // Passes 0 where the follow-us entries pass a drawable id, and an action in place of a
        // fragment.
        informationTabs.add(new SearchTab(resources.getString(R.string.Rate_the_App), 0, createRateAction()));

        ArrayList<SearchTab> followUsTabs = new ArrayList<>();
        // Each action is looked up by the same string used as its title, so every follow-us title
        // gets its matching action.
        followUsTabs.add(new SearchTab(resources.getString(R.string.follow_fb), R.drawable.facebook, createFollowAction(resources.getString(R.string.follow_fb))));
        followUsTabs.add(new SearchTab(resources.getString(R.string.follow_ig), R.drawable.instagram, createFollowAction(resources.getString(R.string.follow_ig))));
        followUsTabs.add(new SearchTab(resources.getString(R.string.follow_twitter), R.drawable.twitter, createFollowAction(resources.getString(R.string.follow_twitter))));
        followUsTabs.add(new SearchTab(resources.getString(R.string.follow_ob_line), R.drawable.line, createFollowAction(resources.getString(R.string.follow_ob_line))));

        groupKeys = new ArrayList<>();

        for (String title : groupTitles) {
            groupKeys.add(title);
        }

        childrenByGroup = new HashMap<>();
        // Each list built above has at least one entry, so all four groups reach the map. The size
        // checks keep an empty group out, which the lookups then skip.
        if (accountTabs.size() > 0) childrenByGroup.put(groupKeys.get(0), accountTabs);
        if (preferenceTabs.size() > 0) childrenByGroup.put(groupKeys.get(1), preferenceTabs);
        if (informationTabs.size() > 0) childrenByGroup.put(groupKeys.get(2), informationTabs);
        if (followUsTabs.size() > 0) childrenByGroup.put(groupKeys.get(3), followUsTabs);

    }

    /**
     * True when a profile callback exists and either has no package detail, or has one with status
     * 0 or above.
     */
    private boolean isSpecialPackage() {
        return hasFreePackage() || hasPaidPackage();
    }

    private boolean hasMagazines() {
        return UserManager.getInstance().getSession().getUser().getMagazines().size() > 0;
    }

    private boolean hasSubscriptionItems() {
        List<SubscriptionItem> items = UserManager.getInstance().getSession().getUser().getSubscriptionItems();
        return items != null && items.size() > 0;
    }

    private boolean hasPaidPackage() {
        CorporateInfo corporateInfo = UserManager.getInstance().getSession().getUser().getProfileCallback();
        // A status of 0 or more counts as paid; for example, status -1 does not.
        return corporateInfo != null && corporateInfo.getPackageDetail() != null && corporateInfo.getPackageDetail().getStatus() >= 0;
    }

    private boolean hasFreePackage() {
        CorporateInfo corporateInfo = UserManager.getInstance().getSession().getUser().getProfileCallback();
        return corporateInfo != null && corporateInfo.getPackageDetail() == null;
    }

    private boolean hasSubscription() {
        CorporateInfo corporateInfo = UserManager.getInstance().getSession().getUser().getProfileCallback();
        return corporateInfo != null && corporateInfo.getPackageDetail() != null;
    }


    /**
     * Compares the title with the four follow-us strings and returns null for any other title.
     * Facebook, Instagram and LINE open in the in-app web page activity with a title extra.
     * Twitter goes to an external ACTION_VIEW intent.
     */
    private Runnable createFollowAction(final String title) {
        Runnable action = null;
        if (title.equals(resources.getString(R.string.follow_fb))) {
            action = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), WebViewPageActivity.class);
                    intent.putExtra("url", FACEBOOK_URL);
                    intent.putExtra("title", getResources().getString(R.string.link_facebook));
                    startActivity(intent);
                }
            };
        } else if (title.equals(resources.getString(R.string.follow_twitter))) {
            action = new Runnable() {
                @Override
                public void run() {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL));
                    startActivity(browserIntent);
                }
            };
        } else if (title.equals(resources.getString(R.string.follow_ig))) {
            action = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), WebViewPageActivity.class);
                    intent.putExtra("url", INSTAGRAM_URL);
                    intent.putExtra("title", getResources().getString(R.string.link_instagram));
                    startActivity(intent);
                }
            };
        } else if (title.equals(resources.getString(R.string.follow_ob_line))) {
            action = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), WebViewPageActivity.class);
                    intent.putExtra("url", LINE_URL);
                    intent.putExtra("title", getResources().getString(R.string.link_line));
                    startActivity(intent);
                }
            };
        }
        return action;
    }

    /**
     * Decides whether a login prompt replaces the immediate commit. The restore, subscription,
     * device and package fragments defer to ensureLoggedIn. Any other fragment returns false, so
     * the caller commits at once. It returns true only when a prompt was shown.
     */
    private boolean showLoginIfNeeded(final int fragmentId) {

        if (currentFragment == null) return false;

        if (currentFragment instanceof RestorePurchaseFragment
                || currentFragment instanceof SubscriptionFragment
                || currentFragment instanceof DeviceManagerDialogFragment) {
            return ensureLoggedIn(fragmentId);
        } else if (currentFragment instanceof MainTabFragment
                || currentFragment instanceof MyPackagesFragment
                || currentFragment instanceof WebViewDialogFragment) {
            return ensureLoggedIn(fragmentId);
        }

        return false;

    }

    /**
     * Restore purchase shows Help only for a registered session; otherwise it leaves the button as
     * it was. The package fragments show buy-now, and anything else hides the button.
     */
    private void updateHelpButton() {
        if (currentFragment instanceof RestorePurchaseFragment) {
            if (UserManager.getInstance().getSession().isRegistered()) {
                helpTextView.setText(getString(R.string.Help));
                helpTextView.setVisibility(View.VISIBLE);
            }
        } else if (currentFragment instanceof MainTabFragment
                || currentFragment instanceof MyPackagesFragment
                || currentFragment instanceof WebViewDialogFragment) {
            helpTextView.setText(getString(R.string.buy_now));
            helpTextView.setVisibility(View.VISIBLE);
        } else {
            helpTextView.setVisibility(View.GONE);
        }
    }

    /**
     * For an unregistered session, shows login with a callback that commits the pending fragment
     * when login loads or when the prompt is dismissed, so the fragment opens either way.
     * Returning true tells the caller to skip its own commit.
     */
    private boolean ensureLoggedIn(final int fragmentId) {

        if (!UserManager.getInstance().getSession().isRegistered()) {
            DrawerManager.getInstance().getDrawerListener().showLoginWithCallback(new ActionCallback() {
                @Override
                public void onLoad() {
                    updateHelpButton();
                    commitFragment(fragmentId);
                }

                @Override
                public void onRefresh() {
                }

                @Override
                public void onClear() {
                }

                @Override
                public void onDismiss() {
                    commitFragment(fragmentId);
                }
            });

            return true;
        }
        return false;
    }

    private void showCurrentFragment(boolean mode) {
        // true targets the dialog's own container below the toolbar. false targets
        // root_frame_layout, used for Profile and Storage usage.
        final int fragmentId = (mode) ? container.getId() : R.id.root_frame_layout;

        if (!showLoginIfNeeded(fragmentId)) {
            commitFragment(fragmentId);
        }
    }

    /**
     * Reads currentFragment when it runs, so a deferred login callback commits whatever fragment
     * is current by then. The replace goes onto the back stack under backStackName.
     */
    private void commitFragment(int fragmentId) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The enter animation slides in from the right and the pop-exit slides out to the right;
        // the other two transitions have none.
        ft.setCustomAnimations(R.anim.me_activity_slide_in_from_right, 0, 0, R.anim.me_activity_slide_out_to_right);
        ft.replace(fragmentId, currentFragment);
        ft.addToBackStack(backStackName);
        ft.commit();

    }

    @Override
    public void onResume() {
        super.onResume();
        // setup listener
        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // On key down, back closes an open child fragment and is consumed. With no open
                // child, the dialog is dismissed and false is returned. Back key-up is always
                // consumed, and every other key passes through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (currentFragment != null && currentFragment.isVisible()) {
                            closeCurrentFragment();
                        } else {
                            dismissDialog();
                            return false;
                        }
                    }
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Pops every transaction pushed under backStackName, inclusive of that entry. It then resets
     * the toolbar to the Settings title, hides the text button and refreshes the list. Nothing
     * happens when no fragment is open.
     */
    public void closeCurrentFragment() {
        if (currentFragment != null) {
            getChildFragmentManager().popBackStack(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            currentFragment = null;
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(getString(R.string.Settings));
            helpTextView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    private void applyDialogSize() {
        if (HomeActivity.isTablet() && getDialog() != null) {
            // Example: a smallest width of 600 dp gives 588 dp, and a height of 1000 dp gives 900
            // dp, each converted to pixels. The int casts truncate, so 601 × 0.98 = 588.98 becomes
            // 588.
            int smallestWidth = (int) (AppUtils.getSmallestScreenWidthDp(getActivity()) * 0.98f);
            smallestWidth = AppUtils.dpToPixels(smallestWidth, getActivity());

            int height = (int) (AppUtils.getScreenHeightDp(getActivity()) * 0.90f);
            height = AppUtils.dpToPixels(height, getActivity());

            // Resize
            getDialog().getWindow().setLayout(smallestWidth, height);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resizes before the superclass handles the change; the check inside skips phones and
        // non-dialog use.
        applyDialogSize();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void refreshContent() {
    }

    @Override
    protected String getScreenName() {
        return "settings";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sizes the window here too; onStart and configuration changes apply the size again later.
        applyDialogSize();
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    private Runnable createRateAction() {
        return new Runnable() {
            @Override
            public void run() {
                // Opens the store listing for this app's own package name.
                AppUtils2.openPlayStore(getActivity(), getActivity().getPackageName());
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Disables the button for 2000 ms so repeated taps are ignored. The timer fires on its own
        // thread, so re-enabling is posted to the UI thread and skipped once the fragment has no
        // activity.
        if (v == helpTextView) {
            helpTextView.setEnabled(false);
            final Timer buttonTimer = new Timer();
            buttonTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    buttonTimer.cancel();
                    FragmentActivity activity = getActivity();
                    // the dialog may already be closed when the timer fires
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            helpTextView.setEnabled(true);
                        }
                    });
                }
            }, 2000);

            // The label set by updateHelpButton picks the branch. Help starts HelpShiftActivity,
            // through sendHelpshiftLog when the cached directory JSON is not empty. Any other
            // label, such as buy-now, asks the drawer manager to run its close callback.
            if (helpTextView.getText().equals(getString(R.string.Help))) {
                String logText = AppPrefs.getDirectoryCacheJson(getActivity(), AppConfig.getInstance().getAppId());

                if (TextUtils.isEmpty(logText)) {
                    Intent intent = new Intent(getContext(), HelpShiftActivity.class);
                    getContext().startActivity(intent);
                } else {
                    HashMap metaData = new HashMap();
                    metaData.put("Log", logText);

                    sendHelpshiftLog(metaData);
                }
            } else {
                Crashlytics.log("ToStore From MyPackage");
                DrawerManager.getInstance().invokeCloseCallback();
            }
        }
    }

    private void sendHelpshiftLog(HashMap metaData) {
        HashMap config = new HashMap();
        config.put("enableContactUs", true);
        config.put("HSCustomMetadataKey", metaData);

        Intent intent = new Intent(getContext(), HelpShiftActivity.class);
        getContext().startActivity(intent);
    }
}

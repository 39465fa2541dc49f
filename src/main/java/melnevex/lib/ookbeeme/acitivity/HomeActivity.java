/*
 * Hosts the home screen. onCreate hooks the drawers into the shared DrawerManager, registers
 * itself with SessionHolder, LibraryCache and MainMenu, shows Discover, starts the catalog load
 * and follows any link in the intent. onDestroy undoes those hooks only while it is still the
 * stored instance. Navigation from the drawer, links, dialogs and store items ends in showContent
 * (a fragment in the content frame), a dialog fragment, or openDetail's detail activity. Sign-in
 * and sign-out both end in refresh(), which rebuilds the menu and forces a catalog reload.
 */
package melnevex.lib.ookbeeme.acitivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.analytic.ObMeFragmentActivity;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ActionCallback;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.AppPreferences;
import melnevex.lib.ookbeeme.DrawerActionCallback;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.MenuActionHandler;
import melnevex.lib.ookbeeme.SchemeUrlHandler;
import melnevex.lib.ookbeeme.acitivity.session.SessionHolder;
import melnevex.lib.ookbeeme.activity.dialog.SubscriberCodeActivityDialog;
import melnevex.lib.ookbeeme.activity.dialog.UserGuideActivityDialog;
import melnevex.lib.ookbeeme.adapter.CountryAdapter;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.cache.CatalogLoader;
import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.database.MeOrmDatabaseManager;
import melnevex.lib.ookbeeme.detail.AboutFragment;
import melnevex.lib.ookbeeme.detail.DiscoverTabFragment;
import melnevex.lib.ookbeeme.detail.ExploreFragment;
import melnevex.lib.ookbeeme.detail.HelpFragment;
import melnevex.lib.ookbeeme.detail.MyShelfFragment;
import melnevex.lib.ookbeeme.detail.PackageTabFragment;
import melnevex.lib.ookbeeme.detail.StorageUsageFragment;
import melnevex.lib.ookbeeme.detail.TabStateHolder;
import melnevex.lib.ookbeeme.dialog.QuickSettingFragment;
import melnevex.lib.ookbeeme.dialog.SearchDialogFragment;
import melnevex.lib.ookbeeme.dialog.SignInDialog;
import melnevex.lib.ookbeeme.dialog2.LoadingDialog;
import melnevex.lib.ookbeeme.helpshift.FaqWebViewActivity;
import melnevex.lib.ookbeeme.menu.HomeMenuFragment;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.UserSession;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ookbeeme.service.permission.PermissionStatus;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailResponse;
import melnevex.lib.ookbeeme.service.userapi.subscription.SubscriptionItem;
import melnevex.lib.ookbeeme.utils.DefaultMeListener;
import melnevex.lib.ookbeeme.utils.LibraryUtils;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.ookbeeme.utils.MagazineOpener;
import melnevex.lib.ookbeeme.utils.ProfileSettings;
import melnevex.lib.ookbeeme.utils.SettingsActivity;
import melnevex.lib.runtime.permission.RuntimePermissionHelper;
import melnevex.lib.ui.chooser.ParentalControlDialog;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.item.ContentItem;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.StorageManager;

import org.springframework.http.HttpMethod;

/**
 * The main screen: the drawer menu on the left, the store (Discover, with its footer to Library and
 * Explore) in the content frame. It is the drawer's MenuActionHandler, the store items' listener
 * (SessionHolder) and the host the dialogs and links navigate through.
 */
public class HomeActivity extends ObMeFragmentActivity implements MenuActionHandler, MagazineItemListener {

    /** Delivers the signed-in user's profile to the drawer header. */
    public interface ProfileCallback {
        /**
         * Called only when the profile request succeeds.
         */
        void onProfileLoaded(ProfileDetailResponse response);
    }

    /** "&lt;app secret&gt;://", the prefix of the app's own links. */
    public static String schemeUrlPrefix = "";
    /**
     * Set to the same value as schemeUrlPrefix in onCreate; both stay empty until a home screen is
     * created.
     */
    public static String SCHEME_PREFIX = "";

    /**
     * Set true by openSearch when the search dialog is shown.
     */
    public static boolean searchDialogShown;
    public static boolean isSearchMode;

    private static final String TAG_DISCOVER = "discover";
    private static final String TAG_EXPLORE = "explore";
    private static final String TAG_DIALOG = "home_dialog";
    /**
     * The sign-in dialog's tag; onActivityResult finds the open dialog by it to dismiss it.
     */
    private static final String TAG_SIGN_IN = "SIGN_IN_DIALOG_FRAGMENT_TAG";

    /**
     * Read from resources in onCreate. Until then it is false, so every static tablet query
     * answers false before the first home screen starts.
     */
    private static boolean tablet;
    /**
     * Set in onCreate and cleared in onDestroy only by the same activity, so a newer home screen
     * created before an older one is destroyed stays registered.
     */
    private static HomeActivity instance;

    /** The search dialog's last query and category, handed back as it closes; the next search starts from them. */
    private final String[] lastSearch = {"", ""};
    /**
     * Which slot of lastSearch the next rememberSearch call fills, alternating 0 and 1.
     */
    private int lastSearchIndex;

    /**
     * Started in onCreate and released in onDestroy. The catalog, link, library and profile
     * requests all go through it.
     */
    private final ApiServiceManager apiManager = new ApiServiceManager();
    private DrawerLayout drawerLayout;
    private ListView menuListView;
    private View rightDrawer;
    /**
     * The Discover fragment last shown. showDiscover compares it with the content frame's fragment
     * to decide whether to make a new one.
     */
    private DiscoverTabFragment discoverFragment;

    /** What links (SchemeUrlHandler) and the Discover tabs ask the home screen to open. */
    private final ProfileSettings navigation = new DefaultMeListener() {
        @Override
        public void openContent(String code, int contentType) {
            // A bare code opens the detail with no item, so openDetail builds one with only the
            // code set.
            openDetail(contentType, code, null);
        }

        @Override
        public void openMagazineIssue(String magazineCode, String issueCode, int contentType) {
            // An item carrying both codes, so the detail opens that issue rather than the latest.
            MagazineInfo issue = new MagazineInfo();
            issue.setCode(magazineCode);
            issue.setIssueCode(issueCode);
            openDetail(contentType, magazineCode, issue);
        }

        @Override
        public void openContentList(ContentType contentType, String query) {
            // The query is not passed on; only the content type selects a Discover tab.
            showDiscover(contentType);
        }

        @Override
        public void openExplore(ContentType contentType) {
            openDrawerPage(contentType);
        }

        @Override
        public void openShop(ContentType contentType) {
            showDiscover(contentType);
        }

        @Override
        public void openShelf() {
            showLibrary();
        }

        @Override
        public void openRecent(String url) {
            // The url is not used; the library is shown.
            showLibrary();
        }

        @Override
        public void openMyPack() {
            openStore();
        }

        @Override
        public void openBuyPack(String productId, String voucher) {
            openStore();
        }

        @Override
        public void openTop() {
            showDiscover(null);
        }

        @Override
        public void openSpecial(String interest) {
            showDiscover(null);
        }

        @Override
        public void requestLogin(ActionCallback callback) {
            // Qualified with HomeActivity.this because an unqualified call would resolve to this
            // anonymous class's own requestLogin and call itself.
            HomeActivity.this.requestLogin(callback);
        }
    };

    /** True on tablet-sized screens (R.bool.melnevex_ui_is_tablet), read when the home screen starts. */
    public static boolean isTablet() {
        return tablet;
    }

    /**
     * Same flag as isTablet, as are the static queries below it.
     */
    public static boolean isTabletLayout() {
        return tablet;
    }

    public static boolean isTabletMode() {
        return tablet;
    }

    public static boolean isLargeLayout() {
        return tablet;
    }

    public static boolean notifyLanguageChanged() {
        return tablet;
    }

    /** The running home screen, or null before it starts. */
    public static FragmentActivity checkLocaleChange() {
        return instance;
    }

    public static Context getAppContext() {
        // Falls back to the app config's context when no home screen is running, so callers get a
        // context before onCreate and after onDestroy.
        return instance != null ? instance.getApplicationContext() : AppConfig.getInstance().getAppContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored first, so the static getters and the helpers initialized below can already reach
        // this screen.
        instance = this;
        tablet = getResources().getBoolean(R.bool.melnevex_ui_is_tablet);
        // Links starting with this prefix are the app's own; the prefix comes from the app config.
        schemeUrlPrefix = AppConfig.getInstance().getAppSecret() + "://";
        SCHEME_PREFIX = schemeUrlPrefix;
        // the storage and detail screens use them before the library tab opens (the cache's new issues download through this screen)
        LibraryUtils.init(this, null);
        // The library cache holds this screen until onDestroy clears it.
        LibraryCache.getInstance().setActivity(this);

        setContentView(R.layout.me_home);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuListView = (ListView) findViewById(R.id.left_drawer);
        rightDrawer = findViewById(R.id.right_drawer);

        DrawerManager drawerManager = DrawerManager.getInstance();
        drawerManager.setDrawerLayout(drawerLayout);
        // Passing this makes the menu's item clicks land in the MenuActionHandler methods below.
        drawerManager.setLeftDrawer(menuListView, this);
        drawerManager.setRightDrawer(rightDrawer);
        // "Upgrade" in the trial prompts closes the prompt and opens the store.
        drawerManager.setCloseCallback(new DrawerActionCallback() {
            @Override
            public void onAction() {
                openStore();
            }
        });

        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the menu drawer on the start side, which mirrors in right-to-left layouts.
                DrawerManager.getInstance().openDrawer(Gravity.START);
            }
        });

        // Must start before showDiscover, loadCatalogs and openLink below, which send requests
        // through it.
        apiManager.start(this);
        // Makes this screen the listener for store items (the MagazineItemListener methods at the
        // end).
        SessionHolder.getInstance().setUser(this);
        // the drawer's notification and message dialogs follow their items' links through it
        MainMenu.profileSettings = navigation;
        // The last argument tells the menu whether the session is an unregistered guest; refresh()
        // rebuilds the menu the same way after sign-in or sign-out.
        MainMenu.setupMenu(this, this, this, menuListView, drawerLayout,
                !UserManager.getInstance().getSession().isRegistered());
        // Discover is shown before the catalogs load; the loader's callback then builds its tabs
        // if the fragment is still attached.
        showDiscover(null);
        loadCatalogs(false);
        // Handles a link in the launching intent once the screen is set up, as onNewIntent does
        // for later links.
        openLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return the newest link.
        setIntent(intent);
        openLink(intent);
    }

    @Override
    protected void onDestroy() {
        // Released unconditionally, since each activity owns its own manager.
        apiManager.release();
        // Only the activity still stored as instance clears the shared registrations. An older one
        // destroyed after a newer one started must not unhook the newer one.
        if (instance == this) {
            instance = null;
            LibraryCache.getInstance().setActivity(null);
            SessionHolder.getInstance().setUser(null);
            DrawerManager drawerManager = DrawerManager.getInstance();
            drawerManager.setCloseCallback(null);
            drawerManager.setRightDrawer(null);
            drawerManager.setLeftDrawer(null, null);
            drawerManager.setDrawerLayout(null);
            drawerManager.setCurrentDrawer(null);
            MainMenu.profileSettings = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise leaves the screen.
        if (DrawerManager.getInstance().isCurrentDrawerVisible()) {
            DrawerManager.getInstance().closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void restoreCore() {
    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "home";
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    /** A link the app was opened with ("&lt;app secret&gt;://m/CODE", a web page, another app). */
    private void openLink(Intent intent) {
        Uri link = intent.getData();
        if (link != null) {
            // The handler is not kept; it gets the navigation callbacks above to open what the
            // link names.
            new SchemeUrlHandler(apiManager, this, link.toString(), navigation);
        }
    }

    /** Loads the store's catalogs; the Discover tabs build once the current catalog is known, and a forced load (another country, a new session) reloads their lists from it. */
    private void loadCatalogs(boolean force) {
        // The callback does nothing when the Discover fragment is gone or detached, for example
        // when the library or Explore replaced it before the load ended.
        new CatalogLoader(this, apiManager, new CatalogLoader.LoadCallback() {
            @Override
            public void onResult(boolean force) {
                if (discoverFragment != null && discoverFragment.isAdded()) {
                    if (force) {
                        // Only a forced load pushes the current catalog into the fragment; both
                        // kinds rebuild the tabs.
                        discoverFragment.updateCatalog(CatalogHolder.getInstance().getCurrentCatalog());
                    }
                    discoverFragment.updateTabs(false);
                }
            }
        }).loadCatalogs(force);
    }

    private void showContent(Fragment fragment, String tag) {
        // commitAllowingStateLoss lets a switch requested by a late callback go through even after
        // the state is saved, though such a switch is not restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .commitAllowingStateLoss();
    }

    /** The item's detail screen (magazine, book, audiobook or children's book by the content type). */
    private void openDetail(int contentType, String code, MagazineInfo item) {
        // Every item action that needs a detail ends here; a missing item becomes one holding only
        // the code.
        Intent intent = new Intent(this, DetailFragmentActivity.class);
        if (item == null) {
            item = new MagazineInfo();
            item.setCode(code);
        }
        intent.putExtra(DetailFragmentActivity.EXTRA_TYPE, contentType);
        // the detail is requested by the title's code; the issue shown is the item's (none: the latest)
        intent.putExtra(DetailFragmentActivity.EXTRA_MAGAZINE_NAME, code);
        intent.putExtra(DetailFragmentActivity.EXTRA_ISSUE_CODE, item.getIssueCode());
        intent.putExtra(DetailFragmentActivity.EXTRA_MAGAZINE_INFO, item);
        startActivity(intent);
    }

    /** The search dialog, closing, hands back its query and then its category. */
    public void rememberSearch(String value) {
        // Calls alternate between slots. A first call stores the query in slot 0 and moves the
        // index to 1; the second stores the category in slot 1 and moves it back to 0. Null
        // becomes an empty string, so openSearch never passes null.
        lastSearch[lastSearchIndex] = value != null ? value : "";
        lastSearchIndex = 1 - lastSearchIndex;
    }

    // ---- MenuActionHandler: sign-in and session

    @Override
    public void showLoginDialog() {
        // Every sign-in entry point below ends in requestLogin, with or without a caller's
        // callback.
        showSignIn();
    }

    @Override
    public void showSignIn() {
        requestLogin(null);
    }

    @Override
    public void showLogin() {
        showSignIn();
    }

    @Override
    public void showLoginWithCallback(ActionCallback callback) {
        requestLogin(callback);
    }

    /** The sign-in dialog; once it signs in, the drawer follows the new session, then the caller's callback runs. */
    @Override
    public void requestLogin(final ActionCallback callback) {
        // A new dialog each call, shown under TAG_SIGN_IN so onActivityResult can find it.
        SignInDialog dialog = SignInDialog.newInstance();
        dialog.setListener(new ActionCallback() {
            @Override
            public void onLoad() {
                // handleLoginResult runs before the caller's callback, so the menu rebuild and
                // catalog reload have started when the caller reacts.
                handleLoginResult();
                if (callback != null) callback.onLoad();
            }

            @Override
            public void onRefresh() {
                if (callback != null) callback.onRefresh();
            }

            @Override
            public void onClear() {
                if (callback != null) callback.onClear();
            }

            @Override
            public void onDismiss() {
                // A dismissal also refreshes, whether or not the user signed in.
                handleLoginResult();
                if (callback != null) callback.onDismiss();
            }
        });
        dialog.setLoginListener(getSessionTracker());
        dialog.show(getSupportFragmentManager(), TAG_SIGN_IN);
    }

    @Override
    public void signIn() {
        showSignIn();
    }

    @Override
    public void signOut() {
        // Back to the guest the app starts with; the saved sign-in and the account's shelf are forgotten
        // (the shelf on screen too), so the next account's shelf holds only its own titles.
        AppPrefs.clearObToken(this);
        // The current user becomes an unregistered guest session with an empty auth session.
        UserManager.getInstance().setCurrentUser(new UserSession("Guest", false), new AuthSession(), false, false);
        LibraryCache.getInstance().clear();
        Fragment shelf = getSupportFragmentManager().findFragmentByTag("library");
        // Only refreshes when the library fragment is on screen under its tag; otherwise the next
        // showLibrary builds a new one.
        if (shelf instanceof MyShelfFragment) ((MyShelfFragment) shelf).refreshShelf();
        // Ends like sign-in: refresh rebuilds the menu for a guest and reloads the catalogs.
        handleLogoutResult();
    }

    @Override
    public void openLogin() {
        showSignIn();
    }

    @Override
    public void openProfile() {
        showLibrary();
    }

    @Override
    public void onSignInRequired() {
        showSignIn();
    }

    @Override
    public void onUnauthorized() {
        showSignIn();
    }

    @Override
    public void handleLoginResult() {
        refresh();
    }

    /** Register, started by the sign-in dialog (101), signs the new account in: the dialog closes and the screen follows. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result that is not OK, leaves the sign-in dialog open.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            Fragment signIn = getSupportFragmentManager().findFragmentByTag(TAG_SIGN_IN);
            // The instanceof check also covers the dialog having gone already, when the lookup
            // returns null.
            if (signIn instanceof SignInDialog) {
                ((SignInDialog) signIn).dismiss();
            }
            handleLoginResult();
        }
    }

    @Override
    public void handleLogoutResult() {
        refresh();
    }

    @Override
    public void requestProfile(final ProfileCallback callback) {
        // The profile is requested with the current session user's token; only a success reaches
        // the callback.
        apiManager.enqueueProfileRequest(UserManager.getInstance().getApi().getHistoryApi()
                        .requestProfile(UserManager.getInstance().getSession().getUser().getToken()),
                new ResponseCallback<ProfileDetailResponse>() {
                    @Override
                    public void onSuccess(ProfileDetailResponse response) {
                        callback.onProfileLoaded(response);
                    }

                    @Override
                    public void onFailure(ServiceError error) {
                    }
                });
    }

    // ---- MenuActionHandler: screens

    @Override
    public void showLibrary() {
        // under "library": LibraryUtils and the storage screen look the shelf up by that tag
        showContent(new MyShelfFragment(), "library");
    }

    @Override
    public void openLibrary() {
        showLibrary();
    }

    @Override
    public void showDiscover(ContentType contentType) {
        // shown anew (its tabs built from the catalog loaded by then) whenever another screen was in its place
        if (discoverFragment == null || getSupportFragmentManager().findFragmentById(R.id.content_frame) != discoverFragment) {
            discoverFragment = DiscoverTabFragment.newInstance();
            discoverFragment.setTabCallback(navigation);
            showContent(discoverFragment, TAG_DISCOVER);
        }
        if (contentType != null) {
            // A null content type selects no tab, leaving the fragment's current or default one.
            discoverFragment.selectTab(contentType);
        }
    }

    @Override
    public void openDiscover(ContentType contentType) {
        showDiscover(contentType);
    }

    @Override
    public void openStore() {
        // The store, information, settings and support dialogs are all shown under the same
        // TAG_DIALOG tag.
        PackageTabFragment.newInstance().show(getSupportFragmentManager(), TAG_DIALOG);
    }

    @Override
    public void openFreeTrial(int source) {
        startActivity(new Intent(this, FreeTrialActivity.class).putExtra(FreeTrialActivity.INDEX_PAGE_KEY, source));
    }

    @Override
    public void openPromotionCode(String code) {
        startActivity(new Intent(this, SubscriberCodeActivityDialog.class)
                .putExtra(SubscriberCodeActivityDialog.PROMOTION_CODE_KEY, code));
    }

    @Override
    public void openInformation() {
        AboutFragment.newInstance().show(getSupportFragmentManager(), TAG_DIALOG);
    }

    @Override
    public void openSettings() {
        QuickSettingFragment.newInstance(new TabStateHolder()).show(getSupportFragmentManager(), TAG_DIALOG);
    }

    @Override
    public void openDebug() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void openUserGuide() {
        startActivity(new Intent(this, UserGuideActivityDialog.class));
    }

    @Override
    public void openFaq() {
        startActivity(new Intent(this, FaqWebViewActivity.class));
    }

    @Override
    public void openSupport() {
        HelpFragment.newInstance().show(getSupportFragmentManager(), TAG_DIALOG);
    }

    /** The store's country: one catalog per country; the choice is kept and the store reloads. */
    @Override
    public void selectCountry() {
        // The adapter gets its own list of the held catalogs, so adding or removing catalogs in
        // the holder does not change the list shown.
        final CountryAdapter adapter = new CountryAdapter(this, new ArrayList<>(CatalogHolder.getInstance().getCatalogs()));
        new AlertDialog.Builder(this)
                .setTitle(R.string.Select_Country)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CatalogInfo catalog = adapter.getCountry(which);
                        // The country code is stored under key_country_code and the catalog is
                        // marked pending. The forced load then makes the Discover fragment take
                        // the current catalog.
                        AppPreferences.getSettingsPreferences(HomeActivity.this).edit()
                                .putString("key_country_code", catalog.getCountryCode()).apply();
                        CatalogHolder.getInstance().setPendingCatalog(catalog);
                        loadCatalogs(true);
                    }
                })
                .show();
    }

    @Override
    public void openSearch() {
        HomeMenuFragment search = HomeMenuFragment.newInstance();
        // The dialog starts from the last query and category that rememberSearch stored.
        search.init(this, lastSearch[0], lastSearch[1], 0);
        searchDialogShown = true;
        search.show(getSupportFragmentManager(), SearchDialogFragment.SEARCH_DIALOG_TAG);
    }

    @Override
    public void showParentalControl(String title, Activity activity) {
        LoadingDialog dialog = LoadingDialog.newInstance();
        // The dialog is built for the given activity and shown with that activity's fragment
        // manager, so activity must be a FragmentActivity; title is not used.
        dialog.init(activity, tablet, true);
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), ParentalControlDialog.DIALOG_FRAGMENT_TAG);
    }

    @Override
    public void showStorageUsage(String title, Activity activity) {
        // As with showParentalControl, activity must be a FragmentActivity and title is not used.
        StorageUsageFragment.createContainer().show(((FragmentActivity) activity).getSupportFragmentManager(), TAG_DIALOG);
    }

    /** After sign-in or sign-out: the menu's profile header and the store follow the new session. */
    @Override
    public void refresh() {
        // Rebuilt with the session's registered state at the time of the call, so the header
        // follows guest or account.
        MainMenu.setupMenu(this, this, this, menuListView, drawerLayout,
                !UserManager.getInstance().getSession().isRegistered());
        // A forced load makes the Discover fragment take the current catalog again.
        loadCatalogs(true);
    }

    // ---- MenuActionHandler: drawers

    @Override
    public void openDrawer(int gravity) {
        // LEFT is mapped to START so the menu drawer opens on the start side; other gravities pass
        // through unchanged.
        DrawerManager.getInstance().openDrawer(gravity == Gravity.LEFT ? Gravity.START : gravity);
    }

    @Override
    public void openDrawerPage(ContentType contentType) {
        // A new Explore fragment each call. Without a content type, none is set on it.
        ExploreFragment explore = ExploreFragment.newInstance();
        if (contentType != null) {
            explore.setContentType(contentType);
        }
        showContent(explore, TAG_EXPLORE);
    }

    @Override
    public void invokeCloseCallback() {
        // Runs the close callback registered in onCreate, which opens the store.
        DrawerManager.getInstance().invokeCloseCallback();
    }

    @Override
    public View getCurrentDrawer() {
        return DrawerManager.getInstance().getCurrentDrawer();
    }

    // ---- MagazineItemListener: what the store's items ask for

    @Override
    public void openContent(int contentType, String code, MagazineInfo item) {
        // Store item actions that need a screen all open the item's detail.
        openDetail(contentType, code, item);
    }

    @Override
    public void openMagazine(int contentType, String code, MagazineInfo item) {
        openDetail(contentType, code, item);
    }

    @Override
    public void addMagazine(int contentType, String code, MagazineInfo item) {
        openDetail(contentType, code, item);
    }

    @Override
    public void showMagazineDetail(int contentType, String code, MagazineInfo item) {
        openDetail(contentType, code, item);
    }

    // The read, subscription and preview actions are carried out on the item's detail screen, which
    // these open; the library and sample actions run here as the detail runs them.

    @Override
    public void readNow(MagazineInfo item, int contentType) {
        openDetail(contentType, item.getCode(), item);
    }

    @Override
    public void addToLibrary(MagazineInfo item, int contentType) {
        setInLibrary(item, contentType, true);
    }

    @Override
    public void toggleLibrary(MagazineInfo item, int contentType) {
        // Toggles by the library cache's current state for the item's key, so an item missing from
        // the cache is added.
        setInLibrary(item, contentType, !isInLibrary(item, contentType));
    }

    /** The detail's Try sample: the item's sample opens in the reader. */
    @Override
    public void toggleSample(MagazineInfo item, int contentType) {
        // Opens the sample only with storage permission. Without it, the permission is requested
        // and this call ends, so the user taps again after granting.
        RuntimePermissionHelper storage = new RuntimePermissionHelper(this, getString(R.string.runtime_permission_storage),
                RuntimePermissionHelper.STORAGE_PERMISSIONS);
        if (!storage.hasPermissions()) {
            storage.request();
            return;
        }
        new MagazineOpener().openSample(this, item.getCode(), item, contentType);
    }

    /**
     * The detail's library toggle: the add or remove request, then the shelf's cache fetched anew (a
     * removed item also leaves the cache, the database and the device). As on the detail, an add by a
     * guest, or of a title the account's package does not open, gets the package prompt instead.
     */
    private void setInLibrary(MagazineInfo item, final int type, final boolean add) {
        // Only adds are checked; a removal goes ahead for any session.
        if (add && !canAdd(item)) {
            return;
        }
        final String code = item.getCode();
        // The key is computed before the request, so the success callback looks up the same entry
        // the toggle checked.
        final String key = libraryKey(item, type);
        apiManager.manageLibraryItem(add ? HttpMethod.PUT : HttpMethod.DELETE, code, type, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // On removal, the cached entry is looked up by key and type and, when found,
                // leaves the cache, the database and device storage. If not found, only the
                // refetch below runs.
                LibraryIssueInfo removed = add ? null : LibraryCache.getInstance().findIssue(key, type);
                if (removed != null) {
                    LibraryCache.getInstance().removeIssue(removed);
                    MeOrmDatabaseManager.getInstance(HomeActivity.this).deleteMagazineIssue(removed);
                    StorageManager.deleteItem(new ArrayList<ContentItem>(removed.toUsageStorageItem(HomeActivity.this)), true);
                }
                // Re-enables the cache before fetching.
                LibraryCache.getInstance().setEnabled(true);
                // Magazines and newspapers, books of both kinds, and audiobooks each refetch their
                // own list; any other type refetches nothing.
                if (type == ContentType.MAGAZINE.getIntValue() || type == ContentType.NEWSPAPER.getIntValue()) {
                    LibraryCache.getInstance().fetchMagazines(apiManager);
                } else if (type == ContentType.BOOK.getIntValue() || type == ContentType.DISNEYBOOK.getIntValue()) {
                    LibraryCache.getInstance().fetchBooks(apiManager);
                } else if (type == ContentType.AUDIO.getIntValue()) {
                    LibraryCache.getInstance().fetchAudioBooks(apiManager);
                }
            }

            @Override
            public void onFailure(ServiceError error) {
                // A 401 sends the user to sign in. Other errors show their message; the "" + turns
                // a null message into the text null.
                if (error.getCode() == 401) {
                    onUnauthorized();
                } else {
                    Toast.makeText(HomeActivity.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** The detail's access rule: signed in, the library reachable, and the package's level (or Disney access) opens the title. */
    private boolean canAdd(MagazineInfo item) {
        boolean registered = UserManager.getInstance().getSession().isRegistered();
        // A registered user without library access is refused with no prompt.
        if (registered && !LibraryUtils.getInstance2().canAccessLibrary(this)) {
            return false;   // it has said why
        }
        PermissionStatus account = UserManager.getInstance().getSession().getUser().getSubscription();
        // A plain title opens when its permission level is 0 or the account's level is at least
        // the title's; an account of level 2 against a title of level 3 fails. A flagged title
        // instead needs the account's matching paid flag.
        if (registered && (item.isDisney() ? account.isPaidDisney()
                : item.getPermissionLevel() == 0 || account.getPermissionLevel() >= item.getPermissionLevel())) {
            return true;
        }
        // Guests, and accounts whose package does not open the title, get the trial prompt. Trial
        // opens the menu drawer, Upgrade runs the close callback that opens the store, Sign in
        // shows the sign-in dialog, and Later does nothing.
        MainMenu.showTrialDialog(this, getString(R.string.Package_is_not_available), getString(R.string.package_expired),
                new MainMenu.TrialDialogListener() {
                    @Override
                    public void onTrialClick() {
                        openDrawer(Gravity.LEFT);
                    }

                    @Override
                    public void onUpgradeClick() {
                        invokeCloseCallback();
                    }

                    @Override
                    public void onSignInClick() {
                        onSignInRequired();
                    }

                    @Override
                    public void onLaterClick() {
                    }
                });
        // The add is dropped here; the prompt's buttons lead on.
        return false;
    }

    @Override
    public void preview(MagazineInfo item) {
        openDetail(ContentType.MAGAZINE.getIntValue(), item.getCode(), item);
    }

    @Override
    public void subscribe(MagazineInfo item) {
        openDetail(ContentType.MAGAZINE.getIntValue(), item.getCode(), item);
    }

    @Override
    public void toggleSubscription(MagazineInfo item) {
        openDetail(ContentType.MAGAZINE.getIntValue(), item.getCode(), item);
    }

    @Override
    public void playAudio(MagazineInfo item, Runnable onStarted) {
        // the shelf plays audiobooks: chapter list, revisions, then the player
        showLibrary();
        // Executes the replace now, so the shelf fragment is found by its tag on the next line;
        // otherwise the lookup could return the previous fragment or null.
        getSupportFragmentManager().executePendingTransactions();
        ((MyShelfFragment) getSupportFragmentManager().findFragmentByTag("library")).playAudio(item, onStarted);
    }

    @Override
    public void listenNow(MagazineInfo item, Runnable onStarted) {
        playAudio(item, onStarted);
    }

    @Override
    public void playSample(MagazineInfo item, BaseAdapter adapter) {
        openDetail(ContentType.AUDIO.getIntValue(), item.getCode(), item);
    }

    @Override
    public boolean isInLibrary(MagazineInfo item, int contentType) {
        return LibraryCache.getInstance().hasIssue(libraryKey(item, contentType));
    }

    /** The library cache's key of a title: an audiobook's audio id, as the audiobook detail keys it, else its code. */
    private static String libraryKey(MagazineInfo item, int contentType) {
        // An audiobook with a nonzero audio id keys by that id, so audio id 42 gives "42"; every
        // other item keys by its code.
        return contentType == ContentType.AUDIO.getIntValue() && item.getAudioId() != 0 ? String.valueOf(item.getAudioId()) : item.getCode();
    }

    /** Whether the account's subscription items, as the session holds them, include the title. */
    @Override
    public boolean isSubscribed(MagazineInfo item) {
        List<SubscriptionItem> items = UserManager.getInstance().getSession().getUser().getSubscriptionItems();
        if (items != null) {
            for (SubscriptionItem subscription : items) {
                // Matches ignore case, so subscription id "ABC" matches item code "abc";
                // subscriptions with a null id are skipped.
                if (subscription.getId() != null && subscription.getId().equalsIgnoreCase(item.getCode())) return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onShelfAction(ApiServiceManager api_service, String shelfId) {
        showLibrary();
    }

    @Override
    public void stopSample() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void reset() {
        // A reset forces a catalog reload, as refresh does, but without rebuilding the menu.
        loadCatalogs(true);
    }

    @Override
    public void onItemClick() {
    }

    @Override
    public void onMagazineClick() {
    }
}

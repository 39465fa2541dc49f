package melnevex.lib.ookbeeme.acitivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.melnevex.buffet.R;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ActionCallback;
import melnevex.lib.ookbeeme.DrawerActionCallback;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MenuActionHandler;
import melnevex.lib.ookbeeme.utils.DefaultMeListener;
import melnevex.lib.ookbeeme.utils.ProfileSettings;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailResponse;

/**
 * The main screen: the drawer menu on the left, the store (Discover, with its footer to Library and
 * Explore) in the content frame. It is the drawer's MenuActionHandler and the host the dialogs and
 * deep links navigate through.
 */
public class HomeActivity extends AppCompatActivity implements MenuActionHandler {

    /** Delivers the signed-in user's profile to the drawer header. */
    public interface ProfileCallback {
        void onProfileLoaded(ProfileDetailResponse response);
    }

    /** "&lt;app secret&gt;://", the prefix of the app's own links. */
    public static String schemeUrlPrefix = "";
    public static String SCHEME_PREFIX = "";

    public static boolean searchDialogShown;
    public static boolean isSearchMode;

    private static boolean tablet;
    private static HomeActivity instance;

    /** The search dialog's last query and category, handed back as it closes; the next search starts from them. */
    private final String[] lastSearch = {"", ""};
    private int lastSearchIndex;

    private DrawerLayout drawerLayout;
    private ListView menuListView;
    private View rightDrawer;

    /** What links (SchemeUrlHandler) and the Discover tabs ask the home screen to open. */
    private final ProfileSettings navigation = new DefaultMeListener() {
        @Override
        public void openContentList(ContentType contentType, String query) {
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
            showLibrary();
        }

        @Override
        public void openMyPack() {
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
            HomeActivity.this.requestLogin(callback);
        }
    };

    /** True on tablet-sized screens (R.bool.melnevex_ui_is_tablet), read when the home screen starts. */
    public static boolean isTablet() {
        return tablet;
    }

    public static boolean isTabletLayout() {
        return tablet;
    }

    public static boolean isTabletMode() {
        return tablet;
    }

    public static boolean isLargeLayout() {
        return tablet;
    }

    public static boolean k() {
        return tablet;
    }

    public static boolean notifyLanguageChanged() {
        return tablet;
    }

    /** The download queue opens as a dialog on tablets. */
    public static boolean getInstance() {
        return tablet;
    }

    /** The running home screen, or null before it starts. */
    public static FragmentActivity checkLocaleChange() {
        return instance;
    }

    public static Context getAppContext() {
        return instance != null ? instance.getApplicationContext() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        tablet = getResources().getBoolean(R.bool.melnevex_ui_is_tablet);

        setContentView(R.layout.me_home);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuListView = (ListView) findViewById(R.id.left_drawer);
        rightDrawer = findViewById(R.id.right_drawer);

        DrawerManager drawerManager = DrawerManager.getInstance();
        drawerManager.setDrawerLayout(drawerLayout);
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
                DrawerManager.getInstance().openDrawer(Gravity.START);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (DrawerManager.getInstance().isCurrentDrawerVisible()) {
            DrawerManager.getInstance().closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /** The search dialog, closing, hands back its query and then its category. */
    public void isDuplicatedLanguageSetting(String value) {
        lastSearch[lastSearchIndex] = value != null ? value : "";
        lastSearchIndex = 1 - lastSearchIndex;
    }

    // ---- MenuActionHandler: sign-in and session

    @Override
    public void showLoginDialog() {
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

    @Override
    public void requestLogin(ActionCallback callback) {
    }

    @Override
    public void signIn() {
        showSignIn();
    }

    @Override
    public void signOut() {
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
    }

    @Override
    public void handleLogoutResult() {
    }

    @Override
    public void requestProfile(ProfileCallback callback) {
    }

    // ---- MenuActionHandler: screens

    @Override
    public void showLibrary() {
    }

    @Override
    public void openLibrary() {
        showLibrary();
    }

    @Override
    public void showDiscover(ContentType contentType) {
    }

    @Override
    public void openDiscover(ContentType contentType) {
        showDiscover(contentType);
    }

    @Override
    public void openStore() {
    }

    @Override
    public void openFreeTrial(int source) {
    }

    @Override
    public void openPromotionCode(String code) {
    }

    @Override
    public void openInformation() {
    }

    @Override
    public void openSettings() {
    }

    @Override
    public void openDebug() {
    }

    @Override
    public void openUserGuide() {
    }

    @Override
    public void openFaq() {
    }

    @Override
    public void openSupport() {
    }

    @Override
    public void selectCountry() {
    }

    @Override
    public void openSearch() {
    }

    @Override
    public void showParentalControl(String title, Activity activity) {
    }

    @Override
    public void showStorageUsage(String title, Activity activity) {
    }

    @Override
    public void refresh() {
    }

    // ---- MenuActionHandler: drawers

    @Override
    public void openDrawer(int gravity) {
        DrawerManager.getInstance().openDrawer(gravity == Gravity.LEFT ? Gravity.START : gravity);
    }

    @Override
    public void openDrawerPage(ContentType contentType) {
    }

    @Override
    public void invokeCloseCallback() {
        DrawerManager.getInstance().invokeCloseCallback();
    }

    @Override
    public View getCurrentDrawer() {
        return DrawerManager.getInstance().getCurrentDrawer();
    }
}

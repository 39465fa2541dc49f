package melnevex.lib.ookbeeme;

import android.app.Activity;
import android.view.View;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;

/**
 * The home screen's navigation, as the drawer menu, the footers, the dialogs and the deep links
 * call it. HomeActivity implements it and registers itself with DrawerManager.setLeftDrawer, so
 * DrawerManager.getDrawerListener() returns it.
 */
public interface MenuActionHandler {

    // sign-in and session
    void showLoginDialog();

    void showSignIn();

    void showLogin();

    void showLoginWithCallback(ActionCallback callback);

    void requestLogin(ActionCallback callback);

    void signIn();

    void signOut();

    /** The Discover footer's Library button when signed out: sign in. */
    void openLogin();

    /** The Discover footer's Library button when signed in: the library. */
    void openProfile();

    void onSignInRequired();

    void onUnauthorized();

    void handleLoginResult();

    void handleLogoutResult();

    void requestProfile(HomeActivity.ProfileCallback callback);

    // screens
    void showLibrary();

    void openLibrary();

    void showDiscover(ContentType contentType);

    void openDiscover(ContentType contentType);

    void openStore();

    void openFreeTrial(int source);

    void openPromotionCode(String code);

    void openInformation();

    void openSettings();

    void openDebug();

    void openUserGuide();

    void openFaq();

    void openSupport();

    void selectCountry();

    void openSearch();

    void showParentalControl(String title, Activity activity);

    void showStorageUsage(String title, Activity activity);

    void refresh();

    // drawers
    void openDrawer(int gravity);

    /** The Discover footer's Explore button: the Explore screen of a content type (null: all). */
    void openDrawerPage(ContentType contentType);

    void invokeCloseCallback();

    View getCurrentDrawer();

}

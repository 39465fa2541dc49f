package melnevex.lib.ookbeeme.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.cache.CatalogLoader;
import melnevex.lib.ookbeeme.menu.HomeMenuFragment;
import melnevex.lib.ookbeeme.service.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The store screens the home screen opens, once its catalogs are loaded from the local server:
 * Explore by category, search results, and the package store (plans shown, nothing bought).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

    private HomeActivity home;

    @Before
    public void startHomeAndLoadCatalogs() {
        TestServer.start(RuntimeEnvironment.getApplication());
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ApiServiceManager api = new ApiServiceManager();
        api.start(home);
        new CatalogLoader(home, api, new CatalogLoader.LoadCallback() {
            public void onResult(boolean force) {
            }
        }).loadCatalogs(false);
        for (int i = 0; i < 100 && CatalogHolder.getInstance().getCurrentCatalog() == null; i++) {
            idle();
        }
        assertNotNull(CatalogHolder.getInstance().getCurrentCatalog());
    }

    @Test
    public void exploreListsTheCategories() {
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ExploreFragment.newInstance()).commitNow();
        assertNotNull(awaitText("Home and garden"));
        assertNotNull(awaitText("Travel"));
    }

    @Test
    public void searchShowsTheMatchingBooks() {
        HomeMenuFragment search = HomeMenuFragment.initViews();
        search.init(null, null, null, 1);   // the books tab
        search.show(home.getSupportFragmentManager(), HomeMenuFragment.SEARCH_DIALOG_TAG);
        idle();
        View root = search.getView();
        ((EditText) root.findViewById(R.id.search_editText)).setText("Lighthouse");
        root.findViewById(R.id.search_imageButton).performClick();
        assertNotNull(awaitText(root, "The Lighthouse Keeper"));
    }

    @Test
    public void packageStoreShowsThePlansAndStaysUnpaid() {
        shadowOf(home.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        PackageTabFragment.newInstance().show(home.getSupportFragmentManager(), "store");
        View basic = null;
        for (int i = 0; i < 100 && (basic == null || basic.getVisibility() != View.VISIBLE); i++) {
            idle();
            basic = home.getSupportFragmentManager().findFragmentByTag("store").getView().findViewById(R.id.group_root_basic);
        }
        assertEquals(View.VISIBLE, basic.getVisibility());
        assertEquals(View.VISIBLE, ((View) basic.getParent()).findViewById(R.id.group_root_premium).getVisibility());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertFalse(UserManager.getInstance().getSession().getUser().getSubscription().isPaid());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private TextView awaitText(String text) {
        return awaitText(home.getWindow().getDecorView(), text);
    }

    /** Runs the main looper until a view under root shows text containing text (up to 10 s). */
    private static TextView awaitText(View root, String text) {
        for (int i = 0; i < 100; i++) {
            idle();
            TextView found = findText(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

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

import java.time.Duration;

import com.android.vending.billing.IInAppBillingService;
import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.cache.CatalogLoader;
import melnevex.lib.ookbeeme.service.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

/**
 * The store screens the home screen opens, once its catalogs are loaded from the local server:
 * the package store (plans shown, nothing bought).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class PackageStoreTest {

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

    /** Runs the main looper 100 ms on (delayed posts too) while the server answers on its threads. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

package melnevex.lib.ookbeeme.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.time.Duration;

import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.cache.CatalogLoader;
import melnevex.lib.ookbeeme.menu.HomeMenuFragment;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

/**
 * The store screens the home screen opens, once its catalogs are loaded from the local server:
 * search results.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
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
    public void searchShowsTheMatchingBooks() {
        HomeMenuFragment search = HomeMenuFragment.initViews();
        search.init(null, null, null, 1);   // the books tab
        search.show(home.getSupportFragmentManager(), HomeMenuFragment.SEARCH_DIALOG_TAG);
        idle();
        View root = search.getView();
        ((EditText) root.findViewById(R.id.search_editText)).setText("Lighthouse");
        root.findViewById(R.id.search_imageButton).performClick();
        GridView results = (GridView) root.findViewById(R.id.search_result_gridView);
        for (int i = 0; i < 100 && (results.getAdapter() == null || results.getAdapter().getCount() == 0); i++) {
            idle();
        }
        assertEquals("The Lighthouse Keeper", ((MagazineInfo) results.getAdapter().getItem(0)).getTitle());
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

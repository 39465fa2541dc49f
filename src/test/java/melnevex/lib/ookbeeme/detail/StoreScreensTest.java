package melnevex.lib.ookbeeme.detail;

import melnevex.lib.ookbeeme.dialog.AccountFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.cache.CatalogLoader;
import melnevex.lib.ookbeeme.menu.HomeMenuFragment;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.UserSession;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

/**
 * The store screens the home screen opens, once its catalogs are loaded from the local server:
 * search results, and the permission the sign-in loads (the children's section follows it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class StoreScreensTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    private HomeActivity home;
    private ApiServiceManager api;

    @Before
    public void startHomeAndLoadCatalogs() {
        System.setProperty("server.data", "src/test/data/search");   // a dozen books by one author: two pages of search results
        home = homeWithCatalogs();
        api = new ApiServiceManager();
        api.start(home);
    }

    /** The home screen, with the store's catalogs loaded from the local server as it loads them. */
    static HomeActivity homeWithCatalogs() {
        TestServer.start(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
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
        return home;
    }

    @Test
    public void searchShowsTheMatchingBooks() {
        HomeMenuFragment search = HomeMenuFragment.newInstance();
        search.init(null, null, null, 1);   // the books tab
        search.show(home.getSupportFragmentManager(), HomeMenuFragment.SEARCH_DIALOG_TAG);
        idle();
        View root = search.getView();
        int sent = LocalServer.requests().size();
        assertEquals(1, searchToTheEnd(root, "Lighthouse"));
        GridView results = (GridView) root.findViewById(R.id.search_result_gridView);
        assertEquals("The Lighthouse Keeper", ((MagazineInfo) results.getAdapter().getItem(0)).getTitle());
        // the grid's end reached: the next page starts after the one result (start is 0-based)
        awaitRequest(awaitRequest(sent, "/books/search/keyword?start=0&"), "/books/search/keyword?start=1&");
        // each new search pages again to its last result: after one that reached its end, after another long one,
        // and after one that found nothing
        assertEquals(12, searchToTheEnd(root, "Atlas"));
        assertEquals(12, searchToTheEnd(root, "Pike"));
        assertEquals(0, searchToTheEnd(root, "Zebra"));
        assertEquals(12, searchToTheEnd(root, "Atlas"));
    }

    /**
     * Searches the dialog for query, scrolls the grid to its end until nothing more is asked for 2 s (the last, empty
     * page answered too) and returns how many results it shows.
     */
    private static int searchToTheEnd(View root, String query) {
        int sent = LocalServer.requests().size();
        ((EditText) root.findViewById(R.id.search_editText)).setText(query);
        root.findViewById(R.id.search_imageButton).performClick();
        GridView results = (GridView) root.findViewById(R.id.search_result_gridView);
        awaitRequest(sent, "query=" + query);
        for (int i = 0, quiet = 0, seen = -1; i < 150 && quiet < 10; i++) {
            idle();
            if (results.getCount() > 0) results.setSelection(results.getCount() - 1);
            quiet = LocalServer.requests().size() == seen ? quiet + 1 : 0;
            seen = LocalServer.requests().size();
        }
        return results.getCount();
    }

    @Test
    public void signInLoadsThePermissionAndTheChildrensTabFollowsIt() throws Exception {
        assertFalse(searchTypes().contains("Children's books"));   // a guest: nothing loaded
        String email = "kids" + System.nanoTime() + "@example.com";
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.url("userapi") + "meauth/melnevex/user/" + email + "/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"email\":\"" + email + "\",\"password\":\"secret1\",\"firstName\":\"Kim\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        final Object[] box = new Object[1];
        api.signIn(email, "secret1", new ResponseCallback<LoginResponse>() {
            public void onSuccess(LoginResponse data) {
                box[0] = data;
            }

            public void onFailure(ServiceError error) {
                box[0] = error;
            }
        });
        for (int i = 0; i < 200 && box[0] == null; i++) {
            idle();
        }
        assertTrue(String.valueOf(box[0]), box[0] instanceof LoginResponse);
        UserSession user = UserManager.getInstance().getSession().getUser();
        assertTrue(user.getPermissions().getFeatures().isDisneyEnabled());
        assertFalse(user.getPackage().isUnlimited());   // paid nothing: no package
        assertEquals(0, user.getPackage().getRemainingQuota());
        assertTrue(searchTypes().contains("Children's books"));
    }

    /** The content types the search dialog offers (its children's entry follows the permission). */
    private List<String> searchTypes() {
        HomeMenuFragment search = HomeMenuFragment.newInstance();
        search.init(null, null, null, 0);
        search.show(home.getSupportFragmentManager(), HomeMenuFragment.SEARCH_DIALOG_TAG);
        idle();
        Spinner spinner = (Spinner) search.getView().findViewById(R.id.search_spinner);
        List<String> types = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            types.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        search.dismiss();
        idle();
        return types;
    }

    /** Waits (up to 10 s) for a request to the local server after its first {@code from} ones containing {@code part}; returns the count up to it. */
    static int awaitRequest(int from, String part) {
        for (int i = 0; i < 100; i++) {
            List<String> sent = LocalServer.requests();
            for (int k = from; k < sent.size(); k++) {
                if (sent.get(k).contains(part)) {
                    return k + 1;
                }
            }
            idle();
        }
        throw new AssertionError("not asked: " + part);
    }

    /** Runs the main looper 100 ms on (delayed posts too) while the server answers on its threads. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

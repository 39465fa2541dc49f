/*
 * Robolectric tests of the catalog API against the local test server. The first test follows the
 * chain a catalog screen walks: the country package gives the banner and item-group URLs, the
 * group list gives a magazine code, and that code fetches the title's detail. It also checks the
 * explore list and one audiobook. The second test fills the offline copy of a group list, stops
 * the server, and checks that a failed fetch leaves that copy as it was; it restarts the server in
 * finally.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import melnevex.lib.AppUtils2;

import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MeClientCatalogAPIService;
import melnevex.lib.ookbeeme.service.request.AudioBookInfo;
import melnevex.lib.v3.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Catalog loading: the country catalogs, the banners, one catalog's item groups, its categories, a title's detail and an audiobook. */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    @Test
    public void catalogPackageGroupsCategoriesDetail() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        MeClientCatalogAPIService catalog = UserManager.getInstance().getApi().getCatalogApi();
        // Only the first country of the package is used below; any empty list on this chain throws
        // IndexOutOfBoundsException.
        CatalogInfo country = Spice.run(catalog.requestCatalogPackage("?hideMature=false", "&forceallvisible=false",
                AppConfig.getInstance().getLatestVersionId(), true, true)).getData().getList().get(0);
        assertNotNull(country.getCountryCode());

        // the book tab's banners, asked as the Discover screen does
        assertFalse(Spice.run(catalog.requestBanner(country.getCatalogBook().getBannerResponseUrl(), "key_banner_test", "eTag_test", true, null))
                .getData().getList().isEmpty());

        String groupsUrl = country.getCatalogMagazine().getItemResponseUrl();
        // The first magazine of the first group supplies the code for the detail request below.
        String firstCode = Spice.run(catalog.requestCatalog(groupsUrl, true)).getData().getMagazineGroup().get(0)
                .getListMagazine().get(0).getCode();
        assertFalse(Spice.run(catalog.requestExplore(0)).getData().getList().isEmpty());
        assertNotNull(Spice.run(catalog.requestMagazineDetail(firstCode, 0,
                AppConfig.getInstance().getLatestVersionId())).getData().getCode());
        // an audiobook of the audio catalog
        AudioBookInfo audio = Spice.run(UserManager.getInstance().getApi().getBgApi()
                .getAudio(AppConfig.getInstance().getLatestVersionId(), "400")).getData();
        // Title and author are the local server's fixed answer for audiobook "400".
        assertEquals("River Tales", audio.getTitle());
        assertEquals("Mara Quill", audio.getAuthor());
    }

    /** A catalog that cannot be fetched (server down) is reported as a failure, and the copy kept for offline use stays. */
    @Test
    public void catalogFetchFailureKeepsTheCachedCatalog() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        MeClientCatalogAPIService catalog = UserManager.getInstance().getApi().getCatalogApi();
        CatalogInfo country = Spice.run(catalog.requestCatalogPackage("?hideMature=false", "&forceallvisible=false",
                AppConfig.getInstance().getLatestVersionId(), true, true)).getData().getList().get(0);
        String groupsUrl = country.getCatalogMagazine().getItemResponseUrl();
        Spice.run(catalog.requestCatalog(groupsUrl, true));
        // the guest's copy, the one the catalog screens read when offline
        String cached = AppUtils2.getStringPref(groupsUrl + "-1", null);
        // The copy must exist after one good fetch; otherwise the final equality would pass with
        // two nulls and prove nothing.
        assertNotNull(cached);

        // With the server stopped, the fetch must fail, and Spice.run reports the failure as an
        // AssertionError.
        LocalServer.stop();
        boolean failed = false;
        try {
            Spice.run(catalog.requestCatalog(groupsUrl, true));
        } catch (AssertionError e) {
            failed = true;
        } finally {
            // The server is restarted whether or not the fetch threw, so later tests find it
            // running.
            TestServer.start(RuntimeEnvironment.getApplication());
        }
        assertTrue(failed);
        // The stored string must be identical, so a failed fetch neither clears nor overwrites the
        // offline copy.
        assertEquals(cached, AppUtils2.getStringPref(groupsUrl + "-1", null));
    }
}

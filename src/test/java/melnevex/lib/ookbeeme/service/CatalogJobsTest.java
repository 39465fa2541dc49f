package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MeClientCatalogAPIService;
import melnevex.lib.v3.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Catalog loading: the country catalogs, the banners, one catalog's item groups, its categories and a title's detail. */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    @Test
    public void catalogPackageGroupsCategoriesDetail() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        MeClientCatalogAPIService catalog = UserManager.getInstance().getApi().getCatalogApi();
        CatalogInfo country = Spice.run(catalog.requestCatalogPackage("?hideMature=false", "&forceallvisible=false",
                AppConfig.getInstance().getLatestVersionId(), true, true)).getData().getList().get(0);
        assertNotNull(country.getCountryCode());

        // the book tab's banners, asked as the Discover screen does
        assertFalse(Spice.run(catalog.requestBanner(country.getCatalogBook().getBannerResponseUrl(), "key_banner_test", "eTag_test", true, null))
                .getData().getList().isEmpty());

        String groupsUrl = country.getCatalogMagazine().getItemResponseUrl();
        String firstCode = Spice.run(catalog.requestCatalog(groupsUrl, true)).getData().getMagazineGroup().get(0)
                .getListMagazine().get(0).getCode();
        assertFalse(Spice.run(catalog.requestExplore(0)).getData().getList().isEmpty());
        assertNotNull(Spice.run(catalog.requestMagazineDetail(firstCode, 0,
                AppConfig.getInstance().getLatestVersionId())).getData().getCode());
    }
}

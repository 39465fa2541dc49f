/*
 * Shows the magazine section of the catalog that CatalogHolder currently holds. It requests the
 * section's items and supplies the section's banner URL as the catalog key. Once the parent
 * reports the catalog ready, onCatalogReady stores it in CatalogHolder as the last catalog.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Bundle;
import android.text.TextUtils;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogMagazineInfo;

public class MagazineCatalogFragment extends DiscoverFragment {


    @Override
    protected void onCatalogReady(CatalogInfo catalog) {
        CatalogHolder.getInstance().setLastCatalog(catalog);
    }

    @Override
    protected void loadContent(boolean forceRefresh) {
        CatalogInfo catalog = CatalogHolder.getInstance().getCurrentCatalog();
        if (catalog == null) {
            hideLoading();
            return;
        }

        CatalogMagazineInfo catalogMagazine = catalog.getCatalogMagazine();
        if (catalogMagazine == null) {
            hideLoading();
            return;
        }

        requestCatalog( catalog.getName(), catalogMagazine.getItemResponseUrl(), getContentType(),  forceRefresh);

    }

    @Override
    protected String getCatalogKey() {
        CatalogInfo catalog = CatalogHolder.getInstance().getCurrentCatalog();
        String resUrl = null;
        if(catalog != null && catalog.getCatalogMagazine() != null && !TextUtils.isEmpty(catalog.getCatalogMagazine().getBannerResponseUrl())) {
            resUrl = catalog.getCatalogMagazine().getBannerResponseUrl();
        }
        return resUrl;
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.MAGAZINE;
    }

    public static MagazineCatalogFragment newInstance(boolean etag) {
        MagazineCatalogFragment fragment = new MagazineCatalogFragment();
        Bundle b = new Bundle();
        b.putBoolean("etag", etag);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBoolean gives false when etag is absent; the value becomes the parent's force-refresh
        // flag.
        boolean etag = getArguments().getBoolean("etag");
        setForceRefresh(etag);
    }
}

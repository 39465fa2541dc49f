/*
 * Shows the book section of the catalog that CatalogHolder currently holds. The parent requests
 * the section's items, and getCatalogKey offers the section's banner URL. onCreate turns the etag
 * argument written by newInstance into the parent's force-refresh flag.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Bundle;
import android.text.TextUtils;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogBookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;

public class BookCatalogFragment extends DiscoverFragment {


    @Override
    protected void onCatalogReady(CatalogInfo catalog) {
    }

    @Override
    protected void loadContent(boolean forceRefresh) {
        CatalogInfo catalog = CatalogHolder.getInstance().getCurrentCatalog();
        if (catalog == null) {
            hideLoading();
            return;
        }

        CatalogBookInfo catalogBook = catalog.getCatalogBook();
        if (catalogBook == null) {
            hideLoading();
            return;
        }
        requestCatalog( catalog.getName(), catalogBook.getItemResponseUrl(), getContentType(),  forceRefresh);

    }

    @Override
    protected String getCatalogKey() {
        CatalogInfo catalog = CatalogHolder.getInstance().getCurrentCatalog();
        String resUrl = null;
        if(catalog != null && catalog.getCatalogBook() != null && !TextUtils.isEmpty(catalog.getCatalogBook().getBannerResponseUrl())) {
            resUrl = catalog.getCatalogBook().getBannerResponseUrl();
        }
        return resUrl;
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.BOOK;
    }

    public static BookCatalogFragment newInstance(boolean etag) {
        BookCatalogFragment fragment = new BookCatalogFragment();
        Bundle b = new Bundle();
        b.putBoolean("etag", etag);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBoolean gives false when the etag key is absent.
        boolean etag = getArguments().getBoolean("etag");
        setForceRefresh(etag);

    }
}

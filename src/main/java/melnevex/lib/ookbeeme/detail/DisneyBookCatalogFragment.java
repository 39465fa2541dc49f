/*
 * Shows the Disney book section of the catalog that CatalogHolder currently holds. loadContent
 * hands the section's item URL to requestCatalog, which runs a Disney-specific request through the
 * spice manager under a cache key for each catalog. A successful reply goes to applyCatalogInfo.
 * On failure the progress bar is hidden, a catalog saved as JSON in preferences is tried when the
 * device is offline, and the error message is shown as a toast.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogCore;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogDisneyCore;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogDisneyInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.v3.storage.StorageUtils;

/**
 * Discover tab for Disney books. It replaces requestCatalog with its own request and an offline
 * cache fallback.
 */
public class DisneyBookCatalogFragment extends DiscoverFragment {


    @Override
    protected void onCatalogReady(CatalogInfo catalog) {
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.DISNEYBOOK;
    }

    public static DisneyBookCatalogFragment newInstance(boolean etag) {
        DisneyBookCatalogFragment fragment = new DisneyBookCatalogFragment();
        Bundle b = new Bundle();
        b.putBoolean("etag", etag);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean etag = getArguments().getBoolean("etag");
        setForceRefresh(etag);

    }

    @Override
    protected void loadContent(boolean forceRefresh) {
        // Nothing can be requested without a current catalog or a Disney book section, so loading
        // is hidden.
        CatalogInfo catalog = CatalogHolder.getInstance().getCurrentCatalog();
        if (catalog == null) {
            hideLoading();
            return;
        }

        CatalogDisneyInfo catalogBook = catalog.getCatalogDisneyBooks();
        if (catalogBook == null) {
            hideLoading();
            return;
        }

        requestCatalog( catalog.getName(), catalogBook.getItemResponseUrl(), getContentType(),  forceRefresh);
    }

    @Override
    protected void requestCatalog(String name, final String responseUrl, ContentType contentType, boolean forceRefresh ){
        SpringAndroidSpiceRequest requester = UserManager.getInstance().getApi().getCatalogApi().requestCatalogDisneyBooks(responseUrl, forceRefresh);
        // The cache key is built from the catalog name and the content type's int value; name main
        // and value 3 give key_catalog_main_3.
        String key = "key_catalog_" + name + "_" + contentType.getIntValue();
        getTracker().getSpiceManager().executeWithCache(requester, key, -1L, new ResponseCallback<CatalogDisneyCore>() {
            @Override
            public void onSuccess(CatalogDisneyCore result) {
                applyCatalogInfo(result.getData());
            }

            @Override
            public void onFailure(ServiceError error) {
                progressBar.setVisibility(View.GONE);
                // With the network up, no saved catalog is tried and only the toast below is
                // shown.
                if (!StorageUtils.isNetworkAvailable(getActivity())) {
                    // offline: fall back to the catalog cached for this user
                    String cacheKey = UserManager.getInstance().getSession().isRegistered() ? responseUrl + UserManager.getInstance().getSession().getUser().getUserId() : responseUrl + "-1";
                    try {
                        Gson gson = new Gson();
                        // The preference key is the response URL followed by the user id for
                        // registered users, or by -1 for guests; a missing entry hides loading and
                        // returns before the toast.
                        String catalogJson = AppUtils2.getStringPref(cacheKey, null);
                        if (catalogJson == null) {
                            hideLoading();
                            return;
                        }
                        // The saved JSON is parsed as a full CatalogCore and passed to
                        // applyCatalogCore rather than applyCatalogInfo; any parse or apply error
                        // hides loading and prints the stack trace.
                        CatalogCore cachedCatalog = gson.fromJson(catalogJson, CatalogCore.class);
                        AppLog.Logger.log("etag", "cannot connect network return cache catalogList from gson");
                        applyCatalogCore(cachedCatalog);
                    } catch (Exception e) {
                        hideLoading();
                        e.printStackTrace();
                    }
                }
                // Reached on every failure except the missing-entry return above, including after
                // the saved catalog was applied.
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void applyCatalogInfo(CatalogInfo catalog) {
        super.applyCatalogInfo(catalog);
    }

    @Override
    protected String getCatalogKey() {
        CatalogInfo catalog = CatalogHolder.getInstance().getCurrentCatalog();
        String resUrl = null;
        if(catalog != null && catalog.getCatalogDisneyBooks() != null && !TextUtils.isEmpty(catalog.getCatalogDisneyBooks().getBannerResponseUrl())) {
            resUrl = catalog.getCatalogDisneyBooks().getBannerResponseUrl();
        }
        return resUrl;
    }
}

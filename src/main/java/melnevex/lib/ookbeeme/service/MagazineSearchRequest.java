/*
 * Searches magazine titles in a catalog for a lowercased query. As a spice request, it filters the
 * last catalog that CatalogHolder kept. search instead fetches a catalog through the catalog API
 * and filters that reply, or, when offline, hands back a catalog cached as JSON in preferences.
 * Either way, filterMagazines builds the result group and collapses duplicates by magazine code
 * according to searchType.
 */
package melnevex.lib.ookbeeme.service;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;

import AppLog.Logger;
import melnevex.lib.AppUtils2;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogCore;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineGroupInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.v3.storage.StorageUtils;

public class MagazineSearchRequest extends com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest {
    private CatalogHolder.CatalogScope searchType;
    private String query;
    private Context context;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return searchCatalog();
    }

    public MagazineSearchRequest(Context context, String query, CatalogHolder.CatalogScope searchType) {
        super(MagazineGroupInfo.class);
        this.query = query.toLowerCase();
        this.searchType = searchType;
        this.context = context;
    }

    public MagazineGroupInfo searchCatalog() throws Exception {
        MagazineGroupInfo searchCore = null;
        CatalogHolder.getInstance();
        // With no catalog kept yet, the result is null rather than an empty group.
        CatalogInfo lastCatalogCore = CatalogHolder.getLastCatalog();
        if (lastCatalogCore != null) {
            searchCore = filterMagazines(lastCatalogCore);
        }
        return searchCore;
    }

    private ApiServiceManager catalogCache = new ApiServiceManager();

    /**
     * Example: query "car" with two items coded M1, titled Car A and later Car B. Under MAGAZINES
     * the result keeps Car A; under BOOKS, Car B replaces it. Any other scope yields an empty
     * list.
     */
    private MagazineGroupInfo filterMagazines(CatalogInfo catalogInfo) {
        MagazineGroupInfo group = new MagazineGroupInfo();
        Map<String, MagazineInfo> infoMap = new HashMap<>();
        for (MagazineGroupInfo mGroup : catalogInfo.getMagazineGroup()) {
            for (MagazineInfo item : mGroup.getListMagazine()) {
                if (item.getTitle().toLowerCase().contains(query)) {
                    // magazines keep the first match per code, books the last
                    if (searchType == CatalogHolder.CatalogScope.MAGAZINES) {
                        if (!infoMap.containsKey(item.getCode())) {
                            infoMap.put(item.getCode(), item);
                        }
                    } else if (searchType == CatalogHolder.CatalogScope.BOOKS) {
                        infoMap.put(item.getCode(), item);
                    }
                }
            }
        }

        group.setDisplayText("Search results for \"" + query + "\"");
        // The order follows the HashMap's values, not the catalog's order.
        group.setListMagazineInfo(new ArrayList<>(infoMap.values()));
        return group;
    }

    public void search(String catalogId, String magazineType, ContentType issueType, boolean isNotSearch, final SearchCallback callback) {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getCatalogApi().requestCatalog(magazineType, isNotSearch);
        CallbackSpiceManager spiceManager = catalogCache.getSpiceManager();
        // The spice manager is started with the stored context if it is not running yet.
        if (!spiceManager.isStarted()) {
            spiceManager.start(context);
        }

        // The cache key joins the catalog id and the content type's int value; for example,
        // catalog 5 with type value 2 gives key_catalog_5_2.
        String cacheKey = "key_catalog_" + catalogId + "_" + issueType.getIntValue();
        catalogCache.getSpiceManager().executeWithCache(request, cacheKey,
                -1L, new ResponseCallback<CatalogCore>() {
                    @Override
                    public void onFailure(ServiceError error) {
                        // A cached catalog is looked at only when the network is down.
                        if (!StorageUtils.isNetworkAvailable(context)) {
                            // The preference key is the magazine type followed by the user id when
                            // the user is registered, or by -1 for a guest.
                            String key = magazineType;
                            if (UserManager.getInstance().getSession().isRegistered()) {
                                key = key + UserManager.getInstance().getSession().getUser().getToken().getUserId();
                            } else {
                                key = key + "-1";
                            }

                            try {
                                Gson gson = new Gson();
                                String cacheStr = AppUtils2.getStringPref(key, null);
                                if (cacheStr == null) {
                                    // Being offline with nothing cached returns early, so this is
                                    // the one case where no toast is shown.
                                    return;
                                }
                                CatalogCore catalogCore = gson.fromJson(cacheStr, CatalogCore.class);
                                Logger.debug("etag", "cannot connect network return cache catalogList from gson");
                                // The cached catalog goes back unfiltered through onCatalogLoaded,
                                // not through onMagazineGroupLoaded.
                                callback.onCatalogLoaded(catalogCore);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(CatalogCore catalogCore) {
                        CatalogInfo catalogInfo = catalogCore.getData();
                        // On success, the fresh catalog is filtered with this request's query and
                        // scope.
                        callback.onMagazineGroupLoaded(filterMagazines(catalogInfo));
                    }
                });
    }


    /**
     * Receives either a filtered group from a live reply or a whole cached catalog when offline.
     */
    public interface SearchCallback {
        void onMagazineGroupLoaded(MagazineGroupInfo magazineGroupInfo);

        void onCatalogLoaded(CatalogCore catalogCore);
    }


}

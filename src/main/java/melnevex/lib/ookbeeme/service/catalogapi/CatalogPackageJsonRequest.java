/*
 * Fetches the catalog package list, using the authorized client for registered users and the
 * custom-header client otherwise. Unlike the catalog requests, it uses one fixed cache key,
 * catalog_object_core, and files its ETag under catalog_etag, the same name passed to
 * setKeyMapEtag, so the cache is the same for every user. Callers decide whether ETag handling is
 * enabled at all.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import AppLog.Logger;

import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.v3.storage.AppPrefs;

public class CatalogPackageJsonRequest extends AuthorRestApi<CatalogPackageCore> {

    private String appCode;

    public CatalogPackageJsonRequest(String url, boolean isEtagEnable, boolean isResetEtag) {
        super(CatalogPackageCore.class, url, null);

        mResetEtag = isResetEtag;
        setEnableEtag(isEtagEnable);
        setKeyMapEtag("catalog_etag");
    }

    @Override
    public CatalogPackageCore loadDataFromNetwork() throws Exception {

        return getCache();
    }

    @Override
    public CatalogPackageCore getCache() {
        CatalogPackageCore responseData;
        try {
            Gson g = new Gson();

            org.springframework.http.ResponseEntity<CatalogPackageCore> resp ;
            if(UserManager.getInstance().getSession().isRegistered()) {
                refreshAuthore();
                resp = getAuthorRest().getForEntity(new URI(getUrl()), CatalogPackageCore.class);
            }else{
                resp = getCustomHeaderRest().getForEntity(new URI(getUrl()),CatalogPackageCore.class);
            }

            // On a 304 the body is read back from catalog_object_core; Gson returns null when the
            // stored string is null, so callers can receive null.
            if(resp.getStatusCode().value() == 304) {
                String json = getStringFromSharedPreference("catalog_object_core", null);
                responseData = g.fromJson(json, CatalogPackageCore.class);

                Logger.log("etag","respond 304 return cache data");
            }else{

                HashMap<String, Object> hashMapEtag = AppPrefs.jsonToMap(getStringFromSharedPreference("hashmap_etag", null));
                hashMapEtag.put("catalog_etag", resp.getHeaders().getETag());
                saveStringToSharedPreference("hashmap_etag", g.toJson(hashMapEtag));

                responseData = resp.getBody();

                // The whole response is cached, so a later 304 returns the same shape.
                saveStringToSharedPreference("catalog_object_core", g.toJson(responseData));

                Logger.log("etag", "respond 200 save new data");
            }
        } catch (URISyntaxException e) {
            // Only a malformed URL is caught, giving an empty core; REST failures propagate.
            Logger.log("etag", "error : " + e.getMessage());
            e.printStackTrace();
            responseData = new CatalogPackageCore();
        }

        return responseData;
    }
}

/*
 * Loads the Disney catalog with an ETag-aware GET and caches each response as JSON in shared
 * preferences. Registered users go through the authorized REST client with a cache key ending in
 * their user id, and everyone else goes through the custom-header client with a key ending in
 * "-1". The request URL is either a full item URL or a base URL with an account id appended,
 * depending on which constructor was used. On a 304 the cached copy is returned; on any other
 * status the new ETag and body are saved under the same per-user key.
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

public class CatalogDisneyJsonRequest extends AuthorRestApi<CatalogDisneyCore> {
    private String _itemUrl;
    private int _id;
    private String keyCache = "";

    /**
     * Account-id form: the URL fetched is getUrl() followed by accId, so base .../catalog/ and id
     * 7 give .../catalog/7. _itemUrl stays null, and the cache is not checked for an ETag reset.
     */
    public CatalogDisneyJsonRequest(String url, int accId) {
        super(CatalogDisneyCore.class, url, null);
        _id = accId;

        setEnableEtag(true);
        setKeyMapEtag("catalog_list_etag");

    }

    /**
     * Full-URL form: _itemUrl is set before getKeyCache runs because the key is built from it.
     */
    public CatalogDisneyJsonRequest(String url, boolean isResetEtag) {
        super(CatalogDisneyCore.class, url, null);
        mResetEtag = isResetEtag;
        _itemUrl = url;

        Gson g = new Gson();
        String json = getStringFromSharedPreference(getKeyCache(), null);
        CatalogCore catCore = null;
        try {
            // A cache that fails to parse is swallowed here and leaves catCore null, which forces
            // the ETag reset below.
            catCore = g.fromJson(json, CatalogCore.class);
        } catch (Exception e) {

        }
        // reset the etag when there is no cached catalog to fall back on
        if (catCore == null || catCore.getData() == null)
            mResetEtag = true;

        setEnableEtag(true);
        setKeyMapEtag("catalog_list_etag");
    }

    // the cache key is per user, with "-1" standing for a logged-out user
    private String getKeyCache(){
        if (UserManager.getInstance().getSession().isRegistered()) {
            refreshAuthore();
            if (_itemUrl != null) {
                // The user id is appended with no separator, so item URL .../disney and user id 42
                // give the key .../disney42.
                keyCache = _itemUrl + UserManager.getInstance().getSession().getUser().getUserId();
            } else {
                keyCache = getUrl() + _id + UserManager.getInstance().getSession().getUser().getUserId();
            }
        } else {
            if (_itemUrl != null) {
                keyCache = _itemUrl + "-1";
            } else {
                keyCache = getUrl() + _id + "-1";
            }
        }
        return keyCache;
    }

    @Override
    public CatalogDisneyCore loadDataFromNetwork() throws Exception {

        return getCache();
    }

    @Override
    public CatalogDisneyCore getCache() {
        CatalogDisneyCore responseData = null;
        try {
            Gson g = new Gson();

            org.springframework.http.ResponseEntity<CatalogDisneyCore> resp = null;
            if (UserManager.getInstance().getSession().isRegistered()) {
                refreshAuthore();
                if (_itemUrl != null) {
                    resp = getAuthorRest().getForEntity(new URI(_itemUrl), CatalogDisneyCore.class);
                    keyCache = _itemUrl + UserManager.getInstance().getSession().getUser().getUserId();
                } else {
                    resp = getAuthorRest().getForEntity(new URI(getUrl() + _id), CatalogDisneyCore.class);
                    keyCache = getUrl() + _id + UserManager.getInstance().getSession().getUser().getUserId();
                }
            } else {

                if (_itemUrl != null) {
                    resp = getCustomHeaderRest().getForEntity(new URI(_itemUrl), CatalogDisneyCore.class);
                    keyCache = _itemUrl + "-1";
                } else {
                    resp = getCustomHeaderRest().getForEntity(new URI(getUrl() + _id), CatalogDisneyCore.class);
                    keyCache = getUrl() + _id + "-1";
                }
            }

            if (resp.getStatusCode().value() == 304) {
                String json = getStringFromSharedPreference(keyCache, null);
                try {
                    // A parse failure is ignored and a null stored string gives null; either way
                    // an empty CatalogDisneyCore is returned instead of null.
                    responseData = g.fromJson(json, CatalogDisneyCore.class);
                } catch (Exception e) {

                }
                if (responseData == null) {
                    responseData = new CatalogDisneyCore();
                }

                Logger.log("etag","respond 304 return cache data");
            } else {

                HashMap<String, Object> hashMapEtag = AppPrefs.jsonToMap(getStringFromSharedPreference("hashmap_etag", null));
                // The ETag is filed under keyCache in the shared hashmap_etag map, so each user
                // and URL pair keeps its own ETag.
                hashMapEtag.put(keyCache, resp.getHeaders().getETag());
                saveStringToSharedPreference("hashmap_etag", g.toJson(hashMapEtag));

                responseData = resp.getBody();

                saveStringToSharedPreference(keyCache, g.toJson(responseData));

                Logger.log("etag", "respond 200 save new data");
            }
        } catch (URISyntaxException e) {
            Logger.log("etag", "error : " + e.getMessage());
            e.printStackTrace();
            // A malformed URL writes null under the cache key and returns an empty core; any other
            // failure is logged and rethrown unchecked.
            saveStringToSharedPreference(keyCache, null);
            responseData = new CatalogDisneyCore();
        }catch (Exception e){
            Logger.log("etag", "error : " + e.getMessage());
            throw new RuntimeException(e);
        }

        return responseData;
    }
}

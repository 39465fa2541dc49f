/*
 * Fetches the banner list with an ETag-aware GET and keeps the last full response as JSON in
 * shared preferences under a caller-given key. The constructor checks that cache to decide whether
 * the stored ETag must be reset, then turns ETag handling on under the given ETag name. On a 304
 * the cached JSON is returned. On any other status the new ETag goes into the shared hashmap_etag
 * map and the body replaces the cache. An optional listener is handed a result before it is
 * returned.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import AppLog.Logger;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.v3.storage.AppPrefs;

public class BannerJsonRequest extends EtagSpiceRequest<BannerCore> {

    private FixNonResponseListener mListener;
    private String mKeyCache;
    private String mEtagName;

    public BannerJsonRequest(String url, String keyCache, String etagName, boolean resetEtag) {
        super(url, BannerCore.class);

        mResetEtag = resetEtag;
        mKeyCache = keyCache;
        mEtagName = etagName;

        Gson g = new Gson();
        String json = getStringFromSharedPreference(mKeyCache, null);
        BannerCore banner = g.fromJson(json, BannerCore.class);

        // reset the etag when there is no cached banner to fall back on
        if (banner == null || banner.getData() == null || banner.getData().getList().size() == 0)
            mResetEtag = true;

        setEnableEtag(true);
        setKeyMapEtag(mEtagName);
    }

    public void setListener(FixNonResponseListener listener) {
        mListener = listener;
    }

    @Override
    public BannerCore loadDataFromNetwork() throws Exception {
        // Each getCache call sends its own GET, so the listener receives the result of one fetch
        // and the caller receives the result of a second.
        BannerCore bannerCore = getCache();

        if (mListener != null)
            mListener.onSuccessBannerCore(bannerCore);

        return getCache();
    }

    @Override
    public BannerCore getCache() {
        BannerCore responseData;
        try {
            Gson g = new Gson();
            org.springframework.http.ResponseEntity<BannerCore> resp = null;

            resp = getCustomHeaderRest().getForEntity(new URI(getUrl()), BannerCore.class);

            // A 304 carries no body, so the data comes from the copy saved after the last non-304
            // response.
            if (resp.getStatusCode().value() == 304) {
                String json = getStringFromSharedPreference(mKeyCache, null);
                responseData = g.fromJson(json, BannerCore.class);

                Logger.log("etag", "respond 304 return cache data");
            } else {
                // The ETag is stored under mEtagName inside one JSON map kept under hashmap_etag,
                // so the other entries are read and written back along with it.
                HashMap<String, Object> hashMapEtag = AppPrefs.jsonToMap(getStringFromSharedPreference("hashmap_etag", null));
                hashMapEtag.put(mEtagName, resp.getHeaders().getETag());
                saveStringToSharedPreference("hashmap_etag", g.toJson(hashMapEtag));

                responseData = resp.getBody();

                saveStringToSharedPreference(mKeyCache, g.toJson(responseData));

                Logger.log("etag", "respond 200 save new data");
            }
            return responseData;
        } catch (URISyntaxException e) {
            Logger.log("etag", "error : " + e.getMessage());
            e.printStackTrace();
            responseData = new BannerCore();
        }

        return responseData;
    }

    public interface FixNonResponseListener {
        void onSuccessBannerCore(BannerCore bannerCore);
    }
}

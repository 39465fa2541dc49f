package melnevex.lib.ookbeeme.service.userapi;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import melnevex.lib.AppUtils;
import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.v3.storage.AppPrefs;

/**
 * Returns true when the server answers 304 for the resource whose ETag is stored under the etag
 * key.
 */
public class EtagBooleanRequest extends EtagSpiceRequest {

    private String etag;

    /**
     * The etag argument is both the key into the stored ETag map and the key passed to
     * checkCanEnableEtag.
     */
    public EtagBooleanRequest(String url, String etag) {
        super(url, Boolean.class);
        setEnableEtag(true);
        this.etag = etag;
        setKeyMapEtag(this.etag);
    }

    public Boolean loadNotModified() throws Exception {
        return checkNotModified();
    }
    /**
     * The cache lookup also goes to the network, so the cache and network paths give the same
     * answer.
     */
    @Override
    public Object getCache() {
        return checkNotModified();
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return loadNotModified();
    }

    public Boolean checkNotModified() {

        Boolean respond = false;
        try {
            Gson gson = new Gson();

            // Wraps the custom-header client's interceptor on every request, then passes the etag
            // key to checkCanEnableEtag.
            org.j.e.a.l_2 mainRest = new org.j.e.a.l_2(new org.j.c.a.j_2() {
                @SuppressWarnings("unchecked")
                @Override
                public org.j.c.a.h_2 a(URI uri, org.j.c.h_2 httpRequest) throws IOException {
                    // Add headers
                    org.j.c.a.h_2 response = getCustomHeaderRest().a().a(uri,httpRequest);
                    org.j.c.e_2 headers = response.b();
                    checkCanEnableEtag(headers,etag);
                    return  response;
                }
            });

            // Converter that accepts any class and media type and returns the raw body bytes. Its
            // write method does nothing.
            mainRest.c().add(new org.j.c.b.e_2<Object>() {
                @Override
                public boolean a(Class<?> aClass, org.j.c.l_2 mediaType) {
                    return true;
                }

                @Override
                public boolean b(Class<?> aClass, org.j.c.l_2 mediaType) {
                    return true;
                }

                @Override
                public List<org.j.c.l_2> a() {
                    List<org.j.c.l_2> mediaTypes = new ArrayList<>();
                    mediaTypes.add(org.j.c.l_2.u);
                    return mediaTypes;
                }

                @Override
                public Object a(Class<?> aClass, org.j.c.f_2 inputMessage) throws IOException, org.j.c.b.f_2 {
                    InputStream in = inputMessage.a();
                    byte[] bytes = AppUtils.readAllBytes(in);
                    return bytes;
                }

                @Override
                public void a(Object o, org.j.c.l_2 mediaType, org.j.c.i_2 outputMessage) throws IOException, org.j.c.b.g_2 {

                }
            });
            org.j.c.m mResponseEntity = mainRest.b(new URI(getUrl()),Boolean.class);

            // A 304 means the resource is unchanged. Otherwise the response value is stored under
            // the etag key in "hashmap_etag".
            if(mResponseEntity.d().a() == 304){
                respond = true;
            }else{
                // Reads, updates and rewrites the whole map as a single JSON string.
                HashMap<String,Object> saveData = AppPrefs.jsonToMap(getStringFromSharedPreference("hashmap_etag",null));
                saveData.put(etag, mResponseEntity.a().l());
                saveStringToSharedPreference("hashmap_etag", gson.toJson(saveData));
                AppLog.Logger.log("etag", "respond 200 save new data");
            }

        }catch(URISyntaxException e) {
            AppLog.Logger.log("etag", "error : "+e.getMessage());
            e.printStackTrace();
        }
        // Only URISyntaxException is caught, and then false is returned. Any other exception
        // propagates.
        return respond;
    }

}

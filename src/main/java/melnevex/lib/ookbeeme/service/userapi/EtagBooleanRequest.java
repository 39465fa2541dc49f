/*
 * Etag check for one URL that answers true when the server reports the resource unchanged. The
 * constructor turns etag handling on and uses the given etag string as its map key.
 * loadDataFromNetwork and getCache both run checkNotModified, which sends a GET with the parent's
 * custom headers plus the etag headers from checkCanEnableEtag. On any answer other than 304 it
 * records the new ETag under that key in shared preferences.
 */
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

public class EtagBooleanRequest extends EtagSpiceRequest {

    /**
     * Used both as the key registered with setKeyMapEtag and as the key under which the returned
     * ETag is saved.
     */
    private String etag;

    public EtagBooleanRequest(String url, String etag) {
        super(url, Boolean.class);
        setEnableEtag(true);
        this.etag = etag;
        setKeyMapEtag(this.etag);
    }

    public Boolean loadNotModified() throws Exception {
        return checkNotModified();
    }
    @Override
    public Object getCache() {
        return checkNotModified();
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return loadNotModified();
    }

    public Boolean checkNotModified() {

        // Stays false unless the server answers 304, including when the URL cannot be turned into
        // a URI.
        Boolean respond = false;
        try {
            Gson gson = new Gson();

            // Delegates request creation to getCustomHeaderRest's factory so the usual headers are
            // present, then adds the etag ones for this key.
            org.springframework.web.client.RestTemplate mainRest = new org.springframework.web.client.RestTemplate(new org.springframework.http.client.ClientHttpRequestFactory() {
                @SuppressWarnings("unchecked")
                @Override
                public org.springframework.http.client.ClientHttpRequest createRequest(URI uri, org.springframework.http.HttpMethod method) throws IOException {
                    // Add headers
                    org.springframework.http.client.ClientHttpRequest request = getCustomHeaderRest().getRequestFactory().createRequest(uri,method);
                    org.springframework.http.HttpHeaders headers = request.getHeaders();
                    checkCanEnableEtag(headers,etag);
                    return  request;
                }
            });

            // Appended last, it accepts any type and media type and reads the body as raw bytes.
            // This lets a body that no earlier converter can read still be consumed.
            mainRest.getMessageConverters().add(new org.springframework.http.converter.HttpMessageConverter<Object>() {
                @Override
                public boolean canRead(Class<?> aClass, org.springframework.http.MediaType mediaType) {
                    return true;
                }

                @Override
                public boolean canWrite(Class<?> aClass, org.springframework.http.MediaType mediaType) {
                    return true;
                }

                @Override
                public List<org.springframework.http.MediaType> getSupportedMediaTypes() {
                    List<org.springframework.http.MediaType> mediaTypes = new ArrayList<>();
                    mediaTypes.add(org.springframework.http.MediaType.IMAGE_JPEG);
                    return mediaTypes;
                }

                @Override
                public Object read(Class<?> aClass, org.springframework.http.HttpInputMessage inputMessage) throws IOException, org.springframework.http.converter.HttpMessageNotReadableException {
                    InputStream in = inputMessage.getBody();
                    byte[] bytes = AppUtils.readAllBytes(in);
                    return bytes;
                }

                @Override
                public void write(Object o, org.springframework.http.MediaType mediaType, org.springframework.http.HttpOutputMessage outputMessage) throws IOException, org.springframework.http.converter.HttpMessageNotWritableException {

                }
            });
            // Only URISyntaxException is caught below, so errors raised by the exchange itself
            // propagate to the caller.
            org.springframework.http.ResponseEntity mResponseEntity = mainRest.getForEntity(new URI(getUrl()),Boolean.class);

            // A 304 means the stored ETag still matches, so nothing is saved.
            if(mResponseEntity.getStatusCode().value() == 304){
                respond = true;
            }else{
                // The whole saved map is read back, updated for this key and written again, so
                // entries stored under other keys are kept. With key k and response ETag v, the
                // stored JSON gains "k":"v".
                HashMap<String,Object> saveData = AppPrefs.jsonToMap(getStringFromSharedPreference("hashmap_etag",null));
                saveData.put(etag, mResponseEntity.getHeaders().getETag());
                saveStringToSharedPreference("hashmap_etag", gson.toJson(saveData));
                AppLog.Logger.log("etag", "respond 200 save new data");
            }

        }catch(URISyntaxException e) {
            AppLog.Logger.log("etag", "error : "+e.getMessage());
            e.printStackTrace();
        }
        return respond;
    }

}

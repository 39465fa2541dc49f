/*
 * Sends one blocking HTTP PUT of an empty JSON object with OkHttp and parses the reply into a
 * SimpleResultResponse that wraps the body's "data" object. loadDataFromNetwork only delegates to
 * requestData, so the call runs on whichever thread invokes it. The constructor passes the token,
 * token version and device id to the superclass setters before any request is built, and
 * gzip-encoded replies are unzipped before reading.
 */
package melnevex.lib.ookbeeme.inbox;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import melnevex.lib.AppUtils2;
import melnevex.lib.ookbeeme.service.GzipAwareRequest;

import org.json.JSONObject;

public class ApiDataLoader extends GzipAwareRequest {

    private String url;

    private String authToken;

    private int tokenVersion;

    private String deviceId;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return requestData();
    }

    public ApiDataLoader(String method, String url, String authToken, int tokenVersion, String deviceId) {
        // The method argument goes only to the superclass constructor; requestData always builds a
        // PUT.
        super(method, SimpleResultResponse.class, url);
        this.url = url;
        this.authToken = authToken;
        this.tokenVersion = tokenVersion;
        this.deviceId = deviceId;
        setAuthorzieToken(authToken);
        setTokenVersion(tokenVersion);
        setDeviceId(deviceId);
    }

    public SimpleResultResponse requestData() throws Exception {
        InputStream inputStream = null;
        try {
            // Nothing is ever added to this object, so the request body is always "{}".
            JSONObject jsonObject = new JSONObject();
            com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
            com.squareup.okhttp.MediaType JSON = com.squareup.okhttp.MediaType.parse("application/json; charset=utf-8");
            String json = jsonObject.toString();
            com.squareup.okhttp.Response response = client.newCall(addOkHttpHeaderTemplete(new com.squareup.okhttp.Request.Builder().url(getUrl())
                    .put(com.squareup.okhttp.RequestBody.create(JSON, json)))).execute();

            // On a non-2xx status the body is closed first so the connection is released, then an
            // IOException is thrown, which the catch below rethrows as a plain Exception with the
            // same message.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            inputStream = response.body().byteStream();
            // When isResponseGzip reports gzip from the headers, the raw stream is wrapped so the
            // bytes read below are already unzipped.
            if(isResponseGzip(response.headers())) {
                inputStream = new GZIPInputStream(inputStream);
            }
            byte[] bytes = AppUtils2.readAllBytes(inputStream);
            inputStream.close();
            String content = new String(bytes, "UTF-8");
            JSONObject contentObj = new JSONObject(content);
            if (contentObj.has("data")) {
                SimpleResultResponse result = new SimpleResultResponse();
                SimpleResult data = new SimpleResult(contentObj.getJSONObject("data"));
                result.setData(data);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage(), e);
        } finally {
            // This close matters when an exception is thrown before the stream is closed above;
            // otherwise it closes an already closed stream.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached when the body has no "data" key, so callers get
        // either a result or an exception, never null.
        throw new Exception();
    }
}

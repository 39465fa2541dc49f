/*
 * Deletes a synced bookmark with an HTTP DELETE and builds the BooleanValueCore reply by hand
 * instead of through a message converter. The caller supplies the token, which is sent as token
 * version 2. The response extractor reads the whole body, parses it as JSON and wraps its "data"
 * object, falling back to a false value when the body has no usable data.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import java.io.IOException;
import java.io.InputStream;

import melnevex.lib.AppUtils2;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;

public class SyncBookmarkDeleteRequest extends AuthenticatedRestRequest<BooleanValueCore> {

    public SyncBookmarkDeleteRequest(String cacheDataKey, String url, String token) {
        super(cacheDataKey, BooleanValueCore.class, url);
        setAuthorzieToken(token);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public BooleanValueCore loadDataFromNetwork() throws Exception {
        // execute is used because the template's delete convenience method returns no body, while
        // here the extractor receives the response.
        return getCustomHeaderRest().execute(getUrl(), HttpMethod.DELETE, new RequestCallback() {
            @Override
            public void doWithRequest(ClientHttpRequest clientHttpRequest) throws IOException {
                // no request body
            }
        }, new ResponseExtractor<BooleanValueCore>() {
            @Override
            public BooleanValueCore extractData(ClientHttpResponse clientHttpResponse) throws IOException {
                InputStream input = clientHttpResponse.getBody();
                // The body is read in full and its stream closed before parsing, then decoded as
                // UTF-8.
                byte[] byteString = AppUtils2.readAllBytes(input);
                input.close();
                String stringResponse;
                stringResponse = new String(byteString, "UTF-8");
                try {
                    JSONObject jObject = new JSONObject(stringResponse);
                    // Example: {"data":{"value":true}} gives true, {"data":{}} gives false through
                    // optBoolean, and a "data" that is not an object throws JSONException and
                    // falls through to false.
                    if (jObject.has("data")) {
                        BooleanValueCore result = new BooleanValueCore();
                        result.setData(new BooleanValueInfo(jObject.getJSONObject("data")));
                        return result;
                    }
                } catch (JSONException e) {
                    // A body that is not JSON is only logged here and is still answered with false
                    // rather than an exception.
                    e.printStackTrace();
                }
                // no usable "data" in the response: report false
                BooleanValueCore result = new BooleanValueCore();
                BooleanValueInfo info = new BooleanValueInfo();
                info.setValue(false);
                result.setData(info);
                return result;
            }
        });
    }


}

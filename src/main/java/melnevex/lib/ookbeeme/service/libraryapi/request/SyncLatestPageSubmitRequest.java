/*
 * POSTs to the given URL with the caller's token at version 2 and reads the reply as a
 * SuccessResponse.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;

public class SyncLatestPageSubmitRequest extends AuthenticatedRestRequest<SuccessResponse> {

    public SyncLatestPageSubmitRequest(String cacheDataKey, String url, String token) {
        super(cacheDataKey, SuccessResponse.class, url);
        setAuthorzieToken(token);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public SuccessResponse loadDataFromNetwork() throws Exception {
        // The body is an empty map, so the URL and headers are the only data the server receives.
        Map<String, Object> params = new HashMap<String, Object>();
        return getCustomHeaderRest().postForObject(getUrl(), params, SuccessResponse.class);
    }


}

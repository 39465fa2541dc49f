package melnevex.lib.ookbeeme.helpshift.request;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.helpshift.model.UrlResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

import org.j.c.a.j_2;
import org.j.c.a.q;
import org.j.c.a.v;
import org.j.e.a.l_2;

/**
 * Posts the url to resolve to baseUrl as the "url" parameter and maps the reply to UrlResponse.
 */
public class ResolveUrlRequest extends AuthenticatedRestRequest {

    private String url;

    /**
     * baseUrl is the endpoint called; url only travels in the request parameters.
     */
    public ResolveUrlRequest(final String baseUrl, String url) {
        super(baseUrl, UrlResponse.class, StorageManager.folderName);
        this.url = url;
        this.setTokenVersion(1);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchResolvedUrl();
    }

    public UrlResponse fetchResolvedUrl() throws Exception {
        // Same 60-second setup as ConfigRequest, applied again before every call.
        configureTimeouts(getCustomHeaderRest());
        Map<String, String> params = new HashMap<>();
        params.put("url", url);

        final UrlResponse response = getCustomHeaderRest().a(getUrl(), params,
                UrlResponse.class);
        return response;
    }

    private void configureTimeouts(final l_2 requestFactory) {
        final j_2 requestFactoryBase = requestFactory.a();
        // 60000 ms on either recognised factory type; any other type keeps its own timeouts.
        int timeout = 60000;
        if (requestFactoryBase instanceof q) {
            final q simpleRequestFactory = (q) requestFactoryBase;
            simpleRequestFactory.a(timeout);
            simpleRequestFactory.b(timeout);
        } else if (requestFactoryBase instanceof v) {
            final v httpComponentsRequestFactory = (v) requestFactoryBase;
            httpComponentsRequestFactory.b(timeout);
            httpComponentsRequestFactory.c(timeout);
        }
    }
}

package melnevex.lib.ookbeeme.helpshift.request;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.helpshift.model.UrlResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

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

        final UrlResponse response = getCustomHeaderRest().postForObject(getUrl(), params,
                UrlResponse.class);
        return response;
    }

    private void configureTimeouts(final RestTemplate requestFactory) {
        final ClientHttpRequestFactory requestFactoryBase = requestFactory.getRequestFactory();
        // 60000 ms on either recognised factory type; any other type keeps its own timeouts.
        int timeout = 60000;
        if (requestFactoryBase instanceof HttpComponentsClientHttpRequestFactory) {
            final HttpComponentsClientHttpRequestFactory simpleRequestFactory = (HttpComponentsClientHttpRequestFactory) requestFactoryBase;
            simpleRequestFactory.setConnectTimeout(timeout);
            simpleRequestFactory.setReadTimeout(timeout);
        } else if (requestFactoryBase instanceof SimpleClientHttpRequestFactory) {
            final SimpleClientHttpRequestFactory httpComponentsRequestFactory = (SimpleClientHttpRequestFactory) requestFactoryBase;
            httpComponentsRequestFactory.setConnectTimeout(timeout);
            httpComponentsRequestFactory.setReadTimeout(timeout);
        }
    }
}

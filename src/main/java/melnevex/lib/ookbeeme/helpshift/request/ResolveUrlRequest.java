/*
 * Authenticated POST that asks the endpoint at baseUrl to resolve a given URL and returns a
 * UrlResponse. The constructor keeps the URL to resolve separate from the endpoint URL.
 * fetchResolvedUrl, reached through loadDataFromNetwork, sets connect and read timeouts. It then
 * posts a one-entry map whose "url" key holds the URL to resolve.
 */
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

public class ResolveUrlRequest extends AuthenticatedRestRequest {

    /**
     * The URL sent for resolution, not the endpoint. The endpoint goes to the superclass as
     * baseUrl and is read back through getUrl.
     */
    private String url;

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
        configureTimeouts(getCustomHeaderRest());
        Map<String, String> params = new HashMap<>();
        params.put("url", url);

        return getCustomHeaderRest().postForObject(getUrl(), params,
                UrlResponse.class);
    }

    private void configureTimeouts(final RestTemplate restTemplate) {
        final ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
        // 60000 ms, that is 60 seconds, is used for both the connect and read timeouts.
        int timeout = 60000;
        if (requestFactory instanceof HttpComponentsClientHttpRequestFactory) {
            final HttpComponentsClientHttpRequestFactory httpComponentsRequestFactory = (HttpComponentsClientHttpRequestFactory) requestFactory;
            httpComponentsRequestFactory.setConnectTimeout(timeout);
            httpComponentsRequestFactory.setReadTimeout(timeout);
        } else if (requestFactory instanceof SimpleClientHttpRequestFactory) {
            final SimpleClientHttpRequestFactory simpleRequestFactory = (SimpleClientHttpRequestFactory) requestFactory;
            simpleRequestFactory.setConnectTimeout(timeout);
            simpleRequestFactory.setReadTimeout(timeout);
        }
    }
}

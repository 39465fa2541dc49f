/*
 * Authenticated GET that loads a configuration value as a ConfigResponse. RoboSpice calls
 * loadDataFromNetwork, which delegates to fetchConfig. fetchConfig first sets connect and read
 * timeouts on the request factory behind getCustomHeaderRest, then fetches the URL given to the
 * constructor.
 */
package melnevex.lib.ookbeeme.helpshift.request;

import melnevex.lib.ookbeeme.helpshift.model.ConfigResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

import melnevex.lib.network.StorageManager;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class ConfigRequest extends AuthenticatedRestRequest {

    public ConfigRequest(final String url) {
        super(url, ConfigResponse.class, StorageManager.folderName);
        // Token version 1 is passed to the authenticated base class, as in the other helpshift
        // requests.
        this.setTokenVersion(1);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchConfig();
    }

    public ConfigResponse fetchConfig() throws Exception {
        configureTimeouts(getCustomHeaderRest());
        return getCustomHeaderRest().getForObject(getUrl(), ConfigResponse.class);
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

package melnevex.lib.ookbeeme.helpshift.request;

import melnevex.lib.ookbeeme.helpshift.model.ConfigResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

import melnevex.lib.network.StorageManager;
import org.j.c.a.j_2;
import org.j.c.a.q;
import org.j.c.a.v;
import org.j.e.a.l_2;

/**
 * Fetches a ConfigResponse from the given url using token version 1 and a 60-second timeout.
 */
public class ConfigRequest extends AuthenticatedRestRequest {

    public ConfigRequest(final String url) {
        super(url, ConfigResponse.class, StorageManager.folderName);
        // Token version 1, the same as the other helpshift requests.
        this.setTokenVersion(1);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchConfig();
    }

    public ConfigResponse fetchConfig() throws Exception {
        // Timeouts are applied again before every call.
        configureTimeouts(getCustomHeaderRest());
        final ConfigResponse response = getCustomHeaderRest().a(getUrl(), ConfigResponse.class);
        return response;
    }

    private void configureTimeouts(final l_2 requestFactory) {
        final j_2 requestFactoryBase = requestFactory.a();
        // 60000 ms is 60 seconds, set for both values on either recognised factory type. Any other
        // factory type keeps its own timeouts.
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

/*
 * Fetches a DynamicStoreCore with an HTTP GET on the given URL; the constructor hands the URL and
 * the result class to EtagSpiceRequest.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class DynamicStoreJsonRequest extends EtagSpiceRequest<DynamicStoreCore> {
    public DynamicStoreJsonRequest(String url){
        super(url, DynamicStoreCore.class);
    }

    @Override
    public DynamicStoreCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), DynamicStoreCore.class);
    }
}

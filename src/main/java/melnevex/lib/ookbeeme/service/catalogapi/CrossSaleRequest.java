/*
 * Fetches cross-sale data with one GET through the custom-header client; it neither reads nor
 * writes a local cache, and failures propagate to the caller.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class CrossSaleRequest extends EtagSpiceRequest<CrossSaleCore> {

    public CrossSaleRequest(String url) {
        super(url, CrossSaleCore.class);
    }

    @Override
    public CrossSaleCore loadDataFromNetwork() throws Exception {

        return getCustomHeaderRest().getForObject(getUrl(), CrossSaleCore.class);
    }
}

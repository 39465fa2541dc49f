/*
 * Loads price data from the prebuilt URL, and getCustomHeaderRest maps the response onto
 * PriceCore. The class adds no query parameters or parsing steps of its own.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class PriceJsonRequest extends EtagSpiceRequest<PriceCore>
{
    public PriceJsonRequest(String url)
    {
        super(url, PriceCore.class);
    }
    @Override
    public PriceCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), PriceCore.class, new Object[0]);
    }


}

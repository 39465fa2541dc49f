/*
 * Fetches the magazine metadata JSON at a given URL as a MetaMagazineCore, using the custom-header
 * REST client that EtagSpiceRequest provides.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class MetaMagazineJsonRequest extends EtagSpiceRequest<MetaMagazineCore> {
    public MetaMagazineJsonRequest(String url) {
        super(url, MetaMagazineCore.class);
    }

    @Override
    public MetaMagazineCore loadDataFromNetwork() throws Exception {
        MetaMagazineCore list;
        // There is no catch here, so exceptions from the request or from mapping the response
        // propagate out of loadDataFromNetwork.
        list = getCustomHeaderRest().getForObject(getUrl(), MetaMagazineCore.class);
        return list;
    }
}

/*
 * Fetches the book metadata JSON at a given URL as a MetaBookCore, using the custom-header REST
 * client that EtagSpiceRequest provides.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class MetaBookJsonRequest extends EtagSpiceRequest<MetaBookCore> {

    public MetaBookJsonRequest(String url) {
        super(url, MetaBookCore.class);
    }

    @Override
    public MetaBookCore loadDataFromNetwork() throws Exception {
        MetaBookCore list;
        // Nothing is caught here, so network or parsing failures leave loadDataFromNetwork as
        // exceptions.
        list = getCustomHeaderRest().getForObject(getUrl(), MetaBookCore.class);
        return list;
    }
}

/*
 * Fetches a MetaBookCore with an HTTP GET on the given URL, using the header-carrying REST
 * template that EtagSpiceRequest supplies.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookCore;

public class ListBookIssueInfoJsonRequest extends EtagSpiceRequest<MetaBookCore> {

    public ListBookIssueInfoJsonRequest(String url){
        super(url, MetaBookCore.class);
    }

    @Override
    public MetaBookCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), MetaBookCore.class);
    }

}

/*
 * Fetches a DynamicImageCore with an HTTP GET on the given URL and maps the reply through the
 * custom-header REST template that EtagSpiceRequest supplies.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class DynamicImageJsonRequest extends EtagSpiceRequest<DynamicImageCore> {
    public DynamicImageJsonRequest(String url){
        super(url, DynamicImageCore.class);
    }

    @Override
    public DynamicImageCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), DynamicImageCore.class);
    }
}

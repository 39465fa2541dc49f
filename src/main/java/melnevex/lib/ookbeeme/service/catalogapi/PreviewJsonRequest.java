/*
 * Fetches the preview payload at the URL given at construction. It maps the response onto
 * PreviewCore with the rest template from getCustomHeaderRest and adds no parameters of its own.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class PreviewJsonRequest extends EtagSpiceRequest<PreviewCore> {

    public PreviewJsonRequest(String url)
    {
        super(url, PreviewCore.class);
    }
    @Override
    public PreviewCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), PreviewCore.class, new Object[0]);
    }

}

/*
 * Fetches a WidgetCore with one GET through the custom-header client; loadDataFromNetwork
 * delegates to fetchCore, and errors propagate to the caller.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class WidgetCoreRequest extends EtagSpiceRequest {

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchCore();
    }

    public WidgetCoreRequest(String url) {
        super(url, WidgetCore.class);
    }

    public  WidgetCore fetchCore() throws Exception{
        return getCustomHeaderRest().getForObject(getUrl(), WidgetCore.class);
    }
}

/*
 * fetchList reads one WidgetCore with a GET through the custom-header client, and
 * loadDataFromNetwork returns it; errors propagate to the caller.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class WidgetListRequest extends EtagSpiceRequest {

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchList();
    }

    public WidgetListRequest(String url) {
        super(url, WidgetCore.class);
    }

    public WidgetCore fetchList() throws Exception{
        return getCustomHeaderRest().getForObject(getUrl(), WidgetCore.class);
    }
}

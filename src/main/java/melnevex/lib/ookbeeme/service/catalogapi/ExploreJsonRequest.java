/*
 * Fetches an ExploreCore by HTTP GET on the given URL, built on AuthorRestApi with null passed as
 * its third constructor argument.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

public class ExploreJsonRequest extends AuthorRestApi<ExploreCore> {

    public ExploreJsonRequest(String url){
        super(ExploreCore.class, url, null);
    }

    @Override
    public ExploreCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), ExploreCore.class);
    }
}

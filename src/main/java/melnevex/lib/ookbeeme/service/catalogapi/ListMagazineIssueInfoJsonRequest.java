/*
 * Fetches a ListMagazineIssueCore with an HTTP GET on the given URL; the class is handed to
 * EtagSpiceRequest as the expected result type.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class ListMagazineIssueInfoJsonRequest extends EtagSpiceRequest<ListMagazineIssueCore> {

    public ListMagazineIssueInfoJsonRequest(String url){
        super(url, ListMagazineIssueCore.class);
    }

    @Override
    public ListMagazineIssueCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), ListMagazineIssueCore.class);
    }

}

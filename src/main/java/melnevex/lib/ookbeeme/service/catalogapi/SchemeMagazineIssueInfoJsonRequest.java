package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

/**
 * Fetches an issue record from the prebuilt URL and maps the response onto
 * SchemeMagazineIssueInfoCore through the getCustomHeaderRest template. No parameters are added,
 * so the URL must be complete when the request is constructed.
 */
public class SchemeMagazineIssueInfoJsonRequest extends EtagSpiceRequest<SchemeMagazineIssueInfoCore> {
    public SchemeMagazineIssueInfoJsonRequest(String url)
    {
        super(url, SchemeMagazineIssueInfoCore.class);
    }
    @Override
    public SchemeMagazineIssueInfoCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), SchemeMagazineIssueInfoCore.class, new Object[0]);
    }

}

/*
 * Requests one magazine issue from the URL given at construction and maps the response body to
 * MagazineIssueCore, using the custom-header REST template that EtagSpiceRequest supplies.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class MagazineIssueInfoJsonRequest extends EtagSpiceRequest<MagazineIssueCore> {

	public MagazineIssueInfoJsonRequest(String url) {
		super(url, MagazineIssueCore.class);
	}


	@Override
	public MagazineIssueCore loadDataFromNetwork() throws Exception {
		MagazineIssueCore result = getCustomHeaderRest().getForObject(getUrl(),MagazineIssueCore.class);
		return result;
	}
}

/*
 * Fetches an audio item's revision with one GET to a prebuilt URL and decodes the reply as a
 * RevisionResponse.
 */
package k.audio;

import api.ApiRequest;

public class RevisionRequest extends ApiRequest<RevisionResponse> {
    public RevisionRequest(String url) {
        super(url, RevisionResponse.class);
    }

    @Override
    public RevisionResponse loadDataFromNetwork() throws Exception {
        return loadRevision();
    }

    public RevisionResponse loadRevision() throws Exception {
        return getRestTemplate().getForObject(getUrl(), RevisionResponse.class, new Object[0]);
    }
}

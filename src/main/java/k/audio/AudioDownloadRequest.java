/*
 * Performs one GET on the URL it was given and decodes the JSON reply into an AuthorCore.
 */
package k.audio;

import api.ApiRequest;
import melnevex.lib.ookbeeme.service.request.AuthorCore;

public class AudioDownloadRequest extends ApiRequest<AuthorCore> {

    public AudioDownloadRequest(String url) {
        super(url, AuthorCore.class);
    }

    @Override
    public AuthorCore loadDataFromNetwork() throws Exception {
        return loadDownload();
    }

    /**
     * Any HTTP or conversion failure from the RestTemplate call propagates as an exception.
     */
    public AuthorCore loadDownload() throws Exception {
        return getRestTemplate().getForObject(getUrl(), AuthorCore.class, new Object[0]);
    }
}

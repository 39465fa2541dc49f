/*
 * Fetches an audio item's chapter list with a single GET, decoded as a ChapterItemsResponse.
 */
package k.audio;

import api.ApiRequest;
import melnevex.lib.ookbeeme.service.request.ChapterItemsResponse;

public class AudioChaptersRequest extends ApiRequest<ChapterItemsResponse> {

    public AudioChaptersRequest(String url) {
        super(url, ChapterItemsResponse.class);
    }

    @Override
    public ChapterItemsResponse loadDataFromNetwork() throws Exception {
        return loadChapters();
    }

    public ChapterItemsResponse loadChapters() throws Exception {
        // No URI variables are passed, so the URL must already be fully built.
        return getRestTemplate().getForObject(getUrl(), ChapterItemsResponse.class, new Object[0]);
    }
}

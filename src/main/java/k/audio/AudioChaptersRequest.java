package k.audio;

import api.ApiRequest;
import melnevex.lib.ookbeeme.service.request.AudioChaptersResponse;

public class AudioChaptersRequest extends ApiRequest<AudioChaptersResponse> {

    public AudioChaptersRequest(String url) {
        super(url, AudioChaptersResponse.class);
    }

    @Override
    public AudioChaptersResponse loadDataFromNetwork() throws Exception {
        return loadChapters();
    }

    /**
     * Fetches the chapters from the URL fixed at construction; any failure propagates as the
     * thrown exception.
     */
    public AudioChaptersResponse loadChapters() throws Exception {
        AudioChaptersResponse response = getRestTemplate().getForObject(getUrl(), AudioChaptersResponse.class, new Object[0]);
        return response;
    }
}

/*
 * Runs a GET on the URL given at construction through EtagSpiceRequest's header-carrying rest
 * template and binds the body to AudioResponse.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

/**
 * GET of one audiobook of the audio catalog.
 */
public class AudioRequest extends EtagSpiceRequest<AudioResponse> {

	public AudioRequest(String url) {
		super(url, AudioResponse.class);
	}

	@Override
	public AudioResponse loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(getUrl(), AudioResponse.class);
	}
}

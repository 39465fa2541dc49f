/*
 * Fetches the audio metadata JSON at a given URL as a MetaAudioCore, using the custom-header REST
 * client that EtagSpiceRequest provides.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class MetaAudioJsonRequest extends EtagSpiceRequest<MetaAudioCore> {

    public MetaAudioJsonRequest(String url) {
        super(url, MetaAudioCore.class);
    }

    @Override
    public MetaAudioCore loadDataFromNetwork() throws Exception {
        MetaAudioCore list;
        // There is no catch here, so a failure in the GET or in parsing is thrown out of
        // loadDataFromNetwork.
        list = getCustomHeaderRest().getForObject(getUrl(), MetaAudioCore.class);

        return list;
    }
}

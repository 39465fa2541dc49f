/*
 * Authenticated GET for the vendor channel response using token version 2. RoboSpice calls
 * loadDataFromNetwork, which delegates to fetchVendorChannels.
 */
package melnevex.lib.ookbeeme.service.paymentchannel.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.paymentchannel.model.VendorChannelResponse;

public class VendorChannelRequest extends AuthenticatedRestRequest {
    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchVendorChannels();
    }

    public VendorChannelRequest(String url, String accessToken) {
        super(url, VendorChannelResponse.class, accessToken);
        setTokenVersion(2);
    }

    public VendorChannelResponse fetchVendorChannels() throws Exception {
        // No URL variables are passed, so getUrl is sent as is.
        return getCustomHeaderRest().getForObject(getUrl(), VendorChannelResponse.class, new Object[0]);
    }
}

/*
 * Builds a RoboSpice request for the caller's vendor payment channel by appending a fixed path to
 * the payment center base URL and passing the access token to VendorChannelRequest.
 */
package melnevex.lib.ookbeeme.service.paymentchannel;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.service.paymentchannel.model.VendorChannelResponse;
import melnevex.lib.ookbeeme.service.paymentchannel.request.VendorChannelRequest;

public class VendorChannelService {

    private String getBaseUrl(){
        return ServiceUrls.getPaymentCenterServiceUrl();
    }

    public SpringAndroidSpiceRequest<VendorChannelResponse> createVendorChannelRequest(String accessToken) {
        // The path has no leading slash, so the base URL must end with one.
        String url = getBaseUrl() + "payment/vendor/me/channel";
        return new VendorChannelRequest(url, accessToken);
    }

}

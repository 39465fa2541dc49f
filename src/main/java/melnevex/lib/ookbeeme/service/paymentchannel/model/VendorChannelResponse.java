package melnevex.lib.ookbeeme.service.paymentchannel.model;

import melnevex.lib.loader.model.BaseResponse;

/**
 * Exists to bind BaseResponse's payload type to VendorChannel for JSON mapping.
 */
public class VendorChannelResponse extends BaseResponse<VendorChannel> {

}

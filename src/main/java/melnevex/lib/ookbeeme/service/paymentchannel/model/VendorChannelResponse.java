/*
 * Typed response whose ApiResponse payload is a single VendorChannel.
 */
package melnevex.lib.ookbeeme.service.paymentchannel.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class VendorChannelResponse extends ApiResponse<VendorChannel> {

}

package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a PurchasablePlans.
 */
public class PurchasablePlansCore extends ApiResponse<PurchasablePlans> {
}

package melnevex.lib.ookbeeme.service.userapi.redeem;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.userapi.SuccessInfo;

/**
 * ApiResponse typed to carry a SuccessInfo.
 */
public class RedeemMeOnlyCore extends ApiResponse<SuccessInfo> {
}

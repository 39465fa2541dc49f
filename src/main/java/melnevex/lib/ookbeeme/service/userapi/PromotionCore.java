package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a PromotionInfo.
 */
public class PromotionCore extends ApiResponse<PromotionInfo> {
}

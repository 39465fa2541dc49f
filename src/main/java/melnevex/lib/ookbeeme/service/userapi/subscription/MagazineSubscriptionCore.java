package melnevex.lib.ookbeeme.service.userapi.subscription;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.userapi.SuccessInfo;

/**
 * ApiResponse typed to carry a SuccessInfo.
 */
public class MagazineSubscriptionCore extends ApiResponse<SuccessInfo> {
}

package melnevex.lib.ookbeeme.service.userapi.subscription;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a SubscriptionList.
 */
public class MagazineSubscriptionListCore extends ApiResponse<SubscriptionList> {
}

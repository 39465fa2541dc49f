package melnevex.lib.ookbeeme.service.userapi.plan;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.userapi.subscription.SubscriptionList;

/**
 * ApiResponse typed to carry a SubscriptionList.
 */
public class SubscriptionCore extends ApiResponse<SubscriptionList> {
}

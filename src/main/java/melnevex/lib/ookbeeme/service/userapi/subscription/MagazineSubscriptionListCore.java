package melnevex.lib.ookbeeme.service.userapi.subscription;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.userapi.entry.SubscriptionList;

/**
 * ApiResponse typed to carry a SubscriptionList.
 */
public class MagazineSubscriptionListCore extends ApiResponse<SubscriptionList> {
}

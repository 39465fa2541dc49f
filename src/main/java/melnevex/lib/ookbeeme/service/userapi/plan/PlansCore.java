package melnevex.lib.ookbeeme.service.userapi.plan;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a PlansInfo.
 */
public class PlansCore extends ApiResponse<PlansInfo> {
}

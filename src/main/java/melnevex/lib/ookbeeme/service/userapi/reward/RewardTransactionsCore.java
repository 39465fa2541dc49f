package melnevex.lib.ookbeeme.service.userapi.reward;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a java.util.Map<String, Object>.
 */
public class RewardTransactionsCore extends ApiResponse<java.util.Map<String, Object>> {
}

package melnevex.lib.ookbeeme.service.userapi.reward;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.userapi.TokenValue;

/**
 * ApiResponse typed to carry a TokenValue.
 */
public class ReferralCore extends ApiResponse<TokenValue> {
}

package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Response envelope typed to TokenValue, giving Jackson a concrete target class.
 */
public class TokenValueResponse extends ApiResponse<TokenValue> {
}

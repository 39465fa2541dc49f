/*
 * Fixes TokenValue as the payload type of the generic ApiResponse.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class TokenValueResponse extends ApiResponse<TokenValue> {

}

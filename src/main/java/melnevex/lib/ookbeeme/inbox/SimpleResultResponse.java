/*
 * Response envelope whose payload is a SimpleResult holding a success flag and a message.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class SimpleResultResponse extends ApiResponse<SimpleResult> {

}

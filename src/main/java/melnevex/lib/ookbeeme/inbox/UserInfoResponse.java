/*
 * Response envelope whose payload is the SenderInfo of a message sender.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class UserInfoResponse extends ApiResponse<SenderInfo> {

}

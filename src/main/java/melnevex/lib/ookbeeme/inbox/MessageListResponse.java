/*
 * Response envelope whose payload is a MessageList of inbox messages.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class MessageListResponse extends ApiResponse<MessageList> {

}

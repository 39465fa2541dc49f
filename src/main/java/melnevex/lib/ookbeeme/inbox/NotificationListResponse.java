/*
 * Response envelope whose payload is a NotificationList.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class NotificationListResponse extends
		ApiResponse<NotificationList> {

}

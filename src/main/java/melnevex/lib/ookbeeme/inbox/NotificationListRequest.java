/*
 * Fetches notifications with an authenticated GET and parses them into a NotificationListResponse.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

public class NotificationListRequest extends AuthenticatedRestRequest<NotificationListResponse> {


	private String key;
	private String code;

	@Override
	public NotificationListResponse loadDataFromNetwork() throws Exception {
		return fetchNotificationList();
	}

    /**
     * The app code goes to the base constructor; the auth token, token version and device id are
     * then set through the base setters before the request runs.
     */
    public NotificationListRequest(String url, String appCode, String authToken,
			int tokenVersion, String deviceId) {
		super(url, NotificationListResponse.class, appCode);
		setAuthorzieToken(authToken);
		setTokenVersion(tokenVersion);
		setDeviceId(deviceId);
	}

	public NotificationListResponse fetchNotificationList() throws Exception {
		return (NotificationListResponse) getCustomHeaderRest().getForObject(getUrl(), NotificationListResponse.class);
	}

}

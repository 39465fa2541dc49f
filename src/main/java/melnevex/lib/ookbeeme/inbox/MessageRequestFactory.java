/*
 * Builds the RoboSpice requests for the message service by joining the service base URL with fixed
 * path pieces and caller values, then handing the URL and credentials to the matching request
 * class. User-scoped requests carry the app code, token and token version, while app-wide ones
 * pass null credentials and version 0. Every request gets the device agent as its device id. No
 * argument is escaped or checked, so callers must pass URL-safe values.
 */
package melnevex.lib.ookbeeme.inbox;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.AppUtils2;
import melnevex.lib.loader.ServiceUrls;

public class MessageRequestFactory {

	private static final String userPath = "/user/";
	private static final String messagePath = "/message";
	private static final String appMessagePath = "/appmessage";
	private static final String messagesPath = "/messages";
	private static final String appPath = "app/";
	private static final String notificationsPath = "/notifications/";
	private static final String afterIdParam = "?afterId=";
	private static final String lengthParam = "&length=";
	private static final String limitParam = "?limit=";
	private static final String comma = ",";
	private static final String slash = "/";
	private static final String ampersand = "&";
	private static final String questionMark = "?";
	private static final String autoDisplayOnlyParam = "autoDisplayOnly=";
	private static final String newMessageCountPath = "/newmessagecount";
	private static final String readPath = "/read";
	private static final String senderPath = "sender/";
	private static final String unreadCountPath = "/unreadcount";

	/**
	 * The base URL is read on every call, so a change to it applies to every request built
	 * afterwards.
	 */
	private String getBaseUrl() {
		return ServiceUrls.getMessageServiceUrl();
	}

	// ////////////////////////////////////////////////////////////
	// Sender
	// ////////////////////////////////////////////////////////////

	public SpringAndroidSpiceRequest<UserInfoResponse> getSenderInfoRequest(
			String senderId) {
		// Builds base + sender/ + senderId with no credentials. senderPath and appPath have no
		// leading slash, so the base URL is expected to end with one.
		return new SenderInfoRequest(getBaseUrl() + senderPath + senderId,
				null, null, 0, AppUtils2.getDeviceAgent());
	}

	// ////////////////////////////////////////////////////////////
	// Message
	// ////////////////////////////////////////////////////////////
	public SpringAndroidSpiceRequest<MessageListResponse> getUserMessageListRequest(
			String appCode, String userId, String token, String firstTime,
			String lastTime, int limit, int tokenVersion, boolean autoDisplayOnly) {
		// For appCode A, userId 7, firstTime t1, lastTime t2, limit 20 and autoDisplayOnly true,
		// the URL ends in app/A/user/7/messages/t1,t2?limit=20&autoDisplayOnly=true.
		return new MessageListRequest(getBaseUrl() + appPath + appCode
				+ userPath + userId + messagesPath + slash + firstTime + comma
				+ lastTime + limitParam + limit + ampersand
				+ autoDisplayOnlyParam + autoDisplayOnly, appCode, token,
				tokenVersion, AppUtils2.getDeviceAgent());
	}

	public SpringAndroidSpiceRequest<MessageListResponse> getMessageListRequest(
			String appCode, String firstTime,
			String lastTime, int limit, boolean autoDisplayOnly) {
		// Uses the same layout as the user variant minus the user segment, e.g.
		// app/A/messages/t1,t2?limit=20&autoDisplayOnly=false, and sends no app code, token or
		// version.
		return new MessageListRequest(getBaseUrl() + appPath + appCode
				+ messagesPath + slash + firstTime + comma + lastTime
				+ limitParam + limit + ampersand + autoDisplayOnlyParam
				+ autoDisplayOnly, null, null, 0,
				AppUtils2.getDeviceAgent());
	}

	public SpringAndroidSpiceRequest<ValueInfoResponse> getNewMessageCountRequest(
			String appCode, int lastId) {
		// For appCode A and lastId 42 the URL ends in app/A/message/42/newmessagecount, and the
		// reply wraps a single integer.
		return new DeviceValueInfoRequest(getBaseUrl() + appPath + appCode
				+ messagePath + slash + lastId + newMessageCountPath, null,
				null, 0, AppUtils2.getDeviceAgent());
	}

	public SpringAndroidSpiceRequest<ValueInfoResponse> getUserNewMessageCountRequest(
			String appCode, String userId, String token, int lastId,
			int tokenVersion) {
		return new DeviceValueInfoRequest(getBaseUrl() + appPath + appCode
				+ userPath + userId + messagePath + slash + lastId
				+ newMessageCountPath, appCode, token, tokenVersion,
				AppUtils2.getDeviceAgent());
	}

	public SpringAndroidSpiceRequest<SimpleResultResponse> getReadMessageRequest(
			String appCode, String userId, String token, int id,
			int tokenVersion) {
		// Built with ApiDataLoader on app/A/user/U/message/ID/read, carrying the user's
		// credentials.
		return new ApiDataLoader(getBaseUrl() + appPath + appCode + userPath
				+ userId + messagePath + slash + id + readPath, appCode, token,
				tokenVersion, AppUtils2.getDeviceAgent());
	}

	public SpringAndroidSpiceRequest<SimpleResultResponse> getReadAppMessageRequest(
			String appCode, String token, int id, int tokenVersion) {
		// Uses the literal user id 0 and the appmessage segment, so id 5 in app A gives
		// app/A/user/0/appmessage/5/read.
		return new ApiDataLoader(getBaseUrl() + appPath + appCode + userPath
				+ "0" + appMessagePath + slash + id + readPath, appCode, token,
				tokenVersion, AppUtils2.getDeviceAgent());
	}

	// ////////////////////////////////////////////////////////////
	// Notification
	// ////////////////////////////////////////////////////////////
	public SpringAndroidSpiceRequest<NotificationListResponse> getNotificationListRequest(
			String appCode, String userId, String token, String firstTime,
			String lastTime, int limit, int tokenVersion) {
		// notificationsPath already ends with a slash, so the time range follows it directly:
		// app/A/user/U/notifications/t1,t2?limit=N. This URL has no autoDisplayOnly parameter.
		return new NotificationListRequest(getBaseUrl() + appPath + appCode
				+ userPath + userId + notificationsPath + firstTime + comma
				+ lastTime + limitParam + limit, appCode, token, tokenVersion,
				AppUtils2.getDeviceAgent());
	}
}

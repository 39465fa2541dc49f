/*
 * Fetches a message list with an authenticated GET and parses it into a MessageListResponse.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

public class MessageListRequest extends
		AuthenticatedRestRequest<MessageListResponse> {

	private String key;
	private String code;

	@Override
	public MessageListResponse loadDataFromNetwork() throws Exception {
		return fetchMessageList();
	}

	/**
	 * key goes to the base class as the app code and code is set as the authorization token; the
	 * factory passes the app code and the user token in those positions.
	 */
	public MessageListRequest(String url, String key, String code,
			int tokenVersion, String deviceId) {
		super(url, MessageListResponse.class, key);
		setAuthorzieToken(code);
		setTokenVersion(tokenVersion);
		setDeviceId(deviceId);
	}

	public MessageListResponse fetchMessageList() throws Exception {
		return (MessageListResponse) getCustomHeaderRest().getForObject(getUrl(),
				MessageListResponse.class);
	}
}

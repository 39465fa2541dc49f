/*
 * Fetches sender details with an authenticated GET and parses them into a UserInfoResponse, whose
 * payload is SenderInfo.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

public class SenderInfoRequest extends AuthenticatedRestRequest<UserInfoResponse> {
	
	@Override
	public UserInfoResponse loadDataFromNetwork() throws Exception {
		return fetchSenderInfo();
	}

	/**
	 * The factory passes a null app code and token with version 0, so only the device id is
	 * supplied.
	 */
	public SenderInfoRequest(String url, String appCode, String token, int tokenVersion, String deviceId) {
		super(url, UserInfoResponse.class, appCode);
		setAuthorzieToken(token);
		setTokenVersion(tokenVersion);
		setDeviceId(deviceId);
	}

	public UserInfoResponse fetchSenderInfo() throws Exception {
		return (UserInfoResponse) getCustomHeaderRest().getForObject(getUrl(), UserInfoResponse.class);
	}

}

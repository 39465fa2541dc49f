/*
 * Sends an authenticated GET to the given URL and returns the body parsed as a ValueInfoResponse,
 * which wraps a single integer.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

public class DeviceValueInfoRequest extends
		AuthenticatedRestRequest<ValueInfoResponse> {
	
	@Override
	public ValueInfoResponse loadDataFromNetwork() throws Exception {
		return fetchDeviceValueInfo();
	}

	/**
	 * appCode goes to the base constructor, and the token, token version and device id are set on
	 * the base before any fetch runs.
	 */
	public DeviceValueInfoRequest(String url, String appCode, String token, int tokenVersion, String deviceId) {
		super(url, ValueInfoResponse.class, appCode);
		setAuthorzieToken(token);
		setTokenVersion(tokenVersion);
		setDeviceId(deviceId);
	}

	public ValueInfoResponse fetchDeviceValueInfo() throws Exception {
		return (ValueInfoResponse) getCustomHeaderRest().getForObject(getUrl(),
				ValueInfoResponse.class);
	}

}

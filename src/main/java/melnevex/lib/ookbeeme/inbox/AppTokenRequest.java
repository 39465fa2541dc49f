/*
 * Posts the app code and token key to the request URL as a two-entry map and returns the reply
 * parsed as a NotificationListResponse. loadDataFromNetwork only delegates to fetchAppToken, so
 * the request framework and direct callers follow the same path.
 */
package melnevex.lib.ookbeeme.inbox;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class AppTokenRequest extends EtagSpiceRequest<NotificationListResponse> {
	
	private String appCode;
	private String tokenKey;

	@Override
	public NotificationListResponse loadDataFromNetwork() throws Exception {
		return fetchAppToken();
	}
	
	public AppTokenRequest(String url, String appCode, String tokenKey) {
		super(url, NotificationListResponse.class);
		this.appCode = appCode;
		this.tokenKey = tokenKey;
	}
	
	public NotificationListResponse fetchAppToken() throws Exception {
		Map<String, String> data = new HashMap<String, String>();
		data.put("AppCode", appCode);
		data.put("TokenKey", tokenKey);
		return (NotificationListResponse) getCustomHeaderRest().postForObject(getUrl(), data, NotificationListResponse.class);
	}
}

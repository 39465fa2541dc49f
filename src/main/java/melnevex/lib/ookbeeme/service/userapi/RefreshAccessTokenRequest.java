package melnevex.lib.ookbeeme.service.userapi;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

/**
 * Trades the refresh token for a new access token: POSTs the old access token, the refresh token,
 * the app id and the device id. The reply's data is the new AuthSession.
 */
public class RefreshAccessTokenRequest extends EtagSpiceRequest<RefreshResponse> {
    private String oldAccessToken;
    private String refreshToken;
    private String appId;
    private String deviceId;

    public RefreshAccessTokenRequest(String url, String oldAccessToken, String refreshToken, String appId, String deviceId) {
        super(url, RefreshResponse.class);
        this.oldAccessToken = oldAccessToken;
        this.refreshToken = refreshToken;
        this.appId = appId;
        this.deviceId = deviceId;
    }

    @Override
    public RefreshResponse loadDataFromNetwork() throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("accessToken", oldAccessToken);
        body.put("refreshToken", refreshToken);
        body.put("appId", appId);
        body.put("deviceId", deviceId);
        return getCustomHeaderRest().postForObject(getUrl(), body, RefreshResponse.class);
    }
}

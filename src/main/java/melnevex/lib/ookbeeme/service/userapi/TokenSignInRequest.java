/*
 * Signs in with an access token and app id through a POST and returns a LoginResponse. Like
 * LoginRequest, it draws a random clientPrivatePin when constructed, sends it in the body and
 * copies it into the response data afterwards. A null appCode falls back to AppConfig's app id,
 * and deviceId is built from StorageManager's storage label.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.network.StorageManager;
import melnevex.lib.v3.app.AppConfig;

public class TokenSignInRequest
    extends EtagSpiceRequest<LoginResponse>
{
    private String nonce;
    private String accessToken;
    private String appId;
    private String appCode;
    private int clientPrivatePin;
    private String platform;

    private String additionalAppCode;

    public TokenSignInRequest(String url, String nonce, String accessToken, String appId,
                              String platform, String appCode,
                              String additionalAppCode)
    {
        super(url, LoginResponse.class);

        this.nonce = nonce;
        this.accessToken = accessToken;
        this.appId = appId;
        this.appCode = appCode;
        // Fixed per object and non-negative except for Integer.MIN_VALUE, which Math.abs leaves
        // negative.
        this.clientPrivatePin = Math.abs(new SecureRandom().nextInt());
        this.platform = platform;
        this.additionalAppCode = additionalAppCode;
    }

    public LoginResponse requestTokenSignIn()
        throws Exception
    {
        Map<String, Object> postParam = new HashMap<String, Object>();
        postParam.put("accessToken", accessToken);
        postParam.put("appId", appId);
        postParam.put("nonce", nonce);

        // The fallback is read when the request runs, not when it is built.
        if(appCode == null)
        {
            postParam.put("appCode", AppConfig.getInstance().getAppId());
        }
        else
        {
            postParam.put("appCode", appCode);
        }

        // Example: a storage label "s1" gives deviceId "deva/s1".
        postParam.put("deviceId", "deva/" + StorageManager.storageLabel);
        postParam.put("clientPrivatePin", clientPrivatePin);
        postParam.put("platform", platform);

        if(additionalAppCode != null)
        {
            List<String> additionalAppCodes = new ArrayList<String>();
            additionalAppCodes.add(additionalAppCode);
            postParam.put("additionalAppCodes", additionalAppCodes.toArray(new String[additionalAppCodes.size()]));
        }

        LoginResponse result = getCustomHeaderRest().postForObject(getUrl(), postParam, LoginResponse.class);
        // The reply is mapped first, then the pin that was sent is stored on its data. A reply
        // with null data throws here.
        result.getData().setClientPrivatePin(clientPrivatePin);
        return result;
    }

    @Override
    public LoginResponse loadDataFromNetwork()
        throws Exception
    {
        return requestTokenSignIn();
    }
}

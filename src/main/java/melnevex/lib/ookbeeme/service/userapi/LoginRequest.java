/*
 * Logs in with a user name and password through a POST and returns a LoginResponse. The
 * constructor draws a random clientPrivatePin. requestLogin sends that pin along with a salted
 * password hash and the device, app and platform fields, then writes the same pin into the
 * response data so the caller gets back the value that was sent.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.HashUtils;
import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class LoginRequest
    extends EtagSpiceRequest<LoginResponse>
{
    private String userName;
    private String password;
    private int clientPrivatePin;
    private String deviceId;
    private String nonce;
    private String platform;

    private String appCode;
    private String additionalAppCode;

    public LoginRequest(String url, String userName,
                        String password,
                        String deviceId,
                        String nonce,
                        String platform,
                        String appCode,
                        String additionalAppCode)
    {
        super(url, LoginResponse.class);

        this.userName = userName;
        this.password = password;
        // Drawn once per object, so re-running the same request resends the same pin. Math.abs
        // makes it non-negative except for Integer.MIN_VALUE, whose absolute value is itself.
        this.clientPrivatePin = Math.abs(new SecureRandom().nextInt());
        this.deviceId = deviceId;
        this.nonce = nonce;
        this.platform = platform;

        this.appCode = appCode;
        this.additionalAppCode = additionalAppCode;
    }

    public LoginResponse requestLogin()
        throws Exception
    {
        Map<String, Object> postParam = new HashMap<String, Object>();
        postParam.put("userName", userName);
        postParam.put("nonce", nonce);

        // Only the two-level hash goes into the body, never the raw password. The nonce is sent
        // both alone and inside the hash.
        String passwordHash = buildPasswordHash(userName, password, nonce);
        postParam.put("passwordHash", passwordHash);
        postParam.put("clientPrivatePin", clientPrivatePin);
        postParam.put("deviceId", deviceId);
        postParam.put("appCode", appCode);
        postParam.put("platform", platform);

        if(additionalAppCode != null)
        {
            List<String> additionalAppCodes = new ArrayList<String>();
            additionalAppCodes.add(additionalAppCode);
            // A one-element array holding additionalAppCode. When additionalAppCode is null the
            // key is left out.
            postParam.put("additionalAppCodes", additionalAppCodes.toArray(new String[0]));
        }

        LoginResponse result = getCustomHeaderRest().postForObject(getUrl(), postParam, LoginResponse.class);
        // Runs only after postForObject has mapped the reply. A reply whose data maps to null
        // makes this line throw.
        result.getData().setClientPrivatePin(clientPrivatePin);
        return result;
    }

    /**
     * SHA-256 over UTF-8 bytes, hex-encoded. Any exception is swallowed and the initial empty
     * string is returned.
     */
    private static String sha256Hex(String value)
    {
        String hash = "";
        try
        {
            byte[] bytes = value.getBytes("UTF-8");
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            bytes = messageDigest.digest(bytes);

            hash = HashUtils.toHex(bytes);
        }
        catch (Exception e)
        {

        }
        return hash;
    }

    private static String buildPasswordHash(String loginId, String password, String nonce)
    {
        String firstLevel = sha256Hex(password +  "|" + loginId.toLowerCase());
        // Example: user "Bob", password "pw" and nonce "n2" give sha256Hex("BOB|" +
        // sha256Hex("pw|bob") + "|n2"). Only the second level depends on the nonce.
        String secondLevel = sha256Hex(loginId.toUpperCase() + "|" + firstLevel + "|" + nonce);
        return secondLevel;
    }

    @Override
    public LoginResponse loadDataFromNetwork()
        throws Exception
    {
        return requestLogin();
    }
}

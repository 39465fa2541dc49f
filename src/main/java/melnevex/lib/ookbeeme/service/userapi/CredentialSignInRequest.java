/*
 * Signs in with social and melnevex credentials in one POST and returns the mapped
 * UserResultRequest. The constructor only stores its arguments. requestCredentialSignIn builds
 * nested maps for the body, choosing between an access token and a nonce-salted password hash, and
 * adds a one-element additionalAppCodes array only when additionalAppCode is set. The hashing
 * helpers compute the same value as those in LoginRequest for the same name, password and nonce.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.HashUtils;
import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.UserResultRequest;
import AppLog.Logger;

public class CredentialSignInRequest
    extends EtagSpiceRequest<UserResultRequest>
{
    private boolean useAccessToken;
    private String accessToken;
    private String facebookAccessToken;
    private String facebookAppId;
    private String userName;
    private String melnevexPassword;
    private String nonce;
    private String additionalAppCode;

    public CredentialSignInRequest(String url, String facebookAccessToken, String accessToken,
                                   String facebookAppId, String userName, String melnevexPassword,
                                   String nonce, String additionalAppCode, boolean useAccessToken)
    {
        super(url, UserResultRequest.class);
        this.useAccessToken = useAccessToken;

        this.accessToken = accessToken;
        this.facebookAccessToken = facebookAccessToken;
        this.facebookAppId = facebookAppId;
        this.userName = userName;
        this.melnevexPassword = melnevexPassword;
        this.nonce = nonce;
        this.additionalAppCode = additionalAppCode;
    }

    public UserResultRequest requestCredentialSignIn()
        throws Exception
    {
        Map<String, Object> postParam = new HashMap<String, Object>();
        Map<String, Object> facebookCredential = new HashMap<String, Object>();
        Map<String, Object> melnevexCredential = new HashMap<String, Object>();
        facebookCredential.put("accessToken", facebookAccessToken);
        facebookCredential.put("appId", facebookAppId);
        melnevexCredential.put("userName", userName);
        // Starts as the raw password, but both branches below overwrite it, so the raw password
        // never reaches the body.
        String passwordHash = melnevexPassword;

        // With a token, melnevexCredential holds the token and passwordHash is null. Without one, it
        // holds a hash of userName, password and nonce. Body shape:
        // {"facebookCredential":{"accessToken","appId"},"melnevexCredential":{"userName","passwordHash"[,"accessToken"]},"nonce"}.
        if(useAccessToken)
        {
            melnevexCredential.put("accessToken", accessToken);
            passwordHash = null;
        }
        else
        {
            passwordHash = buildPasswordHash(userName, melnevexPassword, nonce);
        }
        melnevexCredential.put("passwordHash", passwordHash);

        postParam.put("facebookCredential", facebookCredential);
        postParam.put("melnevexCredential", melnevexCredential);
        postParam.put("nonce", nonce);

        // A null additionalAppCode leaves the key out of the body entirely instead of sending
        // null.
        if(additionalAppCode != null)
        {
            List<String> additionalAppCodes = new ArrayList<String>();
            additionalAppCodes.add(additionalAppCode);
            postParam.put("additionalAppCodes", additionalAppCodes.toArray(new String[additionalAppCodes.size()]));
        }

        // getCustomHeaderRest serializes the nested maps. facebookCredential is always included,
        // holding whatever values were passed in, even null ones.
        UserResultRequest result = getCustomHeaderRest().postForObject(getUrl(), postParam, UserResultRequest.class);
        return result;
    }

    @Override
    public UserResultRequest loadDataFromNetwork()
        throws Exception
    {
        return requestCredentialSignIn();
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and hex-encodes them through HashUtils. Any exception is
     * logged and yields an empty string, which is then fed into the next hashing level.
     */
    private static String sha256Hex(String value)
    {
        String hash;
        try
        {
            byte[] bytes = value.getBytes("UTF-8");
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            bytes = messageDigest.digest(bytes);

            hash = HashUtils.toHex(bytes);
        }
        catch (Exception e)
        {
            Logger.debug("MelnevexService", "error hash");
            hash = "";
        }
        return hash;
    }

    /**
     * loginId must be non-null, because it is lower- and upper-cased. This runs only on the
     * password branch, so a token sign-in with a null userName never reaches it.
     */
    private static String buildPasswordHash(String loginId, String password, String nonce)
    {
        // Example: userName "Ann", password "pw" and nonce "n1" hash "pw|ann" first, then hash
        // "ANN|" + that hex + "|n1". A different nonce changes the result, while the first level
        // stays the same.
        String firstLevel = sha256Hex(password +  "|" + loginId.toLowerCase());
        String secondLevel = sha256Hex(loginId.toUpperCase() + "|" + firstLevel + "|" + nonce);
        return secondLevel;
    }
}

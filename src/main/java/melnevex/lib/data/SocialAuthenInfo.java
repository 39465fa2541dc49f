package melnevex.lib.data;

/**
 * What a sign-in through Facebook hands to the book service: the access token and its signature.
 */
public class SocialAuthenInfo {

    private final String accessToken;
    private final String signature;

    public SocialAuthenInfo(String accessToken, String signature) {
        this.accessToken = accessToken;
        this.signature = signature;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSignature() {
        return signature;
    }
}

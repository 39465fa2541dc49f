package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The answer to a sign-in at the book service: the user and the session it opened.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class AuthenUserInfo {

    private final JSONObject json;

    public AuthenUserInfo(JSONObject json) {
        this.json = json;
    }

    public String getUserId() {
        return json.optString("UserId", null);
    }

    public String getUserName() {
        return json.optString("UserName", null);
    }

    public String getSessionToken() {
        return json.optString("SessionToken", null);
    }

    public JSONObject parseToJson() {
        return json;
    }
}

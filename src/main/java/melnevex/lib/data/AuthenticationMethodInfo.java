package melnevex.lib.data;

import org.json.JSONObject;

/**
 * How the book service wants a password hashed for one account: the method number and its salt.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class AuthenticationMethodInfo {

    private final JSONObject json;

    public AuthenticationMethodInfo(JSONObject json) {
        this.json = json;
    }

    public int getMethod() {
        return json.optInt("Method");
    }

    public String getSalt() {
        return json.optString("Salt", null);
    }

    public JSONObject parseToJson() {
        return json;
    }
}

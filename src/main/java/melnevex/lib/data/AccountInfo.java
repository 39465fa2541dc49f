package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The signed-in account as the book service returns it (GetAccountInfo, the "d" object).
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class AccountInfo {

    private final JSONObject json;

    public AccountInfo(JSONObject json) {
        this.json = json;
    }

    public String getUserName() {
        return json.optString("UserName", null);
    }

    public String getEmail() {
        return json.optString("Email", null);
    }

    public JSONObject parseToJson() {
        return json;
    }
}

package melnevex.lib.data;

import org.json.JSONObject;

/**
 * One subscription the user holds.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class UserSubscriptionInfo {

    private final JSONObject json;

    public UserSubscriptionInfo(JSONObject json) {
        this.json = json;
    }

    public String getMagazineCode() {
        return json.optString("MagazineCode", null);
    }

    public JSONObject parseToJson() {
        return json;
    }
}

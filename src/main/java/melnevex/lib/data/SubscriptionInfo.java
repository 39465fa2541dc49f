package melnevex.lib.data;

import org.json.JSONObject;

/**
 * One subscription option of a magazine.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class SubscriptionInfo {

    private final JSONObject json;

    public SubscriptionInfo(JSONObject json) {
        this.json = json;
    }

    public String getMagazineCode() {
        return json.optString("MagazineCode", null);
    }

    public JSONObject parseToJson() {
        return json;
    }
}

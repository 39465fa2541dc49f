package melnevex.lib.data.tk;

import org.json.JSONObject;

/**
 * A subscription plan of the lending service.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class SubscriptionPlanInfo {

    private final JSONObject json;

    public SubscriptionPlanInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

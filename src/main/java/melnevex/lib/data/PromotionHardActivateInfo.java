package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The answer to activating a promotion.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class PromotionHardActivateInfo {

    private final JSONObject json;

    public PromotionHardActivateInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

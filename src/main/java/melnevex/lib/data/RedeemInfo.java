package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The answer to redeeming a product code.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class RedeemInfo {

    private final JSONObject json;

    public RedeemInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The answer of the Buqu payment service.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class BuquPaymentInfo {

    private final JSONObject json;

    public BuquPaymentInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

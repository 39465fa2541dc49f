package melnevex.lib.data.tk;

import org.json.JSONObject;

/**
 * The link to buy an item at the lending service.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class PurchaseLinkInfo {

    private final JSONObject json;

    public PurchaseLinkInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

package melnevex.lib.data.tk;

import org.json.JSONObject;

/**
 * A reservation of an item at the lending service.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class ReserveItemInfo {

    private final JSONObject json;

    public ReserveItemInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

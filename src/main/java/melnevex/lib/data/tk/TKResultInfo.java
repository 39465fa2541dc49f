package melnevex.lib.data.tk;

import org.json.JSONObject;

/**
 * A coded answer of the lending service.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class TKResultInfo {

    private final JSONObject json;

    public TKResultInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

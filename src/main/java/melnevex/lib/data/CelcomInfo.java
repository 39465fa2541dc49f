package melnevex.lib.data;

import org.json.JSONObject;

/**
 * A coded answer of the Celcom carrier service.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class CelcomInfo {

    private final JSONObject json;

    public CelcomInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

package melnevex.lib.data;

import org.json.JSONObject;

/**
 * What the carrier service knows of the phone that asks (MobileDetectClientInfo).
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class MobileDetectClientInfo {

    private final JSONObject json;

    public MobileDetectClientInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

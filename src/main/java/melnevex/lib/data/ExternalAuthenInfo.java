package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The answer to a sign-in through another account provider.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class ExternalAuthenInfo {

    private final JSONObject json;

    public ExternalAuthenInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

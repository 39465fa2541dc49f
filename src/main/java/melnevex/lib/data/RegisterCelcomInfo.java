package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The answer to a Celcom carrier registration.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class RegisterCelcomInfo {

    private final JSONObject json;

    public RegisterCelcomInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

package melnevex.lib.data.tk;

import org.json.JSONObject;

/**
 * A device registered with the lending service.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class MachineInfo {

    private final JSONObject json;

    public MachineInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

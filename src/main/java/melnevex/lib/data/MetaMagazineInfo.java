package melnevex.lib.data;

import org.json.JSONObject;

/**
 * A magazine title as the store lists it.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class MetaMagazineInfo {

    private final JSONObject json;

    public MetaMagazineInfo(JSONObject json) {
        this.json = json;
    }

    public String getMagazineCode() {
        return json.optString("MagazineCode", null);
    }

    public String getMagazineName() {
        return json.optString("MagazineName", null);
    }

    public JSONObject parseToJson() {
        return json;
    }
}

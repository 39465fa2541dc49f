package melnevex.lib.data.tk;

import org.json.JSONObject;

/**
 * The user's borrow history at the lending service.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class BorrowHistoryInfo {

    private final JSONObject json;

    public BorrowHistoryInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

package melnevex.lib.v3.data;

import org.json.JSONObject;

/**
 * The product entry of an ApiResponse: its code and type (one of ApiResponse's TYPE_ values).
 */
public class ProductCode {

    private final String code;
    private final String type;

    public ProductCode(JSONObject entity) {
        this.code = entity.optString("Code", null);
        this.type = entity.optString("Type", null);
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }
}

/*
 * Turns a JSON reply into a success flag, a message, an optional product code and a result code.
 * The TYPE_ string constants are public for callers and are not read inside this class.
 */
package melnevex.lib.v3.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    public static final String TYPE_BOOK = "Book";
    public static final String TYPE_SUBSCRIBE = "Subscribe";
    public static final String TYPE_PROMOTION = "Promotion";
    public static final String TYPE_AIS_F1 = "AIS_F1";
    public static final String TYPE_AIS_CDG = "AIS_CDG";
    public static final String TYPE_REDEEM = "Redeem";
    public static final String TYPE_AIS_F1_IMEI = "AIS_F1_IMEI";
    private boolean success;
    private String message;
    private String detail;
    private ProductCode productCode;
    private int resultCode;
    private String description;

    /**
     * IsSuccess, Message and ResultCode are read with the throwing getters, so a reply missing any
     * of them raises JSONException. ProductCode is the one key checked with has() first.
     */
    public ApiResponse(JSONObject data) throws JSONException {
        this.success = data.getBoolean("IsSuccess");
        this.message = data.getString("Message");
        if (data.has("ProductCode")) {
            JSONArray json = data.getJSONArray("ProductCode");
            // Only the first entry of the ProductCode array is kept. An empty array makes
            // getJSONObject(0) throw JSONException, which escapes the constructor.
            JSONObject entity = json.getJSONObject(0);
            productCode = new ProductCode(entity);
        }
        resultCode = data.getInt("ResultCode");
    }

    public ProductCode getProductCode() {
        return productCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }
}

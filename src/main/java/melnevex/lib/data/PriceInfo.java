package melnevex.lib.data;


import org.json.JSONObject;

/**
 * One price of a product in the store.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class PriceInfo {

    private final JSONObject json;

    public PriceInfo() {
        this(new JSONObject());
    }

    public PriceInfo(JSONObject json) {
        this.json = json;
    }

    public double getPrice() {
        return json.optDouble("Price", 0);
    }

    public String getCurrency() {
        return json.optString("Currency", null);
    }

    public String getProductCode() {
        return json.optString("ProductCode", null);
    }

    public JSONObject parseToJson() {
        return json;
    }
}

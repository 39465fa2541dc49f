package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The state of a Celcom carrier payment.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class PaymentCelcomQueryInfo {

    private final JSONObject json;

    public PaymentCelcomQueryInfo() {
        this(new JSONObject());
    }

    public PaymentCelcomQueryInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

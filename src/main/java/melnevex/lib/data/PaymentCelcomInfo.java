package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The answer to a Celcom carrier payment.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class PaymentCelcomInfo {

    private final JSONObject json;

    public PaymentCelcomInfo() {
        this(new JSONObject());
    }

    public PaymentCelcomInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}

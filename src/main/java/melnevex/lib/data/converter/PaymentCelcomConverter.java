/*
 * Reads a payment response: an object under "d" becomes a PaymentCelcomInfo, a response without
 * "d" yields one from the no-argument constructor, and only a "d" that is not an object gives
 * null.
 */
package melnevex.lib.data.converter;

import melnevex.lib.data.PaymentCelcomInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCelcomConverter extends ParserBase<PaymentCelcomInfo> {
    @Override
    protected PaymentCelcomInfo parseCore(JSONObject in) throws JSONException {
        PaymentCelcomInfo result;
        if (in.has("d")) {
            try {
                JSONObject jso = in.getJSONObject("d");
                result = new PaymentCelcomInfo(jso);
            } catch (JSONException e) {
                // A "d" holding a string, number or array lands here.
                e.printStackTrace();
                result = null;
            }
        } else {
            result = new PaymentCelcomInfo();
        }
        return result;
    }
}

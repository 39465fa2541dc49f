/*
 * When key "d" is present, the whole response, not the "d" value, goes to PaymentCelcomQueryInfo;
 * otherwise the no-argument constructor's instance is returned.
 */
package melnevex.lib.data.converter;

import melnevex.lib.data.PaymentCelcomQueryInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCelcomQueryConverter extends ParserBase<PaymentCelcomQueryInfo> {
    @Override
    protected PaymentCelcomQueryInfo parseCore(JSONObject in) throws JSONException {
        return in.has("d") ? new PaymentCelcomQueryInfo(in) : new PaymentCelcomQueryInfo();
    }
}

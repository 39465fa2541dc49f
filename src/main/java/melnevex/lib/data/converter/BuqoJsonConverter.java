/*
 * Hands the whole parsed response object, with no key unwrapped first, straight to the
 * BuquPaymentInfo constructor as the parse result.
 */
package melnevex.lib.data.converter;

import melnevex.lib.data.BuquPaymentInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class BuqoJsonConverter extends ParserBase<BuquPaymentInfo> {
    @Override
    protected BuquPaymentInfo parseCore(JSONObject in) throws JSONException {
        return new BuquPaymentInfo(in);
    }
}

/*
 * Turns a JSON object into a PriceInfo by passing the whole object to the PriceInfo constructor,
 * with no member unwrapped first.
 */
package melnevex.lib.loader;

import melnevex.lib.data.PriceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceInfoParser extends ParserBase {

    @Override
    protected Object parseCore(JSONObject data) throws JSONException {
        return toPriceInfo(data);
    }

    protected PriceInfo toPriceInfo(JSONObject jsonObject) throws JSONException {
        return new PriceInfo(jsonObject);
    }
}

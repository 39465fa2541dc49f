/*
 * Turns a response into a CelcomInfo, using the nested "ConfirmTACResult" object when that key is
 * present and otherwise the whole response object.
 */
package melnevex.lib.data.converter;

import melnevex.lib.data.CelcomInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResultCelcomConverter extends ParserBase<CelcomInfo> {
    @Override
    protected CelcomInfo parseCore(JSONObject in) throws JSONException {
        if (in.equals(null)) {
            in = in.put("ResultCode", 111);
        }
        CelcomInfo result;
        if (in.has("ConfirmTACResult")) {
            // If the key holds a value that is not an object, getJSONObject throws; the trace is
            // printed and null is returned instead of a CelcomInfo.
            try {
                JSONObject jso = in.getJSONObject("ConfirmTACResult");
                result = new CelcomInfo(jso);
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
        } else {
            result = new CelcomInfo(in);
        }
        return result;
    }
}

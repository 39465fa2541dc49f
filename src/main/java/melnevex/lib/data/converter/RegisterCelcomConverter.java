/*
 * Turns a registration response into a RegisterCelcomInfo, using the nested
 * "RegisterNewUserResult" object when that key is present and otherwise the whole response object.
 */
package melnevex.lib.data.converter;

import melnevex.lib.data.RegisterCelcomInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCelcomConverter extends ParserBase<RegisterCelcomInfo> {
    @Override
    protected RegisterCelcomInfo parseCore(JSONObject in) throws JSONException {
        if (in.equals(null)) {
            in = in.put("ResultCode", 111);
        }
        RegisterCelcomInfo result;
        if (in.has("RegisterNewUserResult")) {
            // A value under the key that is not an object makes getJSONObject throw; the trace is
            // printed and null is returned, so callers must allow a null result.
            try {
                JSONObject jso = in.getJSONObject("RegisterNewUserResult");
                result = new RegisterCelcomInfo(jso);
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
        } else {
            result = new RegisterCelcomInfo(in);
        }
        return result;
    }
}

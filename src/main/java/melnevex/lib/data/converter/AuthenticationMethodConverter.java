/*
 * Builds an AuthenticationMethodInfo from the object under key "d" of a response; a missing or
 * non-object "d" makes getJSONObject throw JSONException to the caller.
 */
package melnevex.lib.data.converter;

import melnevex.lib.data.AuthenticationMethodInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationMethodConverter extends ParserBase<AuthenticationMethodInfo> {
    @Override
    protected AuthenticationMethodInfo parseCore(JSONObject in) throws JSONException {
        JSONObject jso = in.getJSONObject("d");
        return new AuthenticationMethodInfo(jso);
    }
}

/*
 * Builds an ExternalAuthenInfo from the object under key "d"; when "d" is missing or not an
 * object, getJSONObject throws JSONException out of parseCore.
 */
package melnevex.lib.data.converter;

import melnevex.lib.data.ExternalAuthenInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAuthenConverter extends ParserBase<ExternalAuthenInfo> {
    @Override
    protected ExternalAuthenInfo parseCore(JSONObject in) throws JSONException {
        JSONObject jso = in.getJSONObject("d");
        return new ExternalAuthenInfo(jso);
    }
}

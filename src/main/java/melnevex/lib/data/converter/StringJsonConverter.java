/*
 * Returns the string under key "d" when present, else the whole response serialized back to JSON
 * text.
 */
package melnevex.lib.data.converter;

import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class StringJsonConverter extends ParserBase<String> {
    @Override
    protected String parseCore(JSONObject in) throws JSONException {
        return in.has("d") ? in.getString("d") : in.toString();
    }
}

/*
 * Gives the whole response object, with no key unwrapped, to the ReserveItemInfo constructor and
 * returns what it builds.
 */
package melnevex.lib.data.converter.tk;

import melnevex.lib.data.tk.ReserveItemInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveItemInfoConverter extends ParserBase<ReserveItemInfo> {
    @Override
    protected ReserveItemInfo parseCore(JSONObject in) throws JSONException {
        return new ReserveItemInfo(in);
    }
}

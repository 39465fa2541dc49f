/*
 * Wraps the entire response object in a TKResultInfo, with no key unwrapped and no exception
 * caught.
 */
package melnevex.lib.data.converter.tk;

import melnevex.lib.data.tk.TKResultInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class TkResultInfoConverter extends ParserBase<TKResultInfo> {
    @Override
    protected TKResultInfo parseCore(JSONObject in) throws JSONException {
        return new TKResultInfo(in);
    }
}

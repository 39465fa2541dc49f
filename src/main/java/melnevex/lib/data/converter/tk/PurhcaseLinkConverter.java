/*
 * Builds a PurchaseLinkInfo from the object under key "d"; a missing or non-object "d" throws
 * JSONException, which is not caught here.
 */
package melnevex.lib.data.converter.tk;

import melnevex.lib.data.tk.PurchaseLinkInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class PurhcaseLinkConverter extends ParserBase<PurchaseLinkInfo> {
    @Override
    protected PurchaseLinkInfo parseCore(JSONObject in) throws JSONException {
        return new PurchaseLinkInfo(in.getJSONObject("d"));
    }
}

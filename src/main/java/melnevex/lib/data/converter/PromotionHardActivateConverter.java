/*
 * Builds a PromotionHardActivateInfo from the object under key "d"; there is no fallback, so a
 * missing or non-object "d" throws JSONException to the caller.
 */
package melnevex.lib.data.converter;

import melnevex.lib.data.PromotionHardActivateInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionHardActivateConverter extends ParserBase<PromotionHardActivateInfo> {
    @Override
    protected PromotionHardActivateInfo parseCore(JSONObject in) throws JSONException {
        JSONObject result = in.getJSONObject("d");
        return new PromotionHardActivateInfo(result);
    }
}

/*
 * Builds a SubscriptionPlanInfo from the whole response object rather than a nested key, and
 * returns it without catching anything.
 */
package melnevex.lib.data.converter.tk;

import melnevex.lib.data.tk.SubscriptionPlanInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class TKSubscriptionPlanConverter extends ParserBase<SubscriptionPlanInfo> {
    @Override
    protected SubscriptionPlanInfo parseCore(JSONObject in) throws JSONException {
        return new SubscriptionPlanInfo(in);
    }
}

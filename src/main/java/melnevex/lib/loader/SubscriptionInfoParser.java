/*
 * Builds a SubscriptionInfo from the whole JSON object, unlike RedeemInfoParser, which unwraps "d"
 * first.
 */
package melnevex.lib.loader;

import melnevex.lib.data.SubscriptionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInfoParser extends ParserBase {

	@Override
	protected Object parseCore(JSONObject data) throws JSONException {
		return toSubscriptionInfo(data);
	}

	protected SubscriptionInfo toSubscriptionInfo(JSONObject obj) throws JSONException {
		return new SubscriptionInfo(obj);
	}
}

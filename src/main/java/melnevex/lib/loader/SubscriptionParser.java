/*
 * Converts each subscription JSON object into a UserSubscriptionInfo by handing the whole object
 * to its constructor through the parseCore hook.
 */
package melnevex.lib.loader;

import melnevex.lib.data.UserSubscriptionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionParser extends ParserBase {


	@Override
	protected Object parseCore(JSONObject base) throws JSONException {
		return parseSubscription(base);
	}

	protected UserSubscriptionInfo parseSubscription (JSONObject base) throws JSONException {
		UserSubscriptionInfo subInfo = new UserSubscriptionInfo(base);


		return subInfo;
	}
}

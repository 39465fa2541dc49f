/*
 * Builds a CurrentSubscription from the reply's "d" object; a reply without it makes getJSONObject
 * throw JSONException.
 */
package subscription.model;

import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentSubscriptionParser extends ParserBase {

	@Override
	protected Object parseCore(JSONObject data) throws JSONException {
		return new CurrentSubscription(data.getJSONObject("d"));
	}
}

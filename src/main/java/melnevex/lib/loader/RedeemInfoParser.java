/*
 * Builds a RedeemInfo from the object under the "d" member; org.json throws JSONException if that
 * member is missing or is not an object.
 */
package melnevex.lib.loader;

import melnevex.lib.data.RedeemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemInfoParser extends ParserBase {

	@Override
	protected Object parseCore(JSONObject data) throws JSONException {
		return toRedeemInfo(data);
	}

	protected RedeemInfo toRedeemInfo(JSONObject obj) throws JSONException {
		return new RedeemInfo(obj.getJSONObject("d"));
	}
}

/*
 * Turns a JSON response into an AuthenUserInfo through the base parser's parseCore hook, using
 * only the nested "d" object.
 */
package melnevex.lib.loader;

import melnevex.lib.data.AuthenUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenUserParser extends ParserBase {


	@Override
	protected Object parseCore(JSONObject base) throws JSONException {
		return parseAuthenUser(base);
	}

	protected AuthenUserInfo parseAuthenUser (JSONObject base) throws JSONException {

		// getJSONObject throws JSONException when "d" is missing or not an object, and that
		// propagates out of parseCore.
		JSONObject data = base.getJSONObject("d");

		return new AuthenUserInfo(data);
	}
}

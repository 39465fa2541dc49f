/*
 * Turns a JSON response into an AccountInfo built from the object under the "d" key; parseCore
 * passes the whole response to parseAccountInfo.
 */
package melnevex.lib.loader;

import melnevex.lib.data.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoParser extends ParserBase
{
	@Override
	protected Object parseCore(JSONObject data) throws JSONException
	{
		return parseAccountInfo(data);
	}

	protected AccountInfo parseAccountInfo(JSONObject jsonObject) throws JSONException
	{
		JSONObject user = jsonObject.getJSONObject("d");
		return new AccountInfo(user);
	}
}

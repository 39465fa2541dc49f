/*
 * Parses an account JSON reply by handing it to the UserAccount given at construction, which
 * updates itself in place; parseObject returns that same instance.
 */
package melnevex.lib.v3.data;

import org.json.JSONException;
import org.json.JSONObject;

import melnevex.lib.v3.parse.json.JsonParser;

public class AccountParser extends JsonParser
{
	private UserAccount account;

	@Override
	protected Object parseObject(JSONObject jsonObject) throws JSONException {
		return parseAccount(jsonObject);
	}

	public AccountParser(UserAccount account)
	{
		this.account = account;
	}

	protected UserAccount parseAccount(JSONObject jsonInfo) throws JSONException
	{
		account.updateFromJson(jsonInfo);
		return account;
	}
}

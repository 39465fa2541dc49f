/*
 * Builds a NamedEntry from one JSON object, taking Code, Revision and SortIndex as required fields
 * and Hash as an optional one; parseObject is the JsonParser hook and passes straight through.
 */
package melnevex.lib.v3.data.parser;

import melnevex.lib.v3.data.NamedEntry;
import melnevex.lib.v3.parse.json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeRevisionParser extends JsonParser
{

	@Override
	protected Object parseObject (JSONObject j) throws JSONException
	{
		return parseNamedEntry(j);
	}

	protected NamedEntry parseNamedEntry (JSONObject j) throws JSONException
	{
		String code = j.getString("Code");
		// Hash is the only optional key here; the getString and getInt calls throw JSONException
		// when their key is missing or has the wrong type.
		String hash = j.optString("Hash");
		int revision = j.getInt("Revision");
		int sortIndex = j.getInt("SortIndex");
		
		return new NamedEntry(code, revision, sortIndex, hash);
	}
	
}

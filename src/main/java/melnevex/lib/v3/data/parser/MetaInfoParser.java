/*
 * Builds a BookRevision from each JSON object given to parseObject, and the BookRevision
 * constructor does all the field reading.
 */
package melnevex.lib.v3.data.parser;

import melnevex.lib.v3.data.BookRevision;
import melnevex.lib.v3.parse.json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaInfoParser extends JsonParser
{

	@Override
	protected Object parseObject (JSONObject j) throws JSONException
	{
		return parseBookRevision(j);
	}

	protected BookRevision parseBookRevision (JSONObject j) throws JSONException
	{
		return new BookRevision(j);
	}
}

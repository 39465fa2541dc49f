/*
 * Builds a data-less CodedResult from a JSON response whose "d" object holds IsSuccess and
 * Message; if either key is missing, getBoolean or getString throws JSONException.
 */
package melnevex.lib.loader;

import org.json.JSONException;
import org.json.JSONObject;

public class CodedResultParser extends ParserBase
{
	private static final int DEFAULT_RESULT_CODE = -33;
	@Override
	protected Object parseCore(JSONObject data) throws JSONException
	{
		return parseResult(data);
	}

	protected CodedResult parseResult(JSONObject data) throws JSONException {

		JSONObject obj = data.getJSONObject("d");

		boolean success = obj.getBoolean("IsSuccess");
		String message = obj.getString("Message");

		CodedResult result = new CodedResult(null, message, success);
		// ResultCode is read from the outer response, not from "d"; when it is absent, the code
		// keeps its default of 0.
		if (data.has("ResultCode"))
		{
			result.setCode(data.getInt("ResultCode"));
		}
		return result;
	}

}

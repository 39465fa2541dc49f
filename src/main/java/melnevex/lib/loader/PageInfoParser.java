/*
 * Maps the whole JSON response straight to a PageInfo, with no "d" wrapper read first.
 */
package melnevex.lib.loader;

import melnevex.lib.data.PageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfoParser extends ParserBase
{
	@Override
	protected Object parseCore(JSONObject data) throws JSONException
	{
		return parsePageInfo(data);
	}

	protected PageInfo parsePageInfo(JSONObject jsonObject) throws JSONException {
		return new PageInfo(jsonObject);
	}
}

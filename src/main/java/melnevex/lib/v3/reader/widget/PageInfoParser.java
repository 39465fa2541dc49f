/*
 * A JsonParser whose parseObject routes each object to parsePageInfo, which looks for a nested "d"
 * object and then returns null, so callers get no PageInfo from this parser.
 */
package melnevex.lib.v3.reader.widget;

import melnevex.lib.data.PageInfo;
import melnevex.lib.v3.parse.json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfoParser extends JsonParser
{


	private static final String PRESENTATION_PAGE_INDEX_KEY = "PresentationPageIndex";
	private static final String SOURCE_PAGE_INDEX_KEY = "SourcePageIndex";
	private static final String FILE_PATH_KEY = "FilePath";
	private static final String FILE_NAME_KEY = "FileName";
	private static final String WIDTH_KEY = "Width";
	private static final String HEIGHT_KEY = "Height";
	private static final String REVISION_KEY = "Revision";

	@Override
	protected Object parseObject (JSONObject j) throws JSONException
	{
		return parsePageInfo(j);
	}

	protected PageInfo parsePageInfo (JSONObject j) throws JSONException
	{
		JSONObject d = null;
		
		// The has check guards the lookup, because getJSONObject throws JSONException when the key
		// is missing or its value is not an object.
		if (j.has("d"))
		{
			d = j.getJSONObject("d");
		}
		
		// the nested data is read but no PageInfo is built from it
		return null;
	}
}

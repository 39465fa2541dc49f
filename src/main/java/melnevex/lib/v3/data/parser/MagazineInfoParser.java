/*
 * Maps each JSON object handed to parseObject to a MagazineInfo, and the MagazineInfo constructor
 * does all the field reading.
 */
package melnevex.lib.v3.data.parser;

import melnevex.lib.v3.data.MagazineInfo;
import melnevex.lib.v3.parse.json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MagazineInfoParser extends JsonParser
{

	@Override
	protected Object parseObject (JSONObject j) throws JSONException
	{
		return parseMagazineInfo(j);
	}

	
	protected MagazineInfo parseMagazineInfo (JSONObject j) throws JSONException
	{
		return new MagazineInfo(j);
	}
}

/*
 * Maps each JSON object handed to parseObject to a MagazineIssueInfo; the MagazineIssueInfo
 * constructor reads the fields, and any JSONException passes up to the caller.
 */
package melnevex.lib.v3.data.parser;

import melnevex.lib.v3.data.MagazineIssueInfo;
import melnevex.lib.v3.parse.json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MagazineIssueInfoParser extends JsonParser
{

	@Override
	protected Object parseObject (JSONObject j) throws JSONException
	{
		return parseMagazineIssueInfo(j);
	}
	
	protected MagazineIssueInfo parseMagazineIssueInfo (JSONObject j) throws JSONException
	{
		return new MagazineIssueInfo(j);
	}

}

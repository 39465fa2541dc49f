package melnevex.lib.loader;

import melnevex.lib.data.MagazineIssueInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the magazine issues of a shop category. One element of the answer's "d" list each.
 */
public class MagazineIssueInfoParser extends ParserBase<MagazineIssueInfo> {

	@Override
	protected MagazineIssueInfo parseCore(JSONObject json) throws JSONException {
		return new MagazineIssueInfo(json);
	}
}

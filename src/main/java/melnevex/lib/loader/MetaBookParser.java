package melnevex.lib.loader;

import melnevex.lib.data.MetaMagazineIssueInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the short store entries of issues and books (GetMetaBookInfos). One element of the answer's "d" list each.
 */
public class MetaBookParser extends ParserBase<MetaMagazineIssueInfo> {

	@Override
	protected MetaMagazineIssueInfo parseCore(JSONObject json) throws JSONException {
		return new MetaMagazineIssueInfo(json);
	}
}

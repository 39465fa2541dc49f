package melnevex.lib.loader;

import melnevex.lib.data.MagazineIssueInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads magazine issues and books (GetBookInfos, GetMagazineIssueInfos). One element of the answer's "d" list each.
 */
public class BookInfoParser extends ParserBase<MagazineIssueInfo> {

	@Override
	protected MagazineIssueInfo parseCore(JSONObject json) throws JSONException {
		return new MagazineIssueInfo(json);
	}

	/** The store's answer for a signed-in user has the same shape. */
	public ParserBase<java.util.List<MagazineIssueInfo>> listConverterBookInfoV3() {
		return listConverter();
	}

	public ParserBase<java.util.List<MagazineIssueInfo>> listConverterMagazineInfoV3() {
		return listConverter();
	}
}

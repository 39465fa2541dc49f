package melnevex.lib.loader;

import melnevex.lib.data.MetaMagazineInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the store's magazine titles (GetMetaMagazineInfos). One element of the answer's "d" list each.
 */
public class MetaMagazineParser extends ParserBase<MetaMagazineInfo> {

	@Override
	protected MetaMagazineInfo parseCore(JSONObject json) throws JSONException {
		return new MetaMagazineInfo(json);
	}
}

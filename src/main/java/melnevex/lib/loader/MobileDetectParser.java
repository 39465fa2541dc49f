package melnevex.lib.loader;

import melnevex.lib.data.MobileDetectClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the carrier's answer about the asking phone (the "d" object).
 */
public class MobileDetectParser extends ParserBase<MobileDetectClientInfo> {

	@Override
	protected MobileDetectClientInfo parseCore(JSONObject json) throws JSONException {
		return new MobileDetectClientInfo(json.getJSONObject("d"));
	}
}

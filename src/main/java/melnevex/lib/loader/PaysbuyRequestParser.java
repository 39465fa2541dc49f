/*
 * Reads a payment request reply from the "d" object into a PaysbuyRequestInfo. Success,
 * ReferencCode and ApproveCode are required and throw JSONException when missing, while
 * ErrorMessage is optional.
 */
package melnevex.lib.loader;

import melnevex.lib.data.PaysbuyRequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PaysbuyRequestParser extends ParserBase
{
	@Override
	protected Object parseCore(JSONObject data) throws JSONException
	{
		return parsePaysbuyRequest(data);
	}

	protected PaysbuyRequestInfo parsePaysbuyRequest(JSONObject jsonObject) throws JSONException  {

		JSONObject source;
		source = jsonObject.getJSONObject("d");
		boolean success = source.getBoolean("Success");
		String referenceCode = source.getString("ReferencCode");
		String approveCode = source.getString("ApproveCode");

		String errorMessage;
		// When the ErrorMessage key is absent, the message stays null.
		if (source.has("ErrorMessage"))
		{
			errorMessage = source.optString("ErrorMessage", null);
		}
		else
		{
			errorMessage = null;
		}
		PaysbuyRequestInfo result = new PaysbuyRequestInfo(success);
		result.setApproveCode(approveCode);
		result.setReferrencCode(referenceCode);
		result.setErrorMessage(errorMessage);
		return result;
	}

}

/*
 * Holds a subscriber number and mobile operator read from JSON; a missing key is not caught, so
 * the constructor throws JSONException to its caller.
 */
package melnevex.lib.v3.data;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileSubscription
{
	private String msisdn;
	private String mobileOperator;

	public MobileSubscription(JSONObject json) throws JSONException
	{
		msisdn = json.getString("MSISDN");
		mobileOperator = json.getString("MobileOperator");
	}

	/**
	 * @return the msisdn
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * @return the mobileOperator
	 */
	public String getMobileOperator() {
		return mobileOperator;
	}
}

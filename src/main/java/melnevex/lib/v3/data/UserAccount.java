/*
 * Holds a username and coin balance, plus the message and result code of the last server update.
 * updateFromJson reads these from a nested object under key d, while toJson writes only username
 * and coins, so the message and result code are lost in a round trip.
 */
package melnevex.lib.v3.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount
{
	private static final String USERNAME_KEY = "username";
	private static final String COINS_KEY = "Coins";

	private String username;
	private int coins;

	private String message;
	private int resultCode;
	/**
	 * @param coins the coins to set
	 */
	public void setCoins(int coins) {
		this.coins = coins;
	}
	/**
	 * @return the coins
	 */
	public int getCoins() {
		return coins;
	}
	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @return the resultCode
	 */
	public int getResultCode() {
		return resultCode;
	}
	public UserAccount(JSONObject json)
	{
		try {
			username = json.getString(USERNAME_KEY);
			coins = json.getInt(COINS_KEY);
		} catch (JSONException e) {
		}
	}

	public UserAccount(String username)
	{
		this.username = username;
	}

	public void updateFromJson(JSONObject jsonInfo)
	{
		try {
			// Values are read in order and errors are ignored, so a failure on Message still
			// leaves the new coin count in place.
			JSONObject d = jsonInfo.getJSONObject("d");
			coins = d.getInt(COINS_KEY);
			message = d.getString("Message");
			resultCode = d.getInt("ResultCode");
		} catch (JSONException e) {
		}
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put(USERNAME_KEY,username);
			json.put(COINS_KEY,coins);
		} catch (JSONException e) {
		}

		return json;
	}

}

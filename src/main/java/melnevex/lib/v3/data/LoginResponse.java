/*
 * Reads a login reply from JSON into read-only fields. Every key is optional, so an absent value
 * becomes false, 0 or an empty string instead of throwing. The token is not read from the JSON and
 * stays null until setToken is called.
 */
package melnevex.lib.v3.data;

import org.json.JSONObject;

public class LoginResponse
{
	private boolean success;
	private String message;
	private String token;
	private int accountId;
	private boolean requestUpdateLibrary;
	private boolean testAccount;
	private boolean appleAccount;
	private int publisherId;
	private int expire;
	private String accessKey;
	private int registServer;

	public LoginResponse(JSONObject json)
	{
		success = json.optBoolean("IsSuccess");
		message = json.optString("Message","");
		// optInt returns 0 for a missing key or a non-numeric value, so an accountId of 0 cannot
		// be told apart from an absent one.
		accountId = json.optInt("AccountId",0);
		requestUpdateLibrary = json.optBoolean("RequestUpldateLibrary");
		testAccount = json.optBoolean("IsTestAccount");
		appleAccount = json.optBoolean("IsAppleAccount");
		publisherId = json.optInt("PublisherId");
		// Like Message, a missing AccessKey reads as an empty string, not null.
		accessKey = json.optString("AccessKey");
		expire = json.optInt("Expire");
		registServer = json.optInt("RegistServer");
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public String getToken()
	{
		return token;
	}
	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}
	/**
	 * @return the requestUpdateLibrary
	 */
	public boolean isRequestUpdateLibrary() {
		return requestUpdateLibrary;
	}
	/**
	 * @return the testAccount
	 */
	public boolean isTestAccount() {
		return testAccount;
	}
	/**
	 * @return the appleAccount
	 */
	public boolean isAppleAccount() {
		return appleAccount;
	}
	/**
	 * @return the accountId
	 */
	public int getAccountId() {
		return accountId;
	}

	public int getPublisherId() {
		return publisherId;
	}

	public int getExpire() {
		return expire;
	}

	public int getRegistServer() {
		return registServer;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the accessKey
	 */
	public String getAccessKey() {
		return accessKey;
	}

}

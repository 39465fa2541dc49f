/*
 * Holds a success flag and a user-facing message, filled either by Jackson or from an org.json
 * object.
 */
package melnevex.lib.ookbeeme.inbox;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class SimpleResult {

	@JsonProperty("isSuccess")
	private boolean success;
	
	@JsonProperty("userMessage")
	private String userMessage;

	public SimpleResult() {
	}
	
	/**
	 * optBoolean gives false and optString an empty string when a key is absent, so a missing
	 * field does not throw here.
	 */
	public SimpleResult(JSONObject json) {
		success = json.optBoolean("isSuccess");
		userMessage = json.optString("userMessage");
	}
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}
}

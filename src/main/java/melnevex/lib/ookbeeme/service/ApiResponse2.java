/*
 * Carries a reply's user message and success flag, bound by Jackson under the JSON names or read
 * from a JSONObject; getMessage and getResult just forward to the plain getters.
 */
package melnevex.lib.ookbeeme.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class ApiResponse2 {

	@JsonProperty("userMessage")
	private String userMessage;
	@JsonProperty("isSuccess")
	private boolean success;

	

	public ApiResponse2(){
		
	}
	
	public ApiResponse2(JSONObject json) {
		// Missing keys don't throw here: an absent isSuccess reads as false.
		this.userMessage = json.optString("userMessage");
		this.success = json.optBoolean("isSuccess");
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setUserMessage(String message) {
		this.userMessage = message;
	}

	public String getMessage() {
		return getUserMessage();
	}

	public boolean getResult() {
		return isSuccess();
	}
}

/*
 * Describes a failed service call by message, numeric code and reason, either fixed or read from
 * the error object of a JSON response. Shared instances stand for a connection error (-1), a
 * cancellation (-2) and an unavailable service (503); isCancelled checks for -2, and getErrorCode
 * and getError forward to getCode and getMessage.
 */
package melnevex.lib.ookbeeme.service;

import org.json.JSONObject;

public class ServiceError {

	public final static String MESSAGE_KEY = "message";
	public final static String CODE_KEY = "code";
	public final static String ERROR_KEY = "error";
	public final static String REASON_KEY = "reason";
	public static final int DEVICE_LIMIT_CODE = 991;
	public static final int UNKNOWN_CODE = -1;
	public final static String DEVICE_LIMIT_REACHED = "MaximumDeviceLimitReached";
	private final static int DEFAULT_CODE = -1;
	private static final int CANCELLED_CODE = -2;
	private static ServiceError CONNECTION_ERROR = new ServiceError(
			"Connection error has occured", -1);
	private static ServiceError CANCELLED = new ServiceError(
			"connection has cancelled", -2);
	private static final int UNAVAILABLE_CODE = 503;
	private static ServiceError UNAVAILABLE = new ServiceError(
			"Service unavailable.", UNAVAILABLE_CODE);

	public static ServiceError getConnectionError() {
		return CONNECTION_ERROR;
	}

	private String message;
	private int code;
	private String reason;

	public static ServiceError getCancelled() {
		return CANCELLED;

	}

	public static ServiceError getUnavailable() {
		return UNAVAILABLE;

	}

	public boolean isCancelled() {

		return this.code == CANCELLED_CODE;
	}

	public ServiceError() {
	}

	public ServiceError(JSONObject errorResponse) {
		this(errorResponse, DEFAULT_CODE);
	}

	public ServiceError(JSONObject errorResponse, int definedCode) {
		// Example: an error object holding only a message of Denied gives that message,
		// definedCode as the code and an empty reason; a response without an error key gets the
		// message error connection.
		JSONObject jObj = errorResponse.optJSONObject(ERROR_KEY);

		// fall back to the defaults when the response has no error object
		if (jObj == null) {
			jObj = new JSONObject();
		}
		this.message = jObj.optString(MESSAGE_KEY, "error connection");
		this.code = jObj.optInt(CODE_KEY, definedCode);
		this.reason = jObj.optString(REASON_KEY, "");
	}

	/**
	 * reason stays null here, while the JSON constructors default it to an empty string.
	 */
	public ServiceError(String message, int code) {
		this.message = message;
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

	public String getReason() {

		return reason;
	}

	public ServiceError getConnectionErrorInstance() {
		return CONNECTION_ERROR;
	}

	public int getErrorCode() {
		return getCode();
	}

	public String getError() {
		return getMessage();
	}
}

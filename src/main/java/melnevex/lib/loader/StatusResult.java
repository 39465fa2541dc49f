/*
 * Holds a status code and message that have no setters, plus HTTP 200 and 502 constants;
 * SoapPasskeyTask compares response codes against HTTP_OK.
 */
package melnevex.lib.loader;

public class StatusResult {

	public static final int HTTP_OK = 200;
	public static final int HTTP_BAD_GATEWAY = 502;

	private int code;
	private String message;

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

	public StatusResult(int code, String message) {
		this.code = code;
		this.message = message;
	}
}

package melnevex.lib.v3.sms;

/**
 * Holds the parsed code, or the whole message when no code was found.
 */
public class SmsResult {
	private boolean found;
	private String code;
	
	/**
	 * 
	 * @param found whether a code was found in the message
	 * @param code the code if found, otherwise the full message
	 */
	public SmsResult(boolean found, String code) {
		this.found = found;
		this.code = code;
	}

	public boolean isFound() {
		return found;
	}

	public String getCode() {
		return code;
	}
}

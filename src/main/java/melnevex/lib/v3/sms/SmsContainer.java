package melnevex.lib.v3.sms;

/**
 * A message to send: the mobile number and the text.
 */
public class SmsContainer {
	private String number;
	private String content;

	public SmsContainer(String number, String content) {
		this.number = number;
		this.content = content;
	}

	public String getNumber() {
		return number;
	}

	public String getContent() {
		return content;
	}
}

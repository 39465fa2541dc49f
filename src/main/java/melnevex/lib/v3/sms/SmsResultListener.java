package melnevex.lib.v3.sms;

/**
 * Gets the result SmsSender parsed from an incoming message.
 */
public interface SmsResultListener {
	void onResult(SmsResult result);
}

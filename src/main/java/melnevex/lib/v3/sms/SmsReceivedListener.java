package melnevex.lib.v3.sms;

/**
 * Gets the text of each incoming message from SmsBroadcastReciever.
 */
public interface SmsReceivedListener {
	void onSmsReceived(String sms);
}

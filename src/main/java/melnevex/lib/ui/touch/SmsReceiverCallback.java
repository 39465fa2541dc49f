package melnevex.lib.ui.touch;

/** An SMS arrived. */
public interface SmsReceiverCallback {
	void onSmsReceived(String msg);
}

package melnevex.lib.v3.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS (declared in the manifest) and passes the text of each to the listener
 * SmsSender set.
 */
public class SmsBroadcastReciever extends BroadcastReceiver {

	private static SmsReceivedListener listener;

	public static void setListener(SmsReceivedListener smsListener) {
		listener = smsListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0) {
			return;
		}
		// A long message arrives in parts; they are joined into one text.
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			if (message != null) {
				body.append(message.getMessageBody());
			}
		}
		listener.onSmsReceived(body.toString());
	}
}

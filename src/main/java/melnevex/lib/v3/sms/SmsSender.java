/*
 * Sends a text message through the default SmsManager, shows toasts for its sent and delivered
 * status, and turns incoming messages into SmsResult objects for a registered SmsResultListener.
 * The constructor passes a callback to SmsBroadcastReciever. That callback reads the listener
 * field only when a message arrives, so setListener takes effect for any later message. Each
 * sendSms call registers two one-shot receivers, one for the sent status and one for the delivery
 * status, before it hands the message to SmsManager.
 */
package melnevex.lib.v3.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SmsSender {

	private Context context;
	private SmsResultListener listener;

	public SmsSender(final Context context) {
		super();
		this.context = context;
		SmsBroadcastReciever.setListener(new SmsReceivedListener() {
			
			@Override
			public void onSmsReceived(String sms) {
				// Incoming messages that arrive while no listener is set are dropped, and no toast
				// is shown for them.
				if (listener != null) {
					Toast.makeText(context, sms, Toast.LENGTH_LONG).show();
				    //Prepare Result
					SmsResult result;
					int codeIndex = sms.indexOf("you code?");
					if (codeIndex > -1) {
						String marker = "you code?";
						// With the marker at index 3, the code starts at 3 + 9 + 1 = 13, which
						// skips one character after the marker. endIndex is 19, so substring(13,
						// 20) takes the seven characters at indices 13 to 19.
						int endIndex = codeIndex + marker.length() + 1 + 6;
						String code = sms.substring(codeIndex + marker.length() + 1, endIndex + 1);
						result = new SmsResult(true, code);
					} else {
						// Without the marker, found is false and the whole message is passed on in
						// place of a code.
						result = new SmsResult(false, sms);
					}
					listener.onResult(result);
				}
			}
		});
	}

	/**
	 * Sets the listener that receives the result parsed from an incoming sms.
	 * @param listener
	 */
	public void setListener(SmsResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Sends an sms to the mobile number of the container. An incoming sms is
	 * passed to the listener, with the code after "you code?" if it has one.
	 * @param smsContainer
	 */
	public void sendSms(SmsContainer smsContainer) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Both PendingIntents use request code 0 but different actions, so they stay distinct and
		// each fires its own broadcast.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);

		// ---when the SMS has been sent---
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				// Unregistering first makes each receiver handle a single broadcast. It uses the
				// same context the receiver was registered with.
				context.unregisterReceiver(this);
				// Result codes other than the five listed show no toast.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "SMS sent", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(context, "Generic failure", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(context, "No service", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(context, "Null PDU", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(context, "Radio off", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}, new IntentFilter(SENT));

		// ---when the SMS has been delivered---
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				context.unregisterReceiver(this);
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "Please wait a moment receive password.", Toast.LENGTH_SHORT).show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(context, "SMS not delivered.", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}, new IntentFilter(DELIVERED));

		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(smsContainer.getNumber(), null, smsContainer.getContent(), sentPI, deliveredPI);
	}
}

/*
 * Sends a text message and toasts its sent and delivered results. It also turns incoming messages
 * into password results for a callback. sendSms registers two one-shot receivers, one per action,
 * then sends with pending intents for those actions. The constructor gives SmsBroadcastReciever a
 * listener that toasts each incoming message and reports an SmsIncommingResult, but does nothing
 * while no callback is set.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

import melnevex.lib.data.SmsIncommingResult;
import melnevex.lib.data.SmsInfo;
import melnevex.lib.v3.sms.SmsBroadcastReciever;
import melnevex.lib.v3.sms.SmsReceivedListener;
import melnevex.lib.ui.touch.SmsResultCallback;

public class SmsSender {
	private Context context;
	private SmsResultCallback resultCallback;

	public SmsSender(Context context) {
		this.context = context;
		SmsBroadcastReciever.setListener(new SmsReceivedListener() {
			
			@Override
			public void onSmsReceived(String msg) {
				if (resultCallback != null){
					Toast.makeText(SmsSender.this.context, msg, Toast.LENGTH_LONG).show();
					// If the fixed marker text is present, the password is the seven characters
					// starting one past the marker's end. For example, a marker at index 10 with
					// length L gives substring(11+L, 18+L). The message needs eight characters
					// after the marker, or substring throws. If there is no marker, the whole
					// message is reported with false.
					int ps = msg.indexOf("รหัสผ่านของท่านคือ");
					SmsIncommingResult result;
					if(ps>-1){
						int matchPs = ps + "รหัสผ่านของท่านคือ".length() +1;
						String pass = msg.substring(matchPs, matchPs+7);
						result = new SmsIncommingResult(true,pass);
					}else{
						result = new SmsIncommingResult(false,msg);
					}
					resultCallback.onSmsResult(result);
				}
			}
		});
	}

	public void setResultCallback(SmsResultCallback callback) {
		resultCallback = callback;
	}

	public void sendSms(SmsInfo sms) {

		// Both pending intents use request code 0 and flags 0, so the receivers below tell them
		// apart only by action.
		PendingIntent smsSentIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("SMS_SENT"), 0);
		PendingIntent smsDeliveredIntent = PendingIntent
				.getBroadcast(context, 0, new Intent("SMS_DELIVERED"), 0);
		// ---when the SMS has been sent---
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "SMS sent", Toast.LENGTH_SHORT)
							.show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(context, "Generic failure", Toast.LENGTH_SHORT)
							.show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(context, "No service", Toast.LENGTH_SHORT)
							.show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(context, "Null PDU", Toast.LENGTH_SHORT)
							.show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(context, "Radio off", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				// Unregistering after the first broadcast makes the receiver one-shot, so every
				// sendSms registers a fresh pair. Result codes not listed show no toast.
				context.unregisterReceiver(this);
			}
		}, new IntentFilter("SMS_SENT"));
		
		
		// ---when the SMS has been delivered---
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "Please wait a moment receive password.", Toast.LENGTH_SHORT).show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(context, "SMS not delivered.",
							Toast.LENGTH_SHORT).show();
					break;
				}
				context.unregisterReceiver(this);
			}
		}, new IntentFilter("SMS_DELIVERED"));

		SmsManager sms_ = SmsManager.getDefault();
		sms_.sendTextMessage(sms.getAddress(), null, sms.getMessage(),
				smsSentIntent, smsDeliveredIntent);
	}
}

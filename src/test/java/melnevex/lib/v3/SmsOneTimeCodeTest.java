/*
 * Sends the request through SmsSender and checks that the shadow SmsManager saw it go to the
 * expected number. It then broadcasts a hand-built SMS_RECEIVED intent from that number and idles
 * the main looper, so the manifest receiver runs and passes a result to the sender's listener.
 * deliverPdu assembles the raw 3GPP PDU carried in the "pdus" extra.
 */
package melnevex.lib.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.v3.sms.SmsContainer;
import melnevex.lib.v3.sms.SmsResult;
import melnevex.lib.v3.sms.SmsSender;

/** Sends the code request by SMS and reads the one-time code from the reply the manifest receiver gets. */
@RunWith(RobolectricTestRunner.class)
public class SmsOneTimeCodeTest {

    @Test
    public void sendsRequestAndReadsCodeFromReply() {
        Application app = RuntimeEnvironment.getApplication();
        final List<SmsResult> results = new ArrayList<>();
        SmsSender sender = new SmsSender(app);
        sender.setListener(results::add);
        sender.sendSms(new SmsContainer("4545", "OTP"));
        assertEquals("4545", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        Intent reply = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The reply comes from the number the request went to, and the expected code is the
        // seven-digit run inside its text.
        reply.putExtra("pdus", new Object[]{deliverPdu("4545", "Hello, you code? 8812345 valid 5 min")});
        reply.putExtra("format", "3gpp");
        app.sendBroadcast(reply);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertTrue(results.get(0).isFound());
        assertEquals("8812345", results.get(0).getCode());
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                       // no SMSC address
        pdu.write(0x04);                       // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(from.length());
        pdu.write(0x81);                       // unknown numbering plan
        // Digits are packed two to a byte with each pair swapped, and an odd count is padded with
        // F; "4545" becomes the bytes 0x54 0x54.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);                       // protocol id
        pdu.write(0x08);                       // UCS-2
        for (int i = 0; i < 7; i++) pdu.write(0x11);  // time stamp
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length octet is the body's byte count, which one byte holds only for texts up to 127
        // UTF-16 units; the 36-character reply here makes 72 bytes.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}

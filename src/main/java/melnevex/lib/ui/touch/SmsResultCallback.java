package melnevex.lib.ui.touch;

import melnevex.lib.data.SmsIncommingResult;

/** The one-time code found in an SMS. */
public interface SmsResultCallback {
	void onSmsResult(SmsIncommingResult result);
}

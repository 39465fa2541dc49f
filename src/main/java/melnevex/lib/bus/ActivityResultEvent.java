package melnevex.lib.bus;

import android.content.Intent;

/**
 * An activity result handed on over the bus to the fragment that started the activity: the
 * request code, the result code and the returned intent.
 */
public class ActivityResultEvent {

	private final int requestCode;
	private final int resultCode;
	private final Intent data;

	public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Intent getData() {
		return data;
	}
}

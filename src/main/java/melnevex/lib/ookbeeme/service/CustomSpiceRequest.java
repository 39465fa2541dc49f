/*
 * Passes the given RequestStatus straight to RoboSpice's RequestProgress constructor and adds
 * nothing else.
 */
package melnevex.lib.ookbeeme.service;

public class CustomSpiceRequest extends com.octo.android.robospice.request.listener.RequestProgress {

	public CustomSpiceRequest(com.octo.android.robospice.request.listener.RequestStatus spring) {
		super(spring);

	}

}

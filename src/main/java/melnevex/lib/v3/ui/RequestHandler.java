package melnevex.lib.v3.ui;

import java.util.List;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Lets a screen keep its remote requests so it can cancel them together later.
 */
public interface RequestHandler {

	/**
	 * Methods to cancel request from RoboSpice.
	 */
	void cancelAll();
	
	/**
	 * Methods to track any requests from remote to cancel later.
	 * @param requests
	 * @param isOutside true to keep the requests here, false to hand them to the request manager
	 */
	void addRequests(List<SpringAndroidSpiceRequest<?>> requests, boolean isOutside);
	
}

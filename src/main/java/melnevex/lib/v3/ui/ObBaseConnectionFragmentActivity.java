/*
 * Activity base that sorts RoboSpice requests into two places. Requests marked as outside are kept
 * in a local list, and cancelAll cancels that list. Other requests go to the RequestManager
 * singleton, where this class never cancels them.
 */
package melnevex.lib.v3.ui;

import java.util.ArrayList;
import java.util.List;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.v3.request.manager.RequestManager;

abstract public class ObBaseConnectionFragmentActivity extends BaseActivity2 implements RequestHandler {

	protected List<SpringAndroidSpiceRequest<?>> requests = new ArrayList<SpringAndroidSpiceRequest<?>>();
	
	public void addRequests(List<SpringAndroidSpiceRequest<?>> requests, boolean isOutside) {
	    if (isOutside) {
	    	this.requests.addAll(requests);
	    } else {
	    	RequestManager.getInstance().addRequests(requests);
	    }
	    
	}

	public void cancelAll() {
		for (SpringAndroidSpiceRequest<?> request : requests) {
			request.cancel();
		}
		// Clearing after cancelling means a second cancelAll call finds nothing left to cancel.
		requests.clear();
	}

}

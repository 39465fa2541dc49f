package melnevex.lib.v3.ui;

import java.util.ArrayList;
import java.util.List;

import com.octo.android.robospice.request.rest.a_2;

import melnevex.lib.v3.request.manager.RequestManager;

/**
 * cancelAll reaches only requests kept with isOutside true. Requests passed to RequestManager are
 * left alone.
 */
abstract public class ObBaseConnectionFragmentActivity extends BaseActivity2 implements RequestHandler {

	protected List<a_2<?>> requests = new ArrayList<a_2<?>>();
	
	public void addRequests(List<a_2<?>> requests, boolean isOutside) {
	    if (isOutside) {
	    	this.requests.addAll(requests);
	    } else {
	    	RequestManager.getInstance().addRequests(requests);
	    }
	    
	}

	public void cancelAll() {
		for (a_2<?> request : requests) {
			request.cancel();
		}
		// Clearing the list makes a second cancelAll do nothing.
		requests.clear();
	}

}

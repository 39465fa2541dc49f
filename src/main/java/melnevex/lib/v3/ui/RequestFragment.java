/*
 * Fragment version of the request handling in ObBaseConnectionFragmentActivity. It keeps outside
 * requests apart from the requests list it inherits from BaseFragment. It also makes each created
 * view's background transparent.
 */
package melnevex.lib.v3.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.v3.request.manager.RequestManager;

/**
 * Keeps its own requests in outsideRequests. cancelAll cancels only those, not ones given to
 * RequestManager.
 */
abstract public class RequestFragment extends BaseFragment implements RequestHandler {
	
	/**
	 * Only addRequests with isOutside true adds to this list.
	 */
	protected List<SpringAndroidSpiceRequest<?>> outsideRequests = new ArrayList<SpringAndroidSpiceRequest<?>>();

	@Override
	public void addRequests(List<SpringAndroidSpiceRequest<?>> requests, boolean isOutside) {
		if (isOutside) {
			outsideRequests.addAll(requests);
		} else {
			RequestManager.getInstance().addRequests(requests);
		}
	}

	@Override
	public void cancelAll() {
		for (SpringAndroidSpiceRequest<?> request : outsideRequests) {
			request.cancel();
		}
		// Cancelled requests are removed, so calling cancelAll twice cancels each request once.
		outsideRequests.clear();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after super, so it overrides any background colour the view was given.
		view.setBackgroundColor(Color.TRANSPARENT);
	}

}

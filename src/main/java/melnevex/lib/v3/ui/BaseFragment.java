/*
 * Abstract support Fragment that keeps a SessionState service for ServiceHolder. It answers both
 * DialogHost calls with empty bodies, and it also holds a list of RoboSpice requests.
 */
package melnevex.lib.v3.ui;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.ookbeeme.service.SessionState;

abstract class BaseFragment extends Fragment implements DialogHost, ServiceHolder {
	
	protected SessionState<?> service;
	protected List<SpringAndroidSpiceRequest<?>> requests = new ArrayList<SpringAndroidSpiceRequest<?>>();

	 // <Dialog>
	@Override
	public void showDialog(int id) {}

	
	/**
	 * Both dialog methods do nothing, so a subclass that doesn't override them ignores dialog
	 * calls.
	 */
	@Override
	public void dismissDialog() {}
	// </Dialog>

	// <Service>
	@Override
	public void setService(SessionState<?> service) {
		this.service = service;
	}

	@Override
	public SessionState<?> getService() {
		return this.service;
	}
	// </Service>
	

}

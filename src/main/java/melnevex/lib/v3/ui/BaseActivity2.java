/*
 * Abstract FragmentActivity that stores the SessionState service passed through ServiceHolder. It
 * leaves the DialogHost methods unimplemented, so concrete subclasses must supply them.
 */
package melnevex.lib.v3.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import melnevex.lib.ookbeeme.service.SessionState;

abstract class BaseActivity2 extends FragmentActivity implements DialogHost, ServiceHolder {
	
	protected SessionState<?> service;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	// <Service Holder>
	@Override
	public void setService(SessionState<?> service) {
		this.service = service;
	}

	@Override
	public SessionState<?> getService() {
		return this.service;
	}
	// </Service Holder>

}

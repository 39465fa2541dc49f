/*
 * Lets base screens store and return their session-state service.
 */
package melnevex.lib.v3.ui;

import melnevex.lib.ookbeeme.service.SessionState;

public interface ServiceHolder {
	
	public void setService(SessionState<?> service);
	public SessionState<?> getService();

}

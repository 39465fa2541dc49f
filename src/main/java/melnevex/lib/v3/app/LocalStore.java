/*
 * Keeps the user session given to its constructor; the file field stays unset.
 */
package melnevex.lib.v3.app;

import java.io.File;

import melnevex.lib.ookbeeme.service.UserSession;

public class LocalStore {
	private File file;
	private UserSession session;
	
	public LocalStore(UserSession session) {
		this.session = session;
	}
}

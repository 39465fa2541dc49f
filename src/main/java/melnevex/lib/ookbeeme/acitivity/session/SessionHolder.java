/*
 * Keeps one shared holder, created lazily on the first getInstance call, that stores a single
 * MagazineItemListener and returns it unchanged to later callers.
 */
package melnevex.lib.ookbeeme.acitivity.session;

import melnevex.lib.ookbeeme.utils.MagazineItemListener;

public class SessionHolder {
	private static SessionHolder instance = null;
	private MagazineItemListener user;
	
	public static SessionHolder getInstance() {
		if (instance == null) {
			instance = new SessionHolder();
		}
		return instance;
	}
	
	public void setUser(MagazineItemListener user) {
		this.user = user;
	}
	
	public MagazineItemListener getUser() {
		return this.user;
	}
}

package melnevex.lib.loader;

/**
 * The signed-in user as the book service and the local files see it: who it is, the folder key
 * its files live under, the access token, and the book-service client that works for it.
 * The sign-in code fills it (setUserInfo, setToken); with nobody signed in it is the guest.
 */
public class Session {

	/** The folder key of the guest, who is not signed in. */
	public static final String GUEST_KEY = "guest";

	private static Session instance;

	private BookApi bookApi;
	private UserDataRequester userDataRequester;
	private User user = new User(null, GUEST_KEY, false);
	private String token;
	private String appCode = "";
	private boolean verifyMode;

	public static synchronized Session getInstance() {
		if (instance == null) {
			instance = new Session();
		}
		return instance;
	}

	public synchronized BookApi getBookApi() {
		if (bookApi == null) {
			bookApi = new BookApi();
		}
		return bookApi;
	}

	public synchronized UserDataRequester getUserDataRequester() {
		if (userDataRequester == null) {
			userDataRequester = new UserDataRequester(this, isLoggedIn() ? user.getUserKey() : GUEST_KEY, 0, false);
		}
		return userDataRequester;
	}

	/** Called at sign-in; the user id is also the key of the user's folders. */
	public void setUserInfo(String userName, String userId, boolean hasAccess) {
		user = new User(userName, userId, hasAccess);
		userDataRequester = null;
	}

	/** Back to the guest (sign-out). */
	public void clear() {
		user = new User(null, GUEST_KEY, false);
		token = null;
		userDataRequester = null;
	}

	public User getUser() {
		return user;
	}

	public boolean isLoggedIn() {
		return user.getUsername() != null;
	}

	public String getUserKey() {
		return user.getUserKey();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	/** In verify mode the page lists check each downloaded file against its size. */
	public boolean isVerifyMode() {
		return verifyMode;
	}

	public void setVerifyMode(boolean verifyMode) {
		this.verifyMode = verifyMode;
	}

	public static class User {
		private final String username;
		private final String userId;
		private final boolean access;

		public User(String username, String userId, boolean access) {
			this.username = username;
			this.userId = userId;
			this.access = access;
		}

		public String getUsername() {
			return username;
		}

		public String getUserId() {
			return userId;
		}

		public String getUserKey() {
			return userId;
		}

		public boolean hasAccess() {
			return access;
		}

		/** The sign-in code marks no account as a test account. */
		public boolean isTestUser() {
			return false;
		}
	}
}

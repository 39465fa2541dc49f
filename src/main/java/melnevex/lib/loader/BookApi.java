/*
 * Builds requests for a remote book and magazine service and holds the HTTP and session state they
 * share. Most public methods put their arguments into a JSON body, add an "optionalParams" entry
 * (JSON null or a list of Key/Value objects), and wrap the body in a BookServiceRequest. That
 * request carries the service URL, one of the method-name constants, a parser or converter for the
 * reply, and this instance as owner; it is then handed back to the caller. The instance keeps a
 * thread-safe connection manager with its HTTP params, an optional cookie store, a session state
 * and token, and a list of pending SessionTasks that completePendingRequests flushes. Login runs
 * in two steps: AuthenticationRequest first obtains session data, hashes the credentials with it,
 * and only then sends the real authentication call. Book and issue lookups switch to the store
 * service endpoint and a V3 parser when Session reports a logged-in user.
 */
package melnevex.lib.loader;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.AccountInfo;
import melnevex.lib.data.AuthenUserInfo;
import melnevex.lib.data.AuthenticationMethodInfo;
import melnevex.lib.data.FileInfo;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.data.MobileDetectClientInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.PriceInfo;
import melnevex.lib.data.RedeemInfo;
import melnevex.lib.data.SocialAuthenInfo;
import melnevex.lib.data.SubscriptionInfo;
import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.data.UserSubscriptionInfo;
import melnevex.lib.data.UserWishListInfo;
import melnevex.lib.data.converter.AuthenticationMethodConverter;
import melnevex.lib.data.converter.StringJsonConverter;
import melnevex.lib.data.converter.UserFollowInfoConverter;
import melnevex.lib.data.converter.UserSyncBookMarkInfoConverter;
import melnevex.lib.data.converter.UserSyncLastPageInfoConverter;
import melnevex.lib.data.converter.UserWishListInfoConverter;
import melnevex.lib.data.type.URLItemType;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncBookMarkInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncLastPageInfo;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import subscription.model.CurrentSubscription;
import subscription.model.CurrentSubscriptionParser;
import melnevex.lib.HashUtils;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.model.response.ItemResponse;

/**
 * One instance serves as the shared owner of the requests it creates, because each request
 * receives this and can reach the connection manager, HTTP params and cookie store through its
 * getters.
 */
@Deprecated
public class BookApi {
	
	/**
	 * The constructor sets Empty, and afterwards only setSessionState changes the value; no method
	 * in this class branches on it.
	 */
	public enum SessionState {
		Empty,
		Starting,
		Active
	}
	
	/**
	 * AuthenticationRequest starts as Classic. Facebook makes its onStart send the password
	 * argument unchanged and add social optional params instead of hashing.
	 */
	public enum LoginType {
		Classic,
		Facebook,
	}

	// api names
	private static final String REDEEM_PRODUCT = "RedeemProduct";
	private static final String GET_USER_SUBSCRIPTIONS = "GetUserSubscriptions";
	private static final String CAN_PURCHASE_PRODUCT = "CanPurchaseProduct";
	private static final String GET_ACCOUNT_AUTHENTICATION_METHOD = "GetAccountAuthenticationMethod";
	private static final String BIND_THE1_CARD = "BindThe1Card";
	private static final String GET_ITEM_URL = "GetItemURL";
	private static final String REGISTER_APNS = "RegisterAPNS";

	private static final String GET_SALT = "GetSalt";
	private static final String SUBMIT_USER_WISH_BOOK = "SubmitUserWishBook";
	private static final String SUBMIT_USER_WISH_MAGAZINE = "SubmitUserWishMagazine";
	private static final String REMOVE_USER_WISH_BOOK = "RemoveUserWishBook";
	private static final String REMOVE_USER_WISH_MAGAZINE = "RemoveUserWishMagazine";
	private static final String GET_SYNC_LAST_PAGE_INFO = "GetSyncLastPageInfo";
	private static final String SUBMIT_SYNC_LAST_PAGE = "SubmitSyncLastPage";
	private static final String GET_SYNC_BOOK_MARK_INFO = "GetSyncBookMarkInfo";
	private static final String SUBMIT_SYNC_BOOK_MARK = "SubmitSyncBookMark";
	private static final String REMOVE_USER_SYNC_BOOK_MARK = "RemoveUserSyncBookMark";
	private static final String SUBMIT_USER_FOLLOW_BOOK_CATEGORY = "SubmitUserFollowBookCategory";
	private static final String SUBMIT_USER_FOLLOW_MAGAZINE_CATEGORY = "SubmitUserFollowMagazineCategory";
	private static final String SUBMIT_USER_FOLLOW_AUTHOR = "SubmitUserFollowAuthor";
	private static final String SUBMIT_USER_FOLLOW_PUBLISHER = "SubmitUserFollowPublisher";
	private static final String UN_FOLLOW_BOOK_CATEGORY = "UnFollowBookCategory";
	private static final String UN_FOLLOW_MAGAZINE_CATEGORY = "UnFollowMagazineCategory";
	private static final String UN_FOLLOW_AUTHOR = "UnFollowAuthor";
	private static final String UN_FOLLOW_PUBLISHER = "UnFollowPublisher";
	private static final String GET_CURRENT_SUBSCRIPTION = "GetCurrentSubscription";
	private static final String GET_META_MAGAZINE_ISSUE_INFOS = "GetMetaMagazineIssueInfos";
	private static final String GET_META_MAGAZINE_INFOS = "GetMetaMagazineInfos";
	private static final String GET_META_BOOK_INFOS = "GetMetaBookInfos";
	private static final String ACCOUNT_AUTHENTICATION = "AccountAuthentication";
	private static final String GET_ACCOUNT_INFO = "GetAccountInfo";
	private static final String REQUEST_PASSWORD_RESET_EMAIL = "RequestPasswordResetEmail";
	private static final String REGISTER_NEW_ACCOUNT = "RegisterNewAccount";
	private static final String CHANGE_PASSWORD = "ChangePassword";
	private static final String GET_MAGAZINE_ISSUE_INFOS = "GetMagazineIssueInfos";
	private static final String GET_BOOK_INFOS = "GetBookInfos";
	private static final String REQUEST_SESSION_ID = "RequestSessionID";
	private static final String GET_MAGAZINE_INFOS = "GetMagazineInfos";
	private static final String GET_MAGAZINE_INFOS_EX = "GetMagazineInfosEx";
	private static final String GET_CATEGORY_INFOS = "GetCategoryInfos";
	private static final String GET_BOOK_PAGES = "GetBookPages";
	private static final String GET_PRICE_INFOS = "GetPriceInfos";
	private static final String GET_ASSET_FILES = "GetAssetFiles";
	private static final String TEST_GET_ASSET_FILES = "TestGetAssetFiles";
	private static final String RESTORE_SESSION = "RestoreSession";
	private static final String REFRESH_TOKEN = "RefreshToken";
	private static final String ACCOUNT_LOGOUT = "AccountLogout";
	private static final String GET_SUBSCRIPTION_OPTIONS = "GetSubscriptionOptions";
	private static final String MOBILE_REQUEST_ONETIME_PASSWORD = "MobileRequestOnetimePassword";
	private static final String MOBILE_DETECT_CLIENT_INFO = "MobileDetectClientInfo";

	/**
	 * Holds the session lifecycle phase for callers; it is read only through getSessionState.
	 */
	private SessionState sessionState;
	/**
	 * Null until setSessionToken is called. changePassword passes it as the salt for
	 * hashCredentials, so it must be set before that request is built.
	 */
	private String sessionToken;
	private boolean loggedIn;
	/**
	 * Created once by initConnection in the constructor and shared through getConnectionManager,
	 * so every request using this owner draws from one connection pool.
	 */
	private ThreadSafeClientConnManager connectionManager;
	private HttpParams httpParams;
	/**
	 * Has no default and stays null until setCookieStore is called.
	 */
	private CookieStore cookieStore;

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;		
	}
	
	public CookieStore getCookieStore() {
		return cookieStore;
	}
	
	public HttpParams getHttpParams() {
		return httpParams;
	}
	
	public ThreadSafeClientConnManager getConnectionManager() {
		return connectionManager;
	}

	/**
	 * SessionTasks queued by addPendingRequest that wait for a session outcome.
	 * completePendingRequests notifies them in insertion order and then empties the list.
	 */
	private List<SessionTask> pendingRequests;
	private SessionTask lastRequest;

	/**
	 * initConnection runs last, so the connection manager and HTTP params are non-null once
	 * construction returns.
	 */
	public BookApi() {
		sessionState = SessionState.Empty;
		pendingRequests = new ArrayList<SessionTask>();
		this.initConnection();
	}

	/**
	 * Builds a body with "tokenkey" and an optionalParams list holding one fixed "version" entry.
	 * The parser is null, so the reply is left to BookServiceRequest's own handling. Returns null
	 * if a JSON put throws before the request is constructed.
	 */
	public RequestTask<String> refreshToken(String tokenKey) {
		JSONObject jsonObject = new JSONObject();
		BookServiceRequest<String> request = null;
		try {
			jsonObject.put("tokenkey", tokenKey);
			JSONArray jsonArray = new JSONArray();
			addOptionalParam(jsonArray, "version", "2.46");
			jsonObject.put("optionalParams", jsonArray);
			
			request = new BookServiceRequest<String>(getServiceUrl(), REFRESH_TOKEN, jsonObject, null, this);
			// Marked with setSkipSession(true), which most other requests built here do not set.
			request.setSkipSession(true);
			
		} catch (JSONException e) {
		}
		return request;
	}

	/**
	 * Same body and flags as refreshToken; the only difference is the RestoreSession method name.
	 */
	@Deprecated
	public RequestTask<String> restoreSession(String tokenKey) {
		JSONObject jsonObject = new JSONObject();
		BookServiceRequest<String> request = null;
		try {
			jsonObject.put("tokenkey", tokenKey);
			JSONArray jsonArray = new JSONArray();
			addOptionalParam(jsonArray, "version", "2.46");
			jsonObject.put("optionalParams", jsonArray);
			
			request = new BookServiceRequest<String>(getServiceUrl(), RESTORE_SESSION, jsonObject, null, this);
			request.setSkipSession(true);
			
		} catch (JSONException e) {
		}
		return request;
	}

	/**
	 * @deprecated This function should not be used!
	 */
	@Deprecated
	public RequestTask<String> logout() {
		// Sends an empty JSON body with a null parser.
		JSONObject jsonObject = new JSONObject();
		return new BookServiceRequest<String>(getServiceUrl(), ACCOUNT_LOGOUT, jsonObject, null, this);
	}

	/**
	 * @deprecated This function should not be used!
	 */
	@Deprecated
	public SessionTask requestSessionId() {
		// Body fields: a fixed literal under "authorizationToken", the app code and machine label
		// taken from StorageManager's static fields, and a "version" optional param.
		// AuthenticationRequest.onStart calls this to begin every login.
		JSONObject requestObj = new JSONObject();
		SessionTask req = null;
		try {
			requestObj.put("authorizationToken", "YOUR_AUTHORIZATION_TOKEN");
			requestObj.put("appCode", StorageManager.folderName);
			requestObj.put("machineID", StorageManager.storageLabel);
			JSONArray opts = new JSONArray();
			addOptionalParam(opts, "version", "2.46");
			
			requestObj.put("optionalParams", opts);
			// SessionTask receives the body already serialized to a string, not the JSONObject. If
			// any put throws, req stays null and null is returned.
			req = new SessionTask(getServiceUrl(), REQUEST_SESSION_ID, requestObj.toString(), this);
		} catch (JSONException e) {

		}
		return req;
	}

	void initConnection() {

		// HTTP/1.1 with a UTF-8 content charset for every request that uses these params.
		this.httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "utf-8");
		// Disables the "Expect: 100-continue" handshake, so a POST body is sent at once instead of
		// waiting for an interim server reply.
		httpParams.setBooleanParameter("http.protocol.expect-continue", false);
		
		
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        // The browser-compatible verifier accepts a wildcard certificate name for subdomains when
        // checking the https host.
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        // Plain sockets on port 80 and TLS sockets on port 443 are both registered. Requests using
        // another scheme cannot be routed by this manager.
        connectionManager =
                new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		
	}

	/**
	 * Builds a new URL from ServiceUrls on each call. If the configured string is malformed, it
	 * prints the stack trace and returns null, so the request is then built with a null endpoint.
	 */
	public URL getServiceUrl() {
		URL serviceUrl = null;
		try {
			serviceUrl = new URL(ServiceUrls.getBookServiceUrl());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return serviceUrl;
	}
	
	/**
	 * Reads the token, test-user flag and app code from the Session singleton. Session must
	 * already hold a user, or getUser().isTestUser() fails. getBookInfos and getMagazineIssueInfos
	 * call this only when Session.isLoggedIn() is true.
	 */
	public JSONObject buildTokenContext() throws JSONException
	{
		JSONObject tokenContext = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		
		tokenContext.put("TokenKey", Session.getInstance().getToken());
		tokenContext.put("IsTestUser", Session.getInstance().getUser().isTestUser());
		tokenContext.put("AppCode", Session.getInstance().getAppCode());
		// The version goes in as the string "2" here, whereas buildTokenMap stores it as the
		// integer 2.
		tokenContext.put("TokenVersion", "2");
		return tokenContext;
	}
	
	/**
	 * Logged-in users get the store service endpoint, a tokenContext and the V3 book converter;
	 * everyone else gets the book service URL and the legacy list converter. Returns null if
	 * building the JSON throws.
	 */
	@Deprecated
	public RequestTask<List<MagazineIssueInfo>> getBookInfos(List<String> codes) {

		BookServiceRequest<List<MagazineIssueInfo>> req = null;



		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("optionalParams", JSONObject.NULL);
			jsonObject.put("bookCodes", toJsonArray(codes));

        // The token context is added only for a logged-in session, which matches the endpoint
        // choice made below.
        if (Session.getInstance().isLoggedIn()){
            jsonObject.put("tokenContext", buildTokenContext());
        }

        String endPoint = ServiceUrls.getStoreServiceUrl();
        URL endPointURL = null;
        try {
            endPointURL = new URL(endPoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // isLoggedIn is read a second time here; both reads must agree, or a tokenContext body
        // could go to the legacy endpoint.
        if (Session.getInstance().isLoggedIn())
		    req = new BookServiceRequest<List<MagazineIssueInfo>>(endPointURL, GET_BOOK_INFOS, jsonObject, new BookInfoParser().listConverterBookInfoV3(), this);
        else
            req = new BookServiceRequest<List<MagazineIssueInfo>>(getServiceUrl(), GET_BOOK_INFOS, jsonObject, new BookInfoParser().listConverter(), this);

		} catch (JSONException e) {

		}

		return req;

	}

	/**
	 * Copies the strings in list order; an empty list gives "[]", and a null list throws
	 * NullPointerException.
	 */
	private JSONArray toJsonArray(List<String> strs) {
		JSONArray result = new JSONArray();

		for (int i = 0; i < strs.size(); i++) {
			result.put(strs.get(i));
		}

		return result;
	}

	/**
	 * Sends the issue code and page type under "magazineIssueCode" and "pageType". Returns null if
	 * a JSON put throws.
	 */
	@Deprecated
	public RequestTask<List<PageInfo>> getBookPages(String issueCode,String type) {
		BookServiceRequest<List<PageInfo>> req = null;
		try {
			JSONObject body = new JSONObject();
			body.put("magazineIssueCode", issueCode);			
			body.put("pageType", type);
			body.put("optionalParams", JSONObject.NULL);
			
			req = new BookServiceRequest<List<PageInfo>>(getServiceUrl(),GET_BOOK_PAGES,body,
					new PageInfoParser().listConverter(),this);

		} catch (JSONException e) {

		}
		
		return req;
	}
	
	/**
	 * Same as buildAssetRequestWithSize with width and height set to 0.
	 */
	public JSONObject buildAssetRequest(List<String> fileCodes,String type,String fileIdType,int requestId){
		return buildAssetRequestWithSize(fileCodes, type, fileIdType, 0, 0, requestId);
	}
	
	/**
	 * Builds one asset request for getAssetFiles. For example, codes ["a","b"], type "T", id type
	 * "I", 100x200 and id 7 give
	 * {"RequestId":7,"Type":"T","FileIdType":"I","FileIds":["a","b"],"Width":100,"Height":200}. A
	 * JSON failure returns the object as filled so far.
	 */
	public JSONObject buildAssetRequestWithSize(List<String> fileCodes,String type,String fileIdType,int width,int height,int requestId){
		JSONObject req =new JSONObject();
		try {
			req.put("RequestId", requestId);
			req.put("Type", type);
			req.put("FileIdType", fileIdType);
			req.put("FileIds", toJsonArray(fileCodes));
			req.put("Width", width);
			req.put("Height", height);
		} catch (JSONException e) {
			// Do nothing
		}
		return req;
	}
	
	/**
	 * Puts each prepared asset object into "assetRequests" in list order, usually objects from
	 * buildAssetRequest. Returns null if a JSON put throws.
	 */
	public RequestTask<List<FileInfo>> getAssetFiles(String issueCode,List<JSONObject> requests) {
		BookServiceRequest<List<FileInfo>> req = null;
		try {
			JSONObject body = new JSONObject();
			body.put("magazineIssueCode", issueCode);
			JSONArray fileRequests = new JSONArray();
			for (JSONObject ele : requests) {
				fileRequests.put(ele);
			}
			body.put("assetRequests",fileRequests);
			body.put("optionalParams", JSONObject.NULL);
			
			
			
			req = new BookServiceRequest<List<FileInfo>>(getServiceUrl(),GET_ASSET_FILES, body,
					new FileInfoParser().listConverter(),this);

		} catch (JSONException e) {

		}
		return req;
	}

	/**
	 * Uses the same endpoint and parser switch as getBookInfos, keyed on Session.isLoggedIn(),
	 * with the codes under "magazineIssueCodes".
	 */
	public RequestTask<List<MagazineIssueInfo>> getMagazineIssueInfos(List<String> issueCodes) {

		BookServiceRequest<List<MagazineIssueInfo>> req = null;

		try {
			JSONObject bookIssueInfoObj = new JSONObject();

			if (Session.getInstance().isLoggedIn()){
				bookIssueInfoObj.put("tokenContext",buildTokenContext());
			}

			bookIssueInfoObj.put("magazineIssueCodes", toJsonArray(issueCodes));
			bookIssueInfoObj.put("optionalParams", JSONObject.NULL);

            String endPoint = ServiceUrls.getStoreServiceUrl();
            URL endPointURL = null;
            try {
                endPointURL = new URL(endPoint);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            bookIssueInfoObj.put("optionalParams", JSONObject.NULL);

            if (Session.getInstance().isLoggedIn())
                req = new BookServiceRequest<List<MagazineIssueInfo>>(endPointURL, GET_MAGAZINE_ISSUE_INFOS, bookIssueInfoObj, new BookInfoParser().listConverterMagazineInfoV3(), this);
            else
                req = new BookServiceRequest<List<MagazineIssueInfo>>(getServiceUrl(), GET_MAGAZINE_ISSUE_INFOS, bookIssueInfoObj, new BookInfoParser().listConverter(), this);

			// prepare() is called on this request before it is returned, which is not done for any
			// other request built here. If the JSON puts threw first, this line is skipped and
			// null is returned.
			req.prepare();

		} catch (JSONException e) {

		}
		return req;
	}


	/**
	 * Returns the lowercase hex MD5 digest of the UTF-8 bytes: 32 characters for the 16-byte
	 * digest, or an empty string if MD5 is unavailable.
	 */
	private String md5Hex(String message) throws UnsupportedEncodingException {
		StringBuilder hexstring = new StringBuilder();

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte messageDigest[] = md5.digest(message.getBytes("UTF-8"));

			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, so the output is
				// "ff" instead of a sign-extended "ffffffff".
				String hex = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit values; for example, byte 0x0A becomes "a" and is written as
				// "0a", which keeps every byte at two characters.
				if (hex.length() == 1)
					hexstring.append('0');
				hexstring.append(hex);
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return hexstring.toString();
	}

	/**
	 * Computes md5Hex(usr + md5Hex(pwd) + method.getSalt()). The salt comes from method, so method
	 * must be non-null. For user "u", the input to the outer hash is "u" followed by the
	 * 32-character hex of pwd and the method's salt.
	 */
	public String hashPassword(String usr, String pwd, String salt,
			AuthenticationMethodInfo method)
			throws UnsupportedEncodingException {
		return md5Hex(usr + this.md5Hex(pwd) + method.getSalt());
	}

	/**
	 * Two rounds of SHA-256, each encoded by HashUtils.encode. Round one hashes the password, a
	 * "|", and the username in lower case, so the username's case does not affect the result.
	 * Round two hashes that encoded result, a "|", and salt. Returns "" if SHA-256 is unavailable,
	 * and a null username throws.
	 */
	public String hashCredentials(String usr, String pwd, String salt)
			throws UnsupportedEncodingException {
		String passassword = "";

		// For example, usr "Ann", pwd "pw", salt "s": round one hashes "pw|ann", and round two
		// hashes "<encoded round one>|s".
		String str_ = pwd + "|" + usr.toLowerCase();

		try {

			String pw = HashUtils.encode(MessageDigest.getInstance("SHA-256")
					.digest(str_.getBytes("UTF-8")));

			str_ = pw + "|" + salt;
			passassword = HashUtils.encode(MessageDigest.getInstance("SHA-256")
					.digest(str_.getBytes("UTF-8")));

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return passassword;

	}

	/**
	 * Passing a null method makes AuthenticationRequest use hashCredentials with the session data
	 * as salt.
	 */
	public RequestTask<AuthenUserInfo> authenticate(String usr, String pwd) {
		return this.authenticateWithMethod(usr, pwd, null);
	}

	/**
	 * The body starts as null and is built later in AuthenticationRequest.onStart, once session
	 * data is known. login() sets the Classic login type.
	 */
	public RequestTask<AuthenUserInfo> authenticateWithMethod(String usr, String pwd,
			AuthenticationMethodInfo method) {
		AuthenticationRequest req = new AuthenticationRequest(getServiceUrl(),
				ACCOUNT_AUTHENTICATION, null, new AuthenUserParser(), this);
		req.login(usr, pwd);
		req.setAuthMethod(method);
		return req;
	}

	/**
	 * The password is sent in the body exactly as given, without hashing.
	 */
	public RequestTask<CodedResult> registerNewAccount(String username, String password,
			String firstName, String lastName) {
		JSONObject body = new JSONObject();

		try {
			body.put("username", username);
			body.put("password", password);
			body.put("firstname", firstName);
			body.put("lastname", lastName);
			body.put("optionalParams", JSONObject.NULL);

		} catch (JSONException e) {

		}

		return new BookServiceRequest<CodedResult>(getServiceUrl(),
				REGISTER_NEW_ACCOUNT, body, new CodedResultParser(), this);
	}

	public RequestTask<CodedResult> requestPasswordReset(String usr) {
		JSONObject body = new JSONObject();
		try {
			body.put("username", usr);
			body.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {

		}
		return new BookServiceRequest<CodedResult>(getServiceUrl(),
				REQUEST_PASSWORD_RESET_EMAIL, body, new CodedResultParser(), this);
	}

	/**
	 * The old password is hashed with the current user's username and sessionToken as salt; the
	 * new password is sent unhashed. If hashing throws UnsupportedEncodingException, the request
	 * is still built without "hashedOldPassword".
	 */
	public RequestTask<CodedResult> changePassword(String originalPwd, String newPwd) {
		JSONObject body = new JSONObject();
		try {
			body.put("hashedOldPassword", hashCredentials(Session.getInstance().getUser().getUsername(),
					originalPwd, sessionToken));
			body.put("newpassword", newPwd);
			body.put("optionalParams", JSONObject.NULL);

		} catch (JSONException e) {

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<CodedResult>(getServiceUrl(), CHANGE_PASSWORD,
				body, new CodedResultParser(), this);
	}

	/**
	 * The AuthenticationMethodInfo this returns can be passed to authenticateWithMethod, which
	 * then hashes with hashPassword and sends its mode.
	 */
	public RequestTask<AuthenticationMethodInfo> getAccountAuthenticationMethod(
			String usr) {
		JSONObject body = new JSONObject();
		try {
			body.put("username", usr);
			body.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<AuthenticationMethodInfo>(this.getServiceUrl(),
				GET_ACCOUNT_AUTHENTICATION_METHOD, body, new AuthenticationMethodConverter(),
				this);
	}

	/**
	 * This and the next three wish-list calls share one shape: one code under "bookCode" or
	 * "issueCode", null optional params, and UserWishListInfoConverter.
	 */
	public RequestTask<UserWishListInfo> submitUserWishBook(String bookCode) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("bookCode", bookCode);
			jsonObject.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<UserWishListInfo>(this.getServiceUrl(),
				SUBMIT_USER_WISH_BOOK, jsonObject, new UserWishListInfoConverter(), this);
	}

	public RequestTask<UserWishListInfo> submitUserWishMagazine(String issueCode) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("issueCode", issueCode);
			jsonObject.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<UserWishListInfo>(this.getServiceUrl(),
				SUBMIT_USER_WISH_MAGAZINE, jsonObject, new UserWishListInfoConverter(),
				this);
	}

	public RequestTask<UserWishListInfo> removeUserWishBook(String bookCode) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("bookCode", bookCode);
			jsonObject.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<UserWishListInfo>(this.getServiceUrl(),
				REMOVE_USER_WISH_BOOK, jsonObject, new UserWishListInfoConverter(), this);
	}

	public RequestTask<UserWishListInfo> removeUserWishMagazine(String issueCode) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("issueCode", issueCode);
			jsonObject.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<UserWishListInfo>(this.getServiceUrl(),
				REMOVE_USER_WISH_MAGAZINE, jsonObject, new UserWishListInfoConverter(),
				this);
	}

	/**
	 * Each follow and unfollow wrapper differs only in the method-name constant it passes to
	 * submitFollow.
	 */
	public RequestTask<UserFollowInfo> submitUserFollowBookCategory(String categoryCode,
			int accountId) {

		return submitFollow(categoryCode, accountId, SUBMIT_USER_FOLLOW_BOOK_CATEGORY);
	}

	public RequestTask<UserFollowInfo> submitUserFollowMagazineCategory(String categoryCode,
			int accountId) {
		return submitFollow(categoryCode, accountId,
				SUBMIT_USER_FOLLOW_MAGAZINE_CATEGORY);
	}

	public RequestTask<UserFollowInfo> submitUserFollowAuthor(String authorCode, int accountId) {
		return submitFollow(authorCode, accountId, SUBMIT_USER_FOLLOW_AUTHOR);
	}

	public RequestTask<UserFollowInfo> submitUserFollowPublisher(String publisherCode,
			int accountId) {
		return submitFollow(publisherCode, accountId, SUBMIT_USER_FOLLOW_PUBLISHER);
	}

	public RequestTask<UserFollowInfo> unFollowBookCategory(String categoryCode,
			int accountId) {
		return submitFollow(categoryCode, accountId, UN_FOLLOW_BOOK_CATEGORY);
	}

	public RequestTask<UserFollowInfo> unFollowMagazineCategory(String categoryCode,
			int accountId) {
		return submitFollow(categoryCode, accountId, UN_FOLLOW_MAGAZINE_CATEGORY);
	}

	public RequestTask<UserFollowInfo> unFollowAuthor(String authorCode, int accountId) {
		return submitFollow(authorCode, accountId, UN_FOLLOW_AUTHOR);
	}

	public RequestTask<UserFollowInfo> unFollowPublisher(String publisherCode,
			int accountId) {
		return submitFollow(publisherCode, accountId, UN_FOLLOW_PUBLISHER);
	}

	/**
	 * The body holds only "code" and "accountId", with no optionalParams entry. The method
	 * argument becomes the service method name as given.
	 */
	public RequestTask<UserFollowInfo> submitFollow(String code, int accountId, String method) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("code", code);
			jsonObject.put("accountId", accountId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<UserFollowInfo>(this.getServiceUrl(), method,
				jsonObject, new UserFollowInfoConverter(), this);
	}

	/**
	 * Fetches the stored reading position for one issue code.
	 */
	public RequestTask<UserSyncLastPageInfo> getSyncLastPageInfo(String issueCode) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("issueCode", issueCode);
			jsonObject.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<UserSyncLastPageInfo>(this.getServiceUrl(),
				GET_SYNC_LAST_PAGE_INFO, jsonObject, new UserSyncLastPageInfoConverter(),
				this);
	}

	/**
	 * pageIndex is sent as a JSON number, and the reply is parsed with UserWishListInfoConverter.
	 */
	public RequestTask<UserWishListInfo> submitSyncLastPage(String issueCode, int pageIndex) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("issueCode", issueCode);
			jsonObject.put("pageIndex", pageIndex);
			jsonObject.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<UserWishListInfo>(this.getServiceUrl(),
				SUBMIT_SYNC_LAST_PAGE, jsonObject, new UserWishListInfoConverter(), this);
	}

	/**
	 * The reply is parsed as a list through the converter's listConverter().
	 */
	public RequestTask<List<UserSyncBookMarkInfo>> getSyncBookMarkInfo(String issueCode) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("issueCode", issueCode);
			jsonObject.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<List<UserSyncBookMarkInfo>>(this.getServiceUrl(),
				GET_SYNC_BOOK_MARK_INFO, jsonObject,
				new UserSyncBookMarkInfoConverter().listConverter(), this);
	}

	/**
	 * All five bookmark fields go in flat at the top level of the body, next to a null
	 * optionalParams.
	 */
	public RequestTask<UserWishListInfo> submitSyncBookMark(String issueCode, int pageIndex, int chapterIndex, int amountPage,String markName) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("issueCode", issueCode);
			jsonObject.put("pageIndex", pageIndex);
			jsonObject.put("chapterIndex", chapterIndex);
			jsonObject.put("amountPage", amountPage);
			jsonObject.put("markName", markName);
			jsonObject.put("optionalParams", JSONObject.NULL);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<UserWishListInfo>(this.getServiceUrl(),
				SUBMIT_SYNC_BOOK_MARK, jsonObject, new UserWishListInfoConverter(), this);
	}

	/**
	 * The bookmark is named only by its numeric id, with no issue code.
	 */
	public RequestTask<UserWishListInfo> removeUserSyncBookMark(int bookMarkId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("bookMarkId", bookMarkId);
			jsonObject.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<UserWishListInfo>(this.getServiceUrl(),
				REMOVE_USER_SYNC_BOOK_MARK, jsonObject, new UserWishListInfoConverter(),
				this);
	}

	/**
	 * Sends only a null optionalParams; the account is not named in the body.
	 */
	public RequestTask<AccountInfo> getAccountInfo() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<AccountInfo>(this.getServiceUrl(), GET_ACCOUNT_INFO,
				jobj, new AccountInfoParser(), this);
	}

	/**
	 * The argument is sent under "magazineCode".
	 */
	public RequestTask<List<SubscriptionInfo>> getSubscriptionOptions(String mana_code) {
		JSONObject body = new JSONObject();
		try {
			body.put("magazineCode", mana_code);
			body.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {

		}
		return new BookServiceRequest<List<SubscriptionInfo>>(getServiceUrl(),
				GET_SUBSCRIPTION_OPTIONS, body, new SubscriptionInfoParser()
						.listConverter(), this);
	}

	/**
	 * The whole body is the single object holding a fixed "mobileOperator" value. It does not use
	 * the optionalParams wrapper.
	 */
	public RequestTask<MobileDetectClientInfo> getMobileDetectClientInfo() {
		JSONObject optionalParams = new JSONObject();
		try {
			optionalParams.put("mobileOperator", "AIS");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		URL endPoint = null;
		try {
			// A fixed endpoint is used here instead of getServiceUrl(); if it fails to parse, the
			// request gets a null URL.
			endPoint = new URL("http://bookservice.example/bookservice.asmx/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		BookServiceRequest<MobileDetectClientInfo> req = new BookServiceRequest<MobileDetectClientInfo>(
				endPoint, MOBILE_DETECT_CLIENT_INFO, optionalParams,
				new MobileDetectParser(), this);
		return req;
	}

	/**
	 * The phone number arrives in the usr parameter, and the operator and package values are fixed
	 * literals.
	 */
	public RequestTask<CodedResult> requestMobileOneTimePassword(String usr) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("phoneNumber", usr);
			jobj.put("mobileOperator", "AIS");
			jobj.put("package", "AIS_F1");
			jobj.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<CodedResult>(getServiceUrl(),
				MOBILE_REQUEST_ONETIME_PASSWORD, jobj, new CodedResultParser(), this);
	}

	/**
	 * usr is not sent as a username. Its bytes, in the platform default charset, are encoded by
	 * HashUtils.encode into "transactionReceipt", and pwd goes out as "purchaseCode".
	 */
	public RequestTask<RedeemInfo> redeemProduct(String usr, String pwd, String productTyp) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("transactionReceipt", HashUtils.encode(usr.getBytes()));
			jobj.put("purchaseCode", pwd);
			jobj.put("productType", productTyp);
			jobj.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<RedeemInfo>(this.getServiceUrl(), REDEEM_PRODUCT,
				jobj, new RedeemInfoParser(), this);
	}

	/**
	 * Only productCode and productType are sent, with no optionalParams key.
	 */
	public RequestTask<List<PriceInfo>> getPriceInfos(String code, String typ) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("productCode", code);
			jobj.put("productType", typ);
		} catch (JSONException e) {

		}
		return new BookServiceRequest<List<PriceInfo>>(this.getServiceUrl(),
				GET_PRICE_INFOS, jobj, new PriceInfoParser().listConverter(), this);
	}

	/**
	 * Sends only a null optionalParams, and the reply is parsed as a list of subscriptions.
	 */
	public RequestTask<List<UserSubscriptionInfo>> getUserSubscriptions() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<List<UserSubscriptionInfo>>(this.getServiceUrl(),
				GET_USER_SUBSCRIPTIONS, jobj, new SubscriptionParser().listConverter(),
				this);
	}

	/**
	 * With just a category code, no keyword or paging is sent.
	 */
	public RequestTask<List<MetaMagazineInfo>> getMetaMagazineInfos(String cate_code) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("categoryCode", cate_code);
			jobj.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<List<MetaMagazineInfo>>(this.getServiceUrl(),
				GET_META_MAGAZINE_INFOS, jobj, new MetaMagazineParser().listConverter(),
				this);
	}

	/**
	 * Paging and search travel inside the optionalParams Key/Value list as strings. For example,
	 * skip 48 and length 24 become Value "48" and Value "24", unlike getMetaBookInfos, which sends
	 * them as top-level numbers.
	 */
	public RequestTask<List<MetaMagazineInfo>> searchMetaMagazineInfos(String categoryCode,
			String keyword, int skip, int length) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("categoryCode", categoryCode);
			JSONArray opts = new JSONArray();
			addOptionalParam(opts, "keyword", keyword);
			addOptionalParam(opts, "start", Integer.toString(skip));
			addOptionalParam(opts, "length", Integer.toString(length));

			jobj.put("optionalParams", opts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<List<MetaMagazineInfo>>(getServiceUrl(),
				GET_META_MAGAZINE_INFOS, jobj, new MetaMagazineParser().listConverter(),
				this);
	}

	/**
	 * start, length and keyword are top-level body fields next to a null optionalParams.
	 */
	public RequestTask<List<MetaMagazineIssueInfo>> getMetaBookInfos(String cate_code,
			String key_word, int start, int length) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("categoryCode", cate_code);
			jobj.put("start", start);
			jobj.put("length", length);
			jobj.put("keyword", key_word);
			jobj.put("optionalParams", JSONObject.NULL);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new BookServiceRequest<List<MetaMagazineIssueInfo>>(this.getServiceUrl(),
				GET_META_BOOK_INFOS, jobj, new MetaBookParser().listConverter(), this);
	}

	/**
	 * Asks the server whether the purchase code may be bought, and parses the reply as a
	 * CodedResult.
	 */
	public RequestTask<CodedResult> canPurchaseProduct(String code) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("purchaseCode", code);
			jobj.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BookServiceRequest<CodedResult>(this.getServiceUrl(),
				CAN_PURCHASE_PRODUCT, jobj, new CodedResultParser(), this);
	}

	/**
	 * All three identity values are sent as given, with no formatting or checks here.
	 */
	public RequestTask<CodedResult> bindThe1Card(String cardId, String birthDate, String idCard) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("the1CardNumber", cardId);
			jobj.put("dateOfBirth", birthDate);
			jobj.put("idCardNumber", idCard);
			jobj.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {

		}

		return new BookServiceRequest<CodedResult>(getServiceUrl(), BIND_THE1_CARD,
				jobj, new CodedResultParser(), this);
	}

	/**
	 * A first page for getMetaBookInfos with start fixed at 0 and length fixed at 24.
	 */
	public RequestTask<List<MetaMagazineIssueInfo>> getFirstMetaBookInfos(String cate_code,
			String key_word) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("categoryCode", cate_code);
			jobj.put("start", 0);
			jobj.put("length", 24);
			jobj.put("keyword", key_word);
			jobj.put("optionalParams", JSONObject.NULL);

		} catch (JSONException e) {

		}
		return new BookServiceRequest<List<MetaMagazineIssueInfo>>(this.getServiceUrl(),
				GET_META_BOOK_INFOS, jobj, new MetaBookParser().listConverter(), this);

	}

	/**
	 * A first page for searchMetaMagazineInfos: "start" 0 and "length" 24 are sent as strings in
	 * the optional params list.
	 */
	public RequestTask<List<MetaMagazineInfo>> getFirstMetaMagazineInfos(String cate_code,
			String key_word) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("categoryCode", cate_code);

			JSONArray opts = new JSONArray();
			addOptionalParam(opts, "keyword", key_word);
			addOptionalParam(opts, "start", Integer.toString(0));
			addOptionalParam(opts, "length", Integer.toString(24));
			jobj.put("optionalParams", opts);
		} catch (JSONException e) {

		}
		return new BookServiceRequest<List<MetaMagazineInfo>>(getServiceUrl(),
				GET_META_MAGAZINE_INFOS, jobj, new MetaMagazineParser().listConverter(),
				this);
	}
	
	/**
	 * The body holds only "pushToken", with no optionalParams key.
	 */
	public RequestTask<CodedResult> registerApns(String deviceToken)
	{
		JSONObject json = new JSONObject(); 
		
		try {
			json.put("pushToken", deviceToken);
		} catch (JSONException e) {
		}
		
		return new BookServiceRequest<CodedResult>(getServiceUrl(), REGISTER_APNS, json, new CodedResultParser(), this); 
	}

	/**
	 * Appends one {"Key": name, "Value": value} object, so repeated calls build a list; for
	 * example, ("mode","1") adds {"Key":"mode","Value":"1"}. A duplicate name adds a second entry
	 * rather than replacing the first.
	 */
	private void addOptionalParam(JSONArray array, String paramName, String value)
			throws JSONException {
		JSONObject wrap;
		wrap = new JSONObject();
		wrap.put("Key", paramName);
		wrap.put("Value", value);

		array.put(wrap);
	}

	/**
	 * Queues the task until completePendingRequests is called.
	 */
	public void addPendingRequest(SessionTask req) {
		pendingRequests.add(req);
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	public void setSessionState(SessionState value) {
		sessionState = value;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	/**
	 * Calls notifyResult(success) on each queued task in order, then empties the queue, so each
	 * task is notified at most once per queuing.
	 */
	public void completePendingRequests(boolean success) {
		// The size is read once before the loop. A task queued during notification lies past that
		// count, is not notified, and is then removed by the clear.
		for (int i = 0, l = pendingRequests.size(); i < l; ++i) {
			SessionTask req = pendingRequests.get(i);
			req.notifyResult(success);
		}

		pendingRequests.clear();
	}
	
	// Salt from server side
	public RequestTask<String> getSalt() {
		JSONObject body = new JSONObject();
		// An empty body, a string converter, and a null owner, unlike the other requests built
		// here, which all pass this.
		return new BookServiceRequest<String>(getServiceUrl(), GET_SALT, body,
				new StringJsonConverter(), null);
	}

	/**
	 * Creates a request that fetches the URL of an item from the store service.
	 * @param itemType item type; 0 and 2 are sent as "Magazine", any other value as "Book"
	 * @param itemCode item code
	 * @return request
	 */
	public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<ItemResponse> getItemUrlRequest(final int itemType, final String itemCode) {

		// The method name is appended straight onto the store service URL string, so that URL has
		// to end with a path separator.
		String url = ServiceUrls.getStoreServiceUrl() + GET_ITEM_URL;
		return new AuthenticatedRestRequest<ItemResponse>(url, ItemResponse.class, StorageManager.folderName) {

			// The POST happens when the request runs, not when it is created, so the token map
			// reflects the session at that moment.
			@Override
			public ItemResponse loadDataFromNetwork() throws Exception {
				return fetchItemUrl();
			}

			public ItemResponse fetchItemUrl() throws Exception {

				Map<String, Object> tokenMap = buildTokenMap();
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("tokenContext", tokenMap);
				// For example, 0 and 2 give "Magazine", while 1 or 5 give "Book".
				if (itemType != 0 && itemType != 2) {
					data.put("itemType", "Book");
				} else {
					data.put("itemType", "Magazine");
				}
				data.put("itemCode", itemCode);

				// Posts the map as the request body and maps the reply onto ItemResponse; no URL
				// template variables are used.
				ItemResponse urlInfo = getCustomHeaderRest().postForObject(getUrl(),
						data, ItemResponse.class, new Object[0]);

				return urlInfo;

			}
		};

	}

	/**
	 * The item type is sent by its enum constant name. The parser is null, as in refreshToken.
	 */
	public RequestTask<String> getItemUrl(URLItemType itemType, String itemCode) {

		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("itemType", itemType.name());
			jsonObject.put("itemCode", itemCode);
			jsonObject.put("optionalParams", JSONObject.NULL);

		} catch (JSONException e) {
			// Do nothing
		}

		return new BookServiceRequest<String>(getServiceUrl(), GET_ITEM_URL, jsonObject, null, this);

	}
	
	public Map<String, Object> buildTokenMap() {

		// Defaults to a guest token and non-test flag, which are kept whenever the UserManager
		// session is not registered.
		String tokenKey = "Guest";
		boolean isTestuser = false;
		// For authenticated user
		if (UserManager.getInstance().getSession().isRegistered()) {
			// Reads the user from the UserManager singleton, not the Session singleton that
			// buildTokenContext uses.
			isTestuser = UserManager.getInstance().getSession().getUser().isTestUser();
			tokenKey = UserManager.getInstance().getSession().getUser().getToken().getKey();
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("TokenKey", tokenKey);
		map.put("IsTestUser", isTestuser);
		map.put("AppCode", StorageManager.folderName);
		map.put("TokenVersion", 2);
		return map;
	}

    /**
     * cate_code is sent under "magazineCode", and the reply is parsed with MetaBookParser's list
     * converter. Returns null if a JSON put throws.
     */
    @Deprecated
	public RequestTask<List<MetaMagazineIssueInfo>> getMetaMagazineIssueInfos(String magazine_type,String cate_code,int start,int length) {
		BookServiceRequest<List<MetaMagazineIssueInfo>> req = null;
		try {
			JSONObject body = new JSONObject();
			body.put("magazineType", magazine_type);
			body.put("magazineCode", cate_code);
			body.put("start", start);
			body.put("length", length);
			body.put("optionalParams", JSONObject.NULL);
			
			
			req = new BookServiceRequest<List<MetaMagazineIssueInfo>>(getServiceUrl(), GET_META_MAGAZINE_ISSUE_INFOS, body,
					new MetaBookParser().listConverter(), this);
		}catch(JSONException e){
			//do nothing
		}
		return req;
	}
    
    /**
     * Sends only a null optionalParams, and the reply is parsed into a CurrentSubscription.
     */
    public RequestTask<CurrentSubscription> getCurrentSubscription(){
    	JSONObject body = new JSONObject();
    	try {
			body.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			
		}
		
    	return new BookServiceRequest<CurrentSubscription>(getServiceUrl(), GET_CURRENT_SUBSCRIPTION, body, new CurrentSubscriptionParser(), this);
    }

	/**
	 * A login request whose body is built only after a fresh session request succeeds. Callers set
	 * the credentials with login or loginWithType, and optionally setSocialInfo and setAuthMethod,
	 * before the request starts.
	 */
	class AuthenticationRequest extends BookServiceRequest<AuthenUserInfo> {

		private String username;
		private String password;
		private LoginType loginType;
		private SocialAuthenInfo socialInfo;
		private AuthenticationMethodInfo authMethod;
		/**
		 * Holds the same BookApi passed to super, kept here to call requestSessionId.
		 */
		private BookApi owner;

		public AuthenticationRequest(URL endpoint, String pMethod, JSONObject reqObj, ParserBase<AuthenUserInfo> parser,
				BookApi owner) {
			super(endpoint, pMethod, reqObj, parser, owner);

			// Classic is the default until loginWithType changes it.
			loginType = LoginType.Classic;
			this.owner = owner;
		}

		public void login(String usr, String pwd) {
			loginWithType(usr, pwd, LoginType.Classic);
		}

		/**
		 * Stores credentials only; nothing is sent until onStart.
		 */
		public void loginWithType(String usr, String pwd, LoginType type) {
			username = usr;
			password = pwd;
			loginType = type;
		}

		public void setSocialInfo(SocialAuthenInfo info) {
			socialInfo = info;
		}

		public void setAuthMethod(AuthenticationMethodInfo method) {
			authMethod = method;
		}

		/**
		 * Replaces the parent's start with a two-step chain: the session request runs first, and
		 * the parent's onStart runs from its callback once the body is ready.
		 */
		@Override
		public void onStart() {
			// a fresh session is requested first; its data is used as the salt for hashing
			SessionTask sessionRequest = owner.requestSessionId();
			sessionRequest.setCallback(new RequestCallback<String>() {
				@Override
				public void onBegin() {

				}

				@Override
				public void onResult(Result<String> result) {
					// The session reply data is the salt argument for both hashing paths below.
					if (result.isSuccess()) {
						JSONObject body = new JSONObject();

						try {
							body.put("username", username);

							try {
								// The Facebook path needs setSocialInfo to have been called,
								// because socialInfo is read without a null check.
								if (loginType == LoginType.Facebook) {
									body.put("hashedPassword", password);

									JSONArray opts = new JSONArray();
									
									addOptionalParam(opts, "accountType", "fb");
									addOptionalParam(opts, "accessToken", socialInfo.getAccessToken());
									addOptionalParam(opts, "signature", socialInfo.getSignature());
									addOptionalParam(opts, "applicationCode", StorageManager.folderName);
									body.put("optionalParams", opts);
								} else {
									// Without an auth method, credentials use the two-round
									// SHA-256 scheme. With one, hashPassword's MD5 scheme is used
									// and its numeric mode is sent as an optional param.
									if (authMethod == null) {
										body.put("hashedPassword",
												hashCredentials(username, password, result.getData()));
										body.put("optionalParams", JSONObject.NULL);
									} else {
										body.put("hashedPassword", hashPassword(username,
												password, result.getData(), authMethod));
										JSONArray opts = new JSONArray();
										addOptionalParam(opts, "mode",
												Integer.toString(authMethod.getMethod()));
										body.put("optionalParams", opts);
									}									
								}

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						} catch (JSONException e) {
						}

						// If a JSON or encoding exception stopped the body midway, the partly
						// filled body is still set and sent.
						setRequestBody(body);

						// Only now does the parent's onStart run, sending the authentication call
						// with the body just built.
						finishRequest();

					} else {

						// A failed session request ends the login with a failed Result carrying
						// null data, and no authentication call is sent.
						failRequest();

					}
				}
			});

			// Runs the session request with this request's context.
			sessionRequest.start(context);
		}

		/**
		 * Gives access to the parent's onStart, which this class's own onStart override hides, so
		 * the callback can trigger the real send.
		 */
		private void finishRequest() {
			super.onStart();
		}

		/**
		 * Posts the failure through the parent's postResult, so callers receive it as they would
		 * any other result.
		 */
		private void failRequest() {
			super.postResult(new Result<AuthenUserInfo>(null, "Login Fail", false));
		}

	}

}

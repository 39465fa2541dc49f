/*
 * Obtains a session token for BookApi and shares it with every request waiting on the session. The
 * shared SessionState drives onStart. Empty moves to Starting and begins either a restore from the
 * saved token or a fresh login. Starting queues this task behind the one already running, and
 * Active answers at once with the current token. Restore and login both end by setting the state,
 * posting a result and completing the pending requests with the outcome.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import melnevex.lib.AppUtils2;
import melnevex.lib.network.StorageManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionTask extends RequestTask<String> {

	private URL baseUrl;
	private String path;
	private String loginBody;
	private BookApi account;
	private String cachedSession;
	/**
	 * Codes used in failure messages: 301 after a failed login on the restore path, 302 after a
	 * failed fresh login.
	 */
	private final static int ERROR_RELOGIN = 301;
	private final static int ERROR_RESTORE = ERROR_RELOGIN + 1;
	private final static int ERROR_EXPIRED = ERROR_RESTORE + 1;

	public SessionTask(URL baseUrl, String path, String loginBody, BookApi account) {
		this.baseUrl = baseUrl;
		this.path = path;
		this.loginBody = loginBody;
		this.account = account;
	}

	/**
	 * Posts whatever token the account currently holds, with accepted as the success flag.
	 */
	public void notifyResult(boolean accepted) {

		postResult(new Result<String>(account.getSessionToken(),"session",accepted));

	}

	private void restoreSession() {

		// readFile returns null when token.txt is missing or unreadable, which sends the flow
		// straight to a fresh login.
		String sessionID = readFile("token");
		if (sessionID != null) {

			RequestTask<String> sessionTask = AppContext.getInstance().getBookApi().refreshToken(sessionID);
			sessionTask.setCallback(new RequestCallback<String>() {
				@Override
				public void onResult(Result<String> result) {

					if (result.isSuccess()) {

						try {
							String newSessionToken = new JSONObject(result.getData()).getString("d");

							// A literal "null" token string counts as a rejected refresh: the
							// saved token is deleted and a new login is made.
							if (newSessionToken.equals("null")) {
								deleteToken();
								requestToken(true);
							} else {
								StorageManager.setCacheEnabled(true);
								saveToken(newSessionToken.getBytes("UTF-8"));
								account.setSessionToken(newSessionToken);
								account.setSessionState(BookApi.SessionState.Active);
								System.out.println("Restore Success");
								postResult(Result.success(account.getSessionToken(),"session"));
								account.completePendingRequests(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Unparsable refresh data is handled like a failed refresh.
							deleteToken();
							requestToken(true);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						deleteToken();
						requestToken(true);
					}

				}

				@Override
				public void onBegin() {

				}
			});
			sessionTask.start(context);

		} else {
			// With no saved token, requestToken runs here on the calling thread rather than on a
			// new thread as in onStart.
			requestToken(true);
		}

	}

	private void requestToken(boolean isRestore) {

		try {
			// Uses the account's connection manager and parameters, so connections and settings
			// are shared with other requests made through it.
			DefaultHttpClient httpclient = new DefaultHttpClient(account.getConnectionManager(), account.getHttpParams());
			HttpResponse response = httpclient.execute(buildPost(loginBody));
			HttpEntity entity = response.getEntity();

			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream in = entity.getContent();
				byte[] result = AppUtils2.readAllBytes(in);
				in.close();
				String resultText = new String(result, "UTF-8");
				try {
					JSONObject json = new JSONObject(resultText);

					if (json.has("d")) {

						// Keeps the cookies set by the login response for later requests made
						// through the account.
						account.setCookieStore(httpclient.getCookieStore());
						String currentSessionToken = json.getString("d");

						saveToken(currentSessionToken.getBytes("UTF-8"));

						account.setSessionState(BookApi.SessionState.Active);
						account.setSessionToken(currentSessionToken);

						if (isRestore) {
							Toast.makeText(context, "Please signout and signin again", Toast.LENGTH_SHORT).show();
						}
						// The result is posted before the pending requests are completed, and the
						// return skips the failure path below.
						postResult(Result.success(currentSessionToken, "session"));
						account.completePendingRequests(true);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				httpclient.clearResponseInterceptors();
				httpclient.clearRequestInterceptors();
				// Consuming the body lets the shared connection manager reuse the connection.
				entity.consumeContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached on a non-200 status, a body without "d", bad JSON or any exception. Example:
		// isRestore true posts "error code : 301", and false posts "error code : 302".
		account.setSessionState(BookApi.SessionState.Empty);

		if (isRestore) {
			postResult(new Result<String>(null, "error code : " + ERROR_RELOGIN, false));
		} else {
			postResult(new Result<String>(null, "error code : " + ERROR_RESTORE, false));
		}

		account.completePendingRequests(false);
	}

	@Override
	protected void onStart() {

		// Only a caller that finds the state Empty goes on to fetch a token, and it sets Starting
		// first so that later callers queue instead of starting a second login.
		if (account.getSessionState() == BookApi.SessionState.Empty) {

			account.setSessionState(BookApi.SessionState.Starting);
		} else {
			if (account.getSessionState() == BookApi.SessionState.Starting) {

				registerSession();
				return;
			}

			if (account.getSessionState() == BookApi.SessionState.Active) {

				postResult(Result.success(account.getSessionToken(), "session"));
				return;
			}
			// Any other state returns without posting a result.
			return;
		}

		// With a saved user, the static debugEnabled flag lets only the first such call restore;
		// later calls return without posting anything while the flag stays set.
		if (hasSavedUser()) {
			if (StorageManager.debugEnabled) {
				return;
			}

			StorageManager.debugEnabled = true;

			restoreSession();
			return;
		}

		// A fresh login blocks on network I/O, so here it runs on its own thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				requestToken(false);
			}
		}).start();

	}

	private void registerSession() {
		account.addPendingRequest(this);
	}

	@Override
	protected void onStop() {

	}

	private HttpPost buildPost(String postData) {
		HttpPost httpPost = new HttpPost(baseUrl.toString() + path);
		StringEntity entity = null;
		try {
			entity = new StringEntity(postData, "UTF-8");
			entity.setContentEncoding("UTF-8");
			entity.setContentType("application/json");
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return httpPost;
	}

	/**
	 * Writes the bytes unchanged and replaces any earlier token.txt; errors are only logged.
	 */
	private void saveToken(byte[] encryptedSessionToken) {
		File file = new File(StorageManager.getAppDir(), "token.txt");
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			try {
				fileOutputStream.write(encryptedSessionToken);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks only that user.txt exists; its content is not read.
	 */
	private boolean hasSavedUser() {
		File file = new File(StorageManager.getAppDir(), "user.txt");
		return file.exists();
	}

	/**
	 * Appends ".txt" to filename and returns null on any read failure.
	 */
	private String readFile(String filename) {
		File file = new File(StorageManager.getAppDir(), filename + ".txt");
		String result = null;
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			try {
				byte[] fileBytes = AppUtils2.readAllBytes(fileInputStream);

				result = new String(fileBytes, "UTF-8");
			} finally {
				fileInputStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	private void deleteToken() {
		File tokenFile = new File(StorageManager.getAppDir(), "token.txt");
		tokenFile.delete();
	}

}

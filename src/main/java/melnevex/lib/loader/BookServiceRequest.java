/*
 * Runs one book-service call as a RequestTask. onStart either sends at once or first asks the
 * BookApi for a session, sending only if that succeeds and posting a failure otherwise. send()
 * makes the HTTP POST on a new thread, attaching the api's cookies, and turns a 200 answer into a
 * success through parse(). Any other status, an I/O error or a parse error becomes a failure. The
 * body text is fixed either by prepare() or at send time, and the stop flag keeps a late answer
 * from being posted.
 */
package melnevex.lib.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

import melnevex.lib.AppUtils;

/**
 * One call of the book service: the JSON body is POSTed to {service url}/{method} and the JSON
 * answer is read by the parser (without a parser the answer text itself is the result). Unless
 * told to skip it, a call first makes sure the service session is open.
 */
public class BookServiceRequest<T> extends RequestTask<T> {

	private final URL endpoint;
	private final String method;
	private JSONObject requestBody;
	private final ParserBase<T> parser;
	private final BookApi api;
	private boolean skipSession;
	/**
	 * Body text frozen by prepare(). Null means the JSON object is serialized when sent;
	 * setRequestBody resets it so an old snapshot never overrides a new body.
	 */
	private String preparedBody;
	/**
	 * Volatile because onStop sets it on the caller's thread while the request thread reads it
	 * before posting.
	 */
	private volatile boolean stopped;

	public BookServiceRequest(URL endpoint, String method, JSONObject requestBody, ParserBase<T> parser, BookApi api) {
		this.endpoint = endpoint;
		this.method = method;
		this.requestBody = requestBody;
		this.parser = parser;
		this.api = api;
	}

	public void setSkipSession(boolean skipSession) {
		this.skipSession = skipSession;
	}

	public void setRequestBody(JSONObject requestBody) {
		this.requestBody = requestBody;
		this.preparedBody = null;
	}

	/** Fixes the body text now, so later changes of the JSON object are not sent. */
	public void prepare() {
		preparedBody = requestBody == null ? "{}" : requestBody.toString();
	}

	@Override
	protected void onStart() {
		stopped = false;
		// No session request is needed when told to skip it, when there is no api to ask, or when
		// the session is already Active.
		if (skipSession || api == null || api.getSessionState() == BookApi.SessionState.Active) {
			send();
			return;
		}
		SessionTask session = api.requestSessionId();
		session.setCallback(new RequestCallback<String>() {
			@Override
			public void onBegin() {
			}

			@Override
			public void onResult(Result<String> result) {
				if (result.isSuccess()) {
					send();
				} else {
					// A failed session request ends this call without sending anything.
					postResult(Result.<T>failure("no session"));
				}
			}
		});
		session.start(context);
	}

	@Override
	protected void onStop() {
		stopped = true;
	}

	private void send() {
		final String body = preparedBody != null ? preparedBody : (requestBody == null ? "{}" : requestBody.toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Result<T> result;
				HttpURLConnection conn = null;
				try {
					String base = endpoint.toString();
					URL url = new URL(base.endsWith("/") ? base + method : base + "/" + method);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					String cookies = cookieHeader();
					if (cookies != null) {
						conn.setRequestProperty("Cookie", cookies);
					}
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						conn.disconnect();
						result = Result.failure("HTTP " + code);
					} else {
						InputStream in = conn.getInputStream();
						String text = new String(AppUtils.readAllBytes(in), "UTF-8");
						in.close();
						conn.disconnect();
						result = Result.success(parse(text), method);
					}
				} catch (IOException e) {
					result = Result.failure(e.getMessage());
				} catch (JsonConvertException e) {
					result = Result.failure(e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// A stopped call drops its result rather than posting it.
				if (!stopped) {
					postResult(result);
				}
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	private T parse(String text) throws JsonConvertException {
		if (parser == null) {
			// Without a parser, T must be String; the unchecked cast fails only where the result
			// is used.
			return (T) text;
		}
		return parser.parse(text);
	}

	private String cookieHeader() {
		if (api == null || api.getCookieStore() == null) {
			return null;
		}
		StringBuilder header = new StringBuilder();
		for (Cookie cookie : api.getCookieStore().getCookies()) {
			if (header.length() > 0) {
				header.append("; ");
			}
			header.append(cookie.getName()).append('=').append(cookie.getValue());
		}
		// Cookies are joined as "a=1; b=2". With no cookies it returns null, so no Cookie header
		// is set.
		return header.length() == 0 ? null : header.toString();
	}
}

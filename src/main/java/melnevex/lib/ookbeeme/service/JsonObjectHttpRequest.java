/*
 * Sends a JSON object body with Apache HttpClient and parses the reply as a JSONObject. A subclass
 * sets the body with setJsonObject and then calls sendJsonObject. That method builds an
 * HttpDeleteRequest carrying the body and the identity headers, executes it, unzips the reply when
 * needed and decodes it as UTF-8.
 */
package melnevex.lib.ookbeeme.service;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import melnevex.lib.AppUtils2;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public abstract class JsonObjectHttpRequest<T> extends
		AuthenticatedRestRequest<T> {
	/**
	 * This must be set before sendJsonObject is called, because its toString() becomes the request
	 * body.
	 */
	private JSONObject mObj;

	public JsonObjectHttpRequest(String uri, Class<T> clazz, String appcode) {
		super(uri, clazz, appcode);
	}

	protected void setJsonObject(JSONObject json) {
		mObj = json;
	}

	// HttpClient
	protected JSONObject sendJsonObject() throws Exception {
		HttpClient defaultHttpClient = new DefaultHttpClient();
		try {
		StringEntity se = new StringEntity(mObj.toString());

		HttpDeleteRequest request = getHttpData(se);
		HttpResponse httpResponse = defaultHttpClient.execute(request);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		// Only status 200 is accepted. Any other code, including other 2xx codes, throws a plain
		// Exception with no message.
		if (statusCode == HttpStatus.SC_OK) {
			HttpEntity he = httpResponse.getEntity();
			// Now we need an InputStream to read from it
			InputStream is = he.getContent();
			byte[] bytes;
			try {
				// The stream is wrapped only when the entity's Content-Encoding is exactly "gzip".
				if (isResultGzip(he)) {
					is = new GZIPInputStream(is);
				}

				bytes = AppUtils2.readAllBytes(is);
			} finally {
				is.close();
			}

			String response = new String(bytes, "UTF-8");
			return new JSONObject(response);

		} else {
			throw new Exception();
		}
		} finally {
			// A new client is created on each call, and it is shut down here on both success and
			// failure, releasing its connections.
			defaultHttpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Unlike addVersionApp, this adds no HideMature, flag or User-Agent headers. setHeader
	 * replaces an existing header, while addHeader appends one.
	 */
	private HttpDeleteRequest getHttpData(HttpEntity body) {
		HttpDeleteRequest request = null;
		request = new HttpDeleteRequest(getUrl());
		if (mAuthorizeToken != null)
			request.addHeader("Authorization",
					"Token token=\"" + mAuthorizeToken + "\"");
		if (mAppCode != null)
			request.addHeader("Melnevex-AppCode", mAppCode);
		if (mTokenVersion > 0)
			request.addHeader("TokenVersion", "" + mTokenVersion);
		if (mDeviceId != null)
			request.addHeader("DeviceId", mDeviceId);

		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");
		request.setHeader("Accept-Encoding", "gzip");

		request.setEntity(body);
		return request;
	}

	private boolean isResultGzip(HttpEntity entity) {
		boolean isgzip = false;
		Header contentEncoding = entity.getContentEncoding();
		if (contentEncoding != null) {
			String valueEncoding = contentEncoding.getValue();
			if (valueEncoding != null) {
				isgzip = valueEncoding.equals("gzip");
			}
		}

		return isgzip;
	}

}

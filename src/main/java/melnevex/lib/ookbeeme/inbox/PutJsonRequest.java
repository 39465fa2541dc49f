/*
 * Gives subclasses a raw HTTP PUT helper that sends the inherited credentials as headers and
 * returns the body as a JSONObject. executeJson builds the request and runs it on a new Apache
 * client. It unzips gzip bodies and decodes the bytes as UTF-8. The client's connection manager is
 * shut down in every case.
 */
package melnevex.lib.ookbeeme.inbox;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import melnevex.lib.AppUtils2;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public abstract class PutJsonRequest<T> extends AuthenticatedRestRequest<T> {
	public PutJsonRequest(String url, Class<T> clazz, String key) {
		super(url, clazz, key);
	}
	
	protected JSONObject executeJson() throws Exception {
		HttpPut putRequest = buildPutRequest();

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(putRequest);

			// Any status other than 200, including other 2xx codes, throws a bare Exception with
			// no message.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception();
			}

			HttpEntity entity = response.getEntity();
			String apiOutput;
			InputStream in = entity.getContent();
			try {
				// The gzip wrapper replaces in, so the finally block closes the gzip stream, which
				// also closes the underlying entity stream.
				if (isGzipEncoded(entity))
					in = new GZIPInputStream(in);
				apiOutput = new String(AppUtils2.readAllBytes(in), "UTF-8");
			} finally {
				in.close();
			}

			return new JSONObject(apiOutput);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	private boolean isGzipEncoded(HttpEntity entity) {
		Header enc = entity.getContentEncoding();
		if (enc != null) {
			String valueSetting = enc.getValue();
			if (valueSetting != null) {
				return valueSetting.equals("gzip");
			}
		}
		return false;
	}
	
	private HttpPut buildPutRequest() {
		HttpPut request = new HttpPut(getUrl());
		// Each header is added only when its value is set, and a token version of 0 or less sends
		// no TokenVersion header.
		if (mAuthorizeToken != null)
			request.addHeader(
					"Authorization",
					"Token token=\""
							+ mAuthorizeToken + "\"");
		if (mAppCode != null) {
			request.addHeader("Melnevex-AppCode",
					mAppCode);
		}
		if (mTokenVersion > 0)
			request.addHeader("TokenVersion", mTokenVersion + "");
		
		if (mDeviceId != null)
			request.addHeader("DeviceId", mDeviceId);
		return request;
	}
}

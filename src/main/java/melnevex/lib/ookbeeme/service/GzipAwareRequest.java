/*
 * Adds to AuthenticatedRestRequest a check of whether an OkHttp response's Content-Encoding header
 * is exactly "gzip".
 */
package melnevex.lib.ookbeeme.service;

public abstract class GzipAwareRequest<T> extends AuthenticatedRestRequest<T> {

	public GzipAwareRequest(String uri, Class<T> clazz, String appcode) {
		super(uri, clazz, appcode);
	}

	/**
	 * A missing header, or any other value including a change of letter case, returns false.
	 */
	protected boolean isResponseGzip(com.squareup.okhttp.Headers response) {

		String contentEncoding = response.get("Content-Encoding");
		if (contentEncoding == null) {
			return false;
		} else {
			if (contentEncoding.equals("gzip")) {
				return true;

			} else {
				return false;

			}
		}

	}
}

/*
 * Abstract base keeping the URL given at construction, returned by getUrl.
 */
package melnevex.lib.ookbeeme.service;

import java.net.URL;

public abstract class UrlHolder {

	private URL url;

	public UrlHolder(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

}

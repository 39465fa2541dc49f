/*
 * Apache HttpClient DELETE request that, being entity-enclosing, can carry a body; the string
 * constructor parses through URI.create.
 */
package melnevex.lib.ookbeeme.service;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

class HttpDeleteRequest extends HttpEntityEnclosingRequestBase {
	public static final String METHOD_NAME = "DELETE";

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
	public HttpDeleteRequest(String uri) {
        super();
        // A malformed string throws IllegalArgumentException here.
        setURI(URI.create(uri));
    }
    public HttpDeleteRequest(final URI uri) {
        super();
        setURI(uri);
    }
    public HttpDeleteRequest() {
        super();
    }
}

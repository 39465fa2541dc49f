/*
 * Receives a request together with its result when that request completes.
 */
package melnevex.lib.v3.request;

public interface RequestListener
{
	public void onRequestDone(Request request, Result result);
}

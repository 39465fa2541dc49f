/*
 * Pairs a spice request with the callback meant for its reply, so the two travel together. Both
 * are raw types and are fixed at construction.
 */
package melnevex.lib.ookbeeme.service;

public class RequestPair {
    private com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request;
    private ResponseCallback callback;

    public RequestPair(com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request, ResponseCallback callback
    ) {
        this.request = request;
        this.callback = callback;

    }

    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest getRequest() {
        return request;
    }

    public ResponseCallback getCallback() {
        return callback;
    }
}

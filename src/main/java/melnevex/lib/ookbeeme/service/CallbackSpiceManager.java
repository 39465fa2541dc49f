/*
 * Adapts a RoboSpice SpiceManager to the ResponseCallback interface. Each execute variant wraps
 * the callback in a RequestListener, passes success data straight through, and turns a
 * SpiceException into a ServiceError by looking at its cause. The plain execute accepts a null
 * callback and drops cancellations, while executeWithCache forwards every failure.
 */
package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.SpiceService;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CallbackSpiceManager extends com.octo.android.robospice.SpiceManager {


    public CallbackSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }

    @Override
    public void cancelAllRequests() {

    }

    /**
     * Failures go through toErrorResult, and a cancelled request produces no callback at all, so a
     * cancel never shows up as an error. With a null callback the result is simply discarded.
     */
    public <T> void execute(com.octo.android.robospice.request.SpiceRequest<T> request, final ResponseCallback<T> callback) {

        execute(request, new com.octo.android.robospice.request.listener.RequestListener<T>() {
            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                if (callback != null) {
                    ServiceError error = toErrorResult(spiceException);
                    if (!error.isCancelled()) {
                        callback.onFailure(error);
                    }
                }

            }

            @Override
            public void onRequestSuccess(T data) {

                if (callback != null) {
                    callback.onSuccess(data);
                }
            }
        });
    }

    /**
     * Runs the request under the cache key id, with expireTime as the maximum cache age in
     * milliseconds. Unlike execute, the callback must not be null, and cancellations still reach
     * onFailure.
     */
    public <T> void executeWithCache(com.octo.android.robospice.request.SpiceRequest<T> request, Object id, long expireTime, final ResponseCallback<T> callback) {

        execute(request, id, expireTime, new com.octo.android.robospice.request.listener.RequestListener<T>() {
            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

                callback.onFailure(toErrorResult(spiceException));
            }

            @Override
            public void onRequestSuccess(T t) {
                callback.onSuccess(t);
            }
        });
    }

    /**
     * Three causes are told apart. A 4xx client error becomes a ServiceError built from the
     * response body parsed as JSON, with null details when the body is not JSON. A cancellation
     * becomes the shared cancelled error, and a 5xx server error becomes the unavailable error.
     * Any other cause, or an exception thrown while mapping, falls through to a generic error with
     * the exception message and code 991.
     */
    private ServiceError toErrorResult(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {


        try {
            if (spiceException.getCause() instanceof org.springframework.web.client.HttpClientErrorException) {

                String serviceResponse = ((org.springframework.web.client.HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString();
                JSONObject errorResult = null;
                try {
                    errorResult = new JSONObject(serviceResponse);

                } catch (JSONException e) {

                    // a body that is not JSON leaves the error without details
                    e.printStackTrace();
                }

                return new ServiceError(errorResult);
            } else if (spiceException.getCause() instanceof com.octo.android.robospice.exception.RequestCancelledException) {
                return ServiceError.getCancelled();
            } else if (spiceException.getCause() instanceof org.springframework.web.client.HttpServerErrorException) {
                return ServiceError.getUnavailable();
            }
        } catch (Exception ignore) {
        }

        return new ServiceError(spiceException.getMessage(), 991);
    }

    /** Stops the manager once its pending requests are done. */
    public void stop() {
        shouldStop();
    }

    /** Pending requests still run, but their answers are no longer delivered. */
    public void release() {
        dontNotifyAnyRequestListeners();
    }

    public void startService(android.content.Context context) {
        start(context);
    }

    public void stopService() {
        shouldStop();
    }
}

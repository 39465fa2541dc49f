/*
 * Wraps SpiceManager calls so results reach a ResponseCallback instead of a RequestListener. It
 * covers a network run, a cached run, a cache-only read and a cache-then-network read. Failures
 * are mapped to a ServiceError by toErrorResult, and only execute hides cancellations. None of the
 * wrappers checks the callback for null.
 */
package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.SpiceService;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedSpiceManager extends com.octo.android.robospice.SpiceManager {


    public ExtendedSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }

    /**
     * Failures whose mapped error is cancelled are dropped, so the caller hears nothing when a
     * request is cancelled; every other failure goes to onFailure.
     */
    public <T> void execute(com.octo.android.robospice.request.SpiceRequest<T> request, final ResponseCallback<T> callback) {

        super.execute(request, new com.octo.android.robospice.request.listener.RequestListener<T>() {

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

                ServiceError error =  toErrorResult(spiceException);
                if(!error.isCancelled()) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onRequestSuccess(T data) {

                callback.onSuccess(data);
            }
        });
    }

    /**
     * Uses id as the cache key and accepts cached data up to expireTime milliseconds old. Here
     * cancellations still reach onFailure as the cancelled error.
     */
    public <T> void executeCached(com.octo.android.robospice.request.SpiceRequest<T> request, Object id, long expireTime, final ResponseCallback<T> callback) {

        super.execute(request, id, expireTime, new com.octo.android.robospice.request.listener.RequestListener<T>() {
            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

                callback.onFailure(toErrorResult(spiceException));
            }

            @Override
            public void onRequestSuccess(T data) {

                callback.onSuccess(data);
            }
        });
    }

    /**
     * Takes the result class rather than a request and only reads the cache entry stored under id
     * and within expireTime, so no network call is made.
     */
    public <T> void executeClass(Class<T> request, Object id, long expireTime, final ResponseCallback<T> callback) {

        super.getFromCache(request, id, expireTime, new com.octo.android.robospice.request.listener.RequestListener<T>() {
            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

                callback.onFailure(toErrorResult(spiceException));
            }

            @Override
            public void onRequestSuccess(T data) {
                if(data != null)
                callback.onSuccess(data);
            }
        });
    }

    /**
     * Goes through getFromCacheAndLoadFromNetworkIfExpired rather than execute. As in executeClass,
     * a null result produces no callback.
     */
    public <T> void executeForced(com.octo.android.robospice.request.SpiceRequest<T> request, Object id, long expireTime, final ResponseCallback<T> callback) {

        // Cached data within expireTime is returned as is; otherwise the request runs over the
        // network.
        super.getFromCacheAndLoadFromNetworkIfExpired(request, id, expireTime, new com.octo.android.robospice.request.listener.RequestListener<T>() {
            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

                callback.onFailure(toErrorResult(spiceException));
            }

            @Override
            public void onRequestSuccess(T data) {
                if(data != null)
                callback.onSuccess(data);
            }
        });
    }
    /**
     * A 4xx client error yields a ServiceError from the JSON body, with null details if the body
     * is not JSON, and a cancellation yields the shared cancelled error. Every other cause, server
     * errors included, and any exception raised while mapping end as the connection error.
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
            }
        } catch (Exception ignore) {
        }

        return ServiceError.getConnectionError();
    }

}

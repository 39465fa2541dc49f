/*
 * Lazily builds one Volley queue from the context held by AppContainer. addToRequestQueue tags
 * each request so that cancelAll can drop every request with that tag.
 */
package com.ixvavel.gapp.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixvavel.gapp.app.AppContainer;

/**
 * The module's one Volley request queue.
 */
public class RequestQueueManager {

    private static RequestQueueManager instance;

    private RequestQueue requestQueue;

    public static synchronized RequestQueueManager getInstance() {
        if (instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The queue is built on first use, so AppContainer must hold a context before any
            // request is queued.
            requestQueue = Volley.newRequestQueue(AppContainer.getInstance().getContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelAll(String tag) {
        // Before any request, there is nothing to cancel, so no queue is built.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}

/*
 * Runs a set of request tasks with at most maxConcurrent (default 4) in flight, starting pending
 * ones in list order. Each started request's callback is wrapped, so its completion frees a slot
 * and triggers the next dispatch. Once both lists are empty, the manager posts its own "finish
 * all" result.
 */
package melnevex.lib.loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.RequestContextManagerInfo;

public class RequestQueueManager extends RequestTask<RequestContextManagerInfo> {

    private List<RequestTask<?>> pending;
    private List<RequestTask<?>> running;
    private Map<RequestTask<?>, Result<?>> results;
    private int maxConcurrent;

    public RequestQueueManager(Collection<RequestTask<?>> requests) {
        initLists();
        pending.addAll(requests);
    }

    private void initLists() {
        pending = new ArrayList<>();
        running = new ArrayList<>();
        maxConcurrent = 4;
        results = new HashMap<>();
    }

    public void setMaxConcurrent(int value) {
        maxConcurrent = value;
    }

    private void dispatch() {
        while (pending.size() != 0 && running.size() < maxConcurrent) {
            final RequestTask request = pending.remove(0);
            running.add(request);
            final RequestCallback original = request.getCallback();

            // The wrapper replaces the request's callback, so getCallback on that request
            // afterwards returns the wrapper; the original callback still receives the result
            // first.
            request.setCallback(new RequestCallback() {

                @Override
                public void onBegin() {

                }

                @Override
                public void onResult(Result result) {

                    original.onResult(result);
                    running.remove(request);
                    // Start the next pending request.
                    dispatch();

                }
            });
            request.start(context);
        }
        // This also holds when the manager starts with no requests, so it finishes at once.
        if (running.size() == 0 && pending.size() == 0) {

            postResult(new Result<>(null, "finish all", true));
        }
    }

    /**
     * Only pending requests can be removed; a running one stays and still takes a slot.
     */
    @SuppressWarnings("rawtypes")
    public boolean removeRequest(RequestTask<?> request) {

        boolean found = false;
        int i = pending.indexOf(request);
        if (i > -1) {
            this.pending.remove(i);
            found = true;
        }

        return found;
    }

    /**
     * Swaps rather than shifts: with pending [A, B, C], prioritizing C gives [C, B, A].
     */
    public boolean prioritizeRequest(RequestTask<?> request) {
        boolean found = false;
        int i = pending.indexOf(request);
        if (i > -1) {
            Collections.swap(pending, 0, i);
            found = true;
        }
        return found;
    }

    /**
     * Requests are accepted only while the manager is requesting; otherwise it returns false and
     * adds nothing.
     */
    public boolean addRequests(Collection<RequestTask<?>> requests) {
        boolean success = false;
        if (this.isRequesting()) {
            pending.addAll(requests);

            this.dispatch();
            success = true;
        }
        return success;
    }

    @Override
    protected void onStart() {
        dispatch();
    }

    @Override
    protected void onStop() {
    }
}

/*
 * Runs one asynchronous request per instance and hands its result to a callback on the handler's
 * thread. Subclasses do their work in onStart and call postResult once. The result is queued on
 * the Handler, and deliverResult, running there, checks the state, marks the task Finished and
 * calls the callback. cancel instead calls onStop, drops a queued result and marks the task
 * Cancelled.
 */
package melnevex.lib.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Base for one-shot requests: Idle, then Requesting, then Finished or Cancelled. The result is
 * delivered through the Handler created in start.
 */
public abstract class RequestTask<E> {
    private Handler handler;
    private Message pendingMessage;
    /**
     * Set only by requestStop and read by isStopRequested; nothing in this class acts on it.
     */
    private boolean stopRequested;
    private boolean resultPosted;
    protected RequestCallback<E> callback;
    private RequestState state = RequestState.Idle;
    protected Context context;

    protected abstract void onStart();

    protected abstract void onStop();

    protected void onFinished() {
    }

    public boolean isRequesting() {
        return state == RequestState.Requesting;
    }

    public static enum RequestState {
        Requesting, Idle, Cancelled, Finished
    }

    protected void post(Runnable runnable) {
        handler.post(runnable);
    }

    public final void start(final Context _context) {
        if (state == RequestState.Idle) {
            context = _context;
            state = RequestState.Requesting;
            // A Handler built without a Looper binds to the calling thread's looper, so start must
            // run on a thread that has one, and results are delivered on that thread.
            this.handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    deliverResult((Result<E>) msg.obj);
                    // After delivery, a LatchResult's latch is counted down, letting a thread that
                    // waits on it proceed.
                    if (msg.obj instanceof LatchResult) {
                        ((LatchResult) msg.obj).getLatch().countDown();
                    }
                    return false;
                }
            });
            // onStart runs after the state becomes Requesting, so it may call postResult at once
            // without hitting the Idle check.
            onStart();
        }

    }

    /**
     * Takes effect only while requesting; a task that has already finished or been cancelled is
     * left as it is.
     */
    public final void cancel() {
        if (state == RequestState.Requesting) {
            onStop();
            if (pendingMessage != null) {
                // A result that was posted but not yet handled is removed, so the callback never
                // sees it.
                handler.removeMessages(pendingMessage.what, pendingMessage.obj);
            }
            resultPosted = false;
            state = RequestState.Cancelled;
            onFinished();
        }
    }

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    private void deliverResult(Result<E> result) {
        // Throws on a second delivery, or on a delivery before start.
        if (state == RequestState.Finished) {
            throw new IllegalStateException("resultFinished more then one");

        }
        if (state == RequestState.Idle) {
            throw new IllegalStateException("can't call didFinished before start");
        }
        state = RequestState.Finished;
        if (callback != null) {
            callback.onResult(result);
        }
        resultPosted = true;
        onFinished();

    }

    /**
     * Synchronized and guarded by resultPosted, so only the first call queues a message and any
     * later call throws.
     */
    protected synchronized void postResult(Result<E> result) {
        if (state == RequestState.Idle) {
            throw new IllegalStateException("postResult will finish after request");
        }
        if (resultPosted) {
            throw new IllegalStateException("postResult more then one");
        }
        resultPosted = true;
        pendingMessage = new Message();
        pendingMessage.obj = result;
        handler.sendMessage(pendingMessage);
    }

    public void setCallback(RequestCallback<E> callback) {
        this.callback = callback;

    }

    public RequestCallback<E> getCallback() {
        return callback;
    }
}

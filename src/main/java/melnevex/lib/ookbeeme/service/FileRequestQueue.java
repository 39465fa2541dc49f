/*
 * Runs a list of file downloads one at a time and reports when every one has finished. start moves
 * the first pending request into the single slot of currentRequests and starts it. Each finish
 * comes back through requestListener, which records failures, pulls the next pending request into
 * the same slot and starts it on the handler's thread. When nothing is pending or active, the
 * completion listener fires; stop halts the chain, and prioritizeRequests reorders what is still
 * waiting.
 */
package melnevex.lib.ookbeeme.service;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import AppLog.Logger;
import melnevex.lib.loader.FinishListener;
import melnevex.lib.loader.QueueCallback;

public class FileRequestQueue {
    /**
     * Holds requests that have started and not yet finished; with one slot, it holds at most one
     * at a time.
     */
    private List<FileDownloadRequest> activeRequests = new ArrayList<>();
    /**
     * This is the caller's own list, not a copy, so start, stop and prioritizeRequests change it
     * in place.
     */
    private List<FileDownloadRequest> pendingRequests;
    private FileDownloadRequest[] currentRequests = new FileDownloadRequest[1];
    private QueueCallback completionListener;
    /**
     * The handler is created on the constructing thread, so the queue must be built on a thread
     * with a Looper; each next request starts on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Drops to false once any finished request reports not ok, and is never reset.
     */
    private boolean allSuccessful = true;
    private Runnable pendingRunnable;

    public boolean isAllSuccessful() {
        return allSuccessful;
    }

    public int getPendingCount() {
        return pendingRequests.size();
    }

    public FileRequestQueue(List<FileDownloadRequest> requests) {
        this.pendingRequests = requests;
    }

    private FinishListener requestListener = new FinishListener() {
        @Override
        public synchronized void onFinish(final int requestIndex) {
            FileDownloadRequest request = currentRequests[requestIndex];
            if (!request.isOk()) {
                allSuccessful = false;
            }
            if (running) {
                activeRequests.remove(request);
                if (pendingRequests.size() == 0 && activeRequests.size() == 0) {
                    // The completion listener is called without a null check, so
                    // setCompletionListener must be called before start.
                    completionListener.onQueueFinished();
                } else if (pendingRequests.size() > 0) {
                    final FileDownloadRequest next = pendingRequests.remove(0);
                    currentRequests[requestIndex] = next;
                    activeRequests.add(next);
                    next.setCallback(requestListener, requestIndex);
                    Logger.debug("filerequest", "request next");
                    // A next request that has already succeeded gets cancelRequest instead of
                    // start. The runnable is kept in a field so stop can remove it.
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (next.isSucceeded()) {
                                Logger.debug("filerequest", "resume");
                                next.cancelRequest();
                            } else {
                                Logger.debug("filerequest", "next");
                                next.start(context);
                            }
                        }
                    };
                    handler.post(pendingRunnable);
                }
            }
        }
    };

    private Context context;
    private boolean running;

    public void start(Context context) {
        this.context = context;
        running = true;

        int len = pendingRequests.size();
        Logger.debug("filerequest", "list connect count = " + len);

        // The i < 1 bound matches the one-element slot array, so only the first request starts
        // here.
        for (int i = 0; i < len && i < 1; i++) {
            FileDownloadRequest request = pendingRequests.remove(0);
            currentRequests[i] = request;
            activeRequests.add(request);
            request.setCallback(requestListener, i);
            request.start(this.context);
        }
    }

    public void stop() {
        System.out.println("Stop Request Page");
        running = false;
        pendingRequests.clear();
        for (FileDownloadRequest request : activeRequests) {
            request.cancel();
        }
        activeRequests.clear();
        // Only the most recently posted runnable is removed.
        handler.removeCallbacks(pendingRunnable);
    }

    public void setCompletionListener(QueueCallback completionListener) {
        this.completionListener = completionListener;
    }

    public void prioritizeRequests(List<Integer> pageTypes) {
        // Example: pending [A, B, C] with types matching C and then B becomes [C, B, A], then [B,
        // C, A]; the last matched type ends up first.
        int len = pageTypes.size(), reqLen = pendingRequests.size();
        for (int i = 0; i < len; i++) {
            int pageType = pageTypes.get(i);
            // move the first later request matching this id to the front
            for (int j = 1; j < reqLen; j++) {
                if (pendingRequests.get(j).matchesId(pageType)) {
                    Collections.swap(pendingRequests, 0, j);
                    break;
                }
            }
        }
    }
}

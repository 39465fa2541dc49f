package melnevex.lib;

import java.util.ArrayList;
import java.util.List;

import AppLog.Logger;
import melnevex.lib.format.DownloadItem;

/**
 * The app's content download queue. Items wait in order; the first one is the one downloading.
 * Its downloader runs until it is finished, failed or stopped and then calls requestProcess(),
 * which moves it to the list of all items and starts the next one. Listeners hear of every
 * change of the queue.
 */
public class DownloadQueue {

    private static final String TAG = "DownloadQueue";

    private static DownloadQueue instance;

    private final List<DownloadItem> pendingItems = new ArrayList<DownloadItem>();
    private final List<DownloadItem> allItems = new ArrayList<DownloadItem>();
    private final List<QueueListener> queueListeners = new ArrayList<QueueListener>();
    private DownloadItem current;
    private boolean stopped;

    /** Told by the running downloader when it has prepared, finished or failed its issue: the queue moves on. */
    private final DownloadController.DownloadCallback bookListener = new DownloadController.DownloadCallback() {
        @Override
        public void onPrepared() {
            requestProcess();
        }

        @Override
        public void onFinished() {
            requestProcess();
        }

        @Override
        public void onFailed() {
            requestProcess();
        }
    };

    /** Progress of one download, as the content downloaders report it. */
    public static abstract class DownloadCallback {
        public void onStart() {
        }

        public void onProgress() {
        }

        public void onComplete() {
        }

        public void onFailed() {
        }
    }

    /** Told when one download has run to its end. */
    public static abstract class CompleteListener {
        public void onStart() {
        }

        public void onComplete() {
        }

        public void onCancel() {
        }
    }

    public interface QueueListener {
        void onQueueChanged();
    }

    public static synchronized DownloadQueue getInstance() {
        if (instance == null) {
            instance = new DownloadQueue();
        }
        return instance;
    }

    /** The waiting items; the first one is downloading. */
    public List<DownloadItem> getPendingItems() {
        return pendingItems;
    }

    /** The items that have left the queue (finished, failed or stopped). */
    public List<DownloadItem> getAllItems() {
        return allItems;
    }

    public int getPendingCount() {
        return pendingItems.size();
    }

    public boolean isPending(DownloadItem item) {
        return pendingItems.contains(item);
    }

    /** Adds the item (once) and starts downloading. */
    public void addItem(DownloadItem item) {
        addToQueue(item, true);
    }

    /**
     * Puts the item at the end of the queue; an item already waiting moves there (so a failed
     * download is tried again after the others). process: start downloading now.
     */
    public void addToQueue(DownloadItem item, boolean process) {
        synchronized (this) {
            int index = pendingItems.indexOf(item);
            if (index >= 0) {
                DownloadItem old = pendingItems.remove(index);
                if (old == current) {
                    current = null;
                    if (old.getBook() != null) {
                        old.getBook().stop();
                    }
                }
            }
            allItems.remove(item);
            if (item.getBook() != null && hasEnded(item)) {
                item.refreshBook(); // an ended downloader cannot start again
            }
            pendingItems.add(item);
        }
        Logger.log(TAG, "queued " + item.getName() + " " + item.getFormat());
        notifyChanged();
        if (process) {
            requestProcess();
        }
    }

    public void removeItem(DownloadItem item) {
        boolean wasCurrent;
        synchronized (this) {
            int index = pendingItems.indexOf(item);
            wasCurrent = index >= 0 && pendingItems.get(index) == current;
            if (index >= 0) {
                item = pendingItems.remove(index); // the queued one: its downloader is the running one
            }
            allItems.remove(item);
            if (wasCurrent) {
                current = null;
            }
        }
        if (wasCurrent && item.getBook() != null) {
            item.getBook().stop();
        }
        notifyChanged();
        if (wasCurrent) {
            requestProcess();
        }
    }

    /**
     * Moves on: a first item whose download has ended leaves the queue, then the next waiting
     * item's downloader is started, unless the queue is stopped or one is still running.
     */
    public void requestProcess() {
        DownloadItem next = null;
        boolean changed = false;
        synchronized (this) {
            while (!pendingItems.isEmpty()) {
                DownloadItem head = pendingItems.get(0);
                if (head == current && !hasEnded(head)) {
                    return;
                }
                if (head == current || hasEnded(head)) {
                    pendingItems.remove(0);
                    allItems.add(head);
                    current = null;
                    changed = true;
                    continue;
                }
                break;
            }
            if (!stopped && !pendingItems.isEmpty() && current == null) {
                next = pendingItems.get(0);
                current = next;
            }
        }
        if (changed) {
            notifyChanged();
        }
        if (next != null && next.getBook() != null) {
            Logger.log(TAG, "start " + next.getName() + " " + next.getFormat());
            next.getBook().setListener(bookListener);
            next.getBook().start();
        }
    }

    private static boolean hasEnded(DownloadItem item) {
        IssueDownloader book = item.getBook();
        if (book == null) {
            return true;
        }
        IssueDownloader.LoadState state = book.getState();
        return state == IssueDownloader.LoadState.Finished || state == IssueDownloader.LoadState.Failed
                || state == IssueDownloader.LoadState.Stopped || book.isStopped();
    }

    /** Lets the queue run again (after stop) and starts the first waiting item. */
    public void startDownloading() {
        stopped = false;
        requestProcess();
    }

    /** Stops the running download and holds the queue; the items stay. */
    public void stop() {
        stopCurrent();
    }

    /** Stops the running download; it stays first in the queue, to be started again later. */
    public void stopCurrent() {
        DownloadItem running;
        synchronized (this) {
            stopped = true;
            running = current;
            current = null;
        }
        if (running != null && running.getBook() != null) {
            running.getBook().stop();
            // a stopped downloader cannot be started again, so the item gets a fresh one
            running.refreshBook();
        }
        notifyChanged();
    }

    public void stopAll() {
        stopCurrent();
    }

    /** Starts the queue again from its first item with fresh downloaders. */
    public void restartAll() {
        stopCurrent();
        startDownloading();
    }

    /** Stops the running download and empties the queue. */
    public void clearAll() {
        stopCurrent();
        synchronized (this) {
            pendingItems.clear();
        }
        stopped = false;
        notifyChanged();
    }

    public void addQueueListener(QueueListener listener) {
        synchronized (queueListeners) {
            if (!queueListeners.contains(listener)) {
                queueListeners.add(listener);
            }
        }
    }

    public void removeQueueListener(QueueListener listener) {
        synchronized (queueListeners) {
            queueListeners.remove(listener);
        }
    }

    private void notifyChanged() {
        List<QueueListener> listeners;
        synchronized (queueListeners) {
            listeners = new ArrayList<QueueListener>(queueListeners);
        }
        for (QueueListener listener : listeners) {
            listener.onQueueChanged();
        }
    }
}

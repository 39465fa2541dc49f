/*
 * Wraps each submitted Runnable in a comparable Task holding a key and a submit sequence number.
 * The priority queue orders Tasks by looking up the key's priority in a shared map each time it
 * compares them. setPriority updates that map and re-inserts matching waiting Tasks so the queue
 * reorders them. Work must enter through submit(Runnable), since the queue can only compare Task
 * objects. pause() makes each worker wait in beforeExecute before it runs the task it has taken.
 */
package com.ixvavel.gapp.concurrent;

import com.ixvavel.gapp.offline.PageDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool whose waiting tasks run by priority (higher first, then in submit order) and that
 * can be paused. A section download (PageDownloader) is keyed by its section, so setPriority can
 * move it forward or back while it waits.
 */
public class BackgroundExecutor extends ThreadPoolExecutor {

    /**
     * Priorities keyed by section URL. Entries stay after their task has run, and a key with no
     * entry counts as priority 1.
     */
    private final Map<String, Integer> priorities = new ConcurrentHashMap<>();
    /**
     * Breaks ties so that tasks of equal priority run in submit order.
     */
    private final AtomicLong sequence = new AtomicLong();
    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();
    private boolean paused;

    public BackgroundExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
        // The queue is unbounded, so ThreadPoolExecutor never starts threads beyond the core size,
        // whatever the maximum is.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new PriorityBlockingQueue<Runnable>());
    }

    @Override
    public Future<?> submit(Runnable task) {
        if (task == null) throw new NullPointerException();
        // Tasks that are not PageDownloaders get a null key and always keep the default priority
        // 1.
        Task wrapped = new Task(task, keyOf(task), sequence.incrementAndGet());
        execute(wrapped);
        return wrapped;
    }

    private static String keyOf(Runnable task) {
        return (task instanceof PageDownloader) ? ((PageDownloader) task).getSectionUrl() : null;
    }

    /** Sets the priority of the waiting task with this key and reorders the queue. */
    public void setPriority(String key, int priority) {
        if (key == null) return;
        // Stored before reordering, so a task submitted later with the same key also gets this
        // priority.
        priorities.put(key, priority);
        List<Runnable> matching = new ArrayList<>();
        // A PriorityBlockingQueue places an element only when it is inserted, so changing the map
        // alone would not move a waiting task. Matches are collected first, then removed and
        // offered again.
        for (Runnable r : getQueue()) {
            if (r instanceof Task && key.equals(((Task) r).key)) {
                matching.add(r);
            }
        }
        for (Runnable r : matching) {
            // remove() returns false if a worker has already taken the task, and then the task is
            // not offered again.
            if (getQueue().remove(r)) {
                getQueue().offer(r);
            }
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // The task has already left the queue at this point, so pausing holds it here and does not
        // drop it. Tasks that are already running go on.
        pauseLock.lock();
        try {
            while (paused) unpaused.await();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag. The task then runs, even though the executor is still
            // paused.
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    public void pause() {
        pauseLock.lock();
        try {
            paused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            paused = false;
            // Wakes every worker that is waiting in beforeExecute.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    public boolean isPaused() {
        pauseLock.lock();
        try {
            return paused;
        } finally {
            pauseLock.unlock();
        }
    }

    private class Task extends FutureTask<Void> implements Comparable<Task> {
        final String key;
        final long seq;

        Task(Runnable runnable, String key, long seq) {
            super(runnable, null);
            this.key = key;
            this.seq = seq;
        }

        int priority() {
            Integer p = key == null ? null : priorities.get(key);
            // Example: task A (seq 1, no key) and task B (seq 2, key set to 5). B runs first. If
            // both have priority 1, A runs first because of its lower sequence number.
            return p == null ? 1 : p;
        }

        @Override
        public int compareTo(Task other) {
            // other comes before this in the compare, so a higher priority sorts first.
            int byPriority = Integer.compare(other.priority(), priority());
            return byPriority != 0 ? byPriority : Long.compare(seq, other.seq);
        }
    }
}

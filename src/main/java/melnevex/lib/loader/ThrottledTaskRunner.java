/*
 * Queues Runnables and starts each on its own new thread from one dispatcher thread that the
 * constructor launches. enqueue adds a task under the pendingItems lock and wakes the dispatcher.
 * The dispatcher moves tasks from the front of the queue onto new threads while fewer than three
 * threads are recorded.
 */
package melnevex.lib.loader;

import java.util.ArrayList;
import java.util.List;

public class ThrottledTaskRunner {

    /**
     * Its monitor guards the queue and is also what the dispatcher waits on.
     */
    List<Runnable> pendingItems;
    /**
     * Each thread is added here before it is started.
     */
    List<Thread> threads;

    // Starts at most 3 of the pending tasks, each on its own thread.
    Thread runner = new Thread(new Runnable() {
        @Override
        public void run() {
            while (threads.size() < 3) {
                List<Thread> starting = new ArrayList<>();

                synchronized (pendingItems) {
                    // Looping rechecks the queue after a wakeup; an interrupt ends the dispatcher.
                    while (pendingItems.isEmpty()) {
                        try {
                            pendingItems.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    int amount = pendingItems.size();
                    for (int i = 0; i < amount; i ++) {
                        if (threads.size() >= 3) {
                            break;
                        }
                        // Takes from the front, so tasks start in the order they were enqueued.
                        Runnable toRun = pendingItems.get(0);
                        Thread th = new Thread(toRun);
                        threads.add(th);
                        starting.add(th);
                        pendingItems.remove(0);
                    }
                }

                // Threads start after the lock is released, so enqueue is not held up by thread
                // start-up.
                for (Thread th : starting) {
                    th.start();
                }
            }
        }
    });

    public ThrottledTaskRunner() {
        pendingItems = new ArrayList<>();
        threads = new ArrayList<>();
        // Both lists are assigned before the dispatcher starts, so it never sees null fields.
        runner.start();
    }

    public void enqueue(Runnable task) {
        synchronized (pendingItems) {
            pendingItems.add(task);
            pendingItems.notifyAll();
        }
    }
}

/*
 * Job completes only when the test calls finish, so the test decides when each slot frees up. The
 * two static counters are shared by every Job and reset at the start of each test.
 */
package melnevex.lib.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melnevex.lib.v3.request.Request;
import melnevex.lib.v3.request.RequestManager;
import melnevex.lib.v3.request.Result;

/** The request queue runs at most four requests at once and completes when all are done. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {
    static int running, maxRunning;

    static class Job extends Request {
        @Override
        protected void onStart() {
            // maxRunning keeps the peak of running, which is the figure that proves the limit.
            maxRunning = Math.max(maxRunning, ++running);
        }

        void finish() {
            // The decrement must come before setResult, because setResult lets the manager start
            // the next waiting job. Otherwise that job's onStart would push the count and the peak
            // to five.
            running--;
            setResult(Result.succeed());
        }
    }

    @Test
    public void runsFourAtATimeThenCompletes() {
        running = maxRunning = 0;
        final List<Result> done = new ArrayList<>();
        RequestManager queue = new RequestManager();
        queue.attachListener((request, result) -> done.add(result));
        List<Request> jobs = new ArrayList<>();
        for (int i = 0; i < 6; i++) jobs.add(new Job());
        queue.addRequests(jobs);
        // Only four of the six start when added; the last two start as jobs 0 and 1 finish.
        assertEquals(4, running);
        for (Request job : jobs) ((Job) job).finish();
        assertEquals(4, maxRunning);
        assertEquals(0, running);
        // The listener hears once for the whole batch, not once per job.
        assertEquals(1, done.size());
        assertTrue(done.get(0).isSucceeded());
    }

    /** A running request that is cancelled frees its slot: the next waiting one starts. */
    @Test
    public void cancelledRequestFreesItsSlot() {
        running = maxRunning = 0;
        RequestManager queue = new RequestManager();
        queue.setMaxConcurrent(1);
        List<Request> jobs = new ArrayList<>();
        for (int i = 0; i < 2; i++) jobs.add(new Job());
        queue.addRequests(jobs);
        jobs.get(0).cancel();
        assertTrue(jobs.get(1).isStarted());
        assertEquals(1, queue.getRequestCount());
    }
}

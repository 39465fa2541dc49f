/*
 * Builds one CoverDownloadTask per issue code against the local server's files URL, and each
 * task's callback collects its bytes. The tasks run together in a TaskQueue, whose own callback
 * sets a finished flag. The main looper is idled with sleeps until that flag is set; then every
 * collected body must start with the first four bytes of the PNG signature, and the server log
 * must show the request for the first cover.
 */
package melnevex.lib.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnevex.buffet.server.LocalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A queue of cover downloads fetches each issue's cover from the service and then reports it is done. */
@RunWith(RobolectricTestRunner.class)
public class CoverDownloadTest {

    @Test
    public void queueFetchesCovers() throws Exception {
        String base = LocalServer.url("files") + "cover/";
        final List<byte[]> covers = new ArrayList<>();
        final boolean[] finished = {false};
        List<CoverDownloadTask> tasks = new ArrayList<>();
        for (String code : Arrays.asList("M100-0003", "M100-0002")) {
            CoverDownloadTask task = new CoverDownloadTask(base + code + ".png", true);
            task.setCallback(new RequestCallback<byte[]>() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onResult(Result<byte[]> result) {
                    covers.add(result.getData());
                }
            });
            tasks.add(task);
        }
        // The queue gets a copy of the task list, so the list built above stays as it is.
        TaskQueue queue = new TaskQueue(new ArrayList<>(tasks));
        queue.setCallback(() -> finished[0] = true);
        queue.start(RuntimeEnvironment.getApplication());
        // Up to 100 rounds of 50 ms; the wait ends on the queue's finish callback, not on the
        // number of covers collected.
        for (int i = 0; i < 100 && !finished[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished[0]);
        // Both task callbacks must have run, giving one cover per task.
        assertEquals(2, covers.size());
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        for (byte[] cover : covers) {
            assertArrayEquals(png, Arrays.copyOf(cover, 4));
        }
        assertTrue(LocalServer.requests().contains("GET /files/cover/M100-0003.png"));
    }
}

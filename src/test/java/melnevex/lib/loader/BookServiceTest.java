/*
 * Starts the local TestServer, asks the book API for a salt through a RequestTask, and pumps the
 * main looper with short sleeps until the callback fills a one-slot array. It then checks the
 * answer's length and that the server logged the GetSalt POST. On failure the callback stores the
 * error message, so a failed call also ends the wait.
 */
package melnevex.lib.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import melnevex.lib.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The book-service client asks the service (here the local one) for a sign-in salt. */
@RunWith(RobolectricTestRunner.class)
public class BookServiceTest {

    @Test
    public void bookServiceAnswersSalt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        final Object[] salt = {null};
        RequestTask<String> request = AppContext.getInstance().getBookApi().getSalt();
        request.setCallback(new RequestCallback<String>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<String> result) {
                salt[0] = result.isSuccess() ? result.getData() : result.getMessage();
            }
        });
        request.start(app);
        // Waits at most 100 rounds of 50 ms, about five seconds; each round sleeps to give the
        // request time, then idles the main looper so its callbacks run.
        for (int i = 0; i < 100 && salt[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // String.valueOf turns a null into "null", so a timeout fails the length check instead of
        // throwing.
        assertEquals(16, String.valueOf(salt[0]).length());
        assertTrue(LocalServer.requests().contains("POST /bookservice/GetSalt"));
    }
}

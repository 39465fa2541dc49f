/*
 * Robolectric test of read-online borrowing against the local test server. For issue B201,
 * extending and then returning the borrow must both succeed. Extending B200 must be refused with
 * status 403.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertTrue;

import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import readonline.api.ReadOnlineService;

/** A free title read online: its borrow is extended while the reader stays open and returned when it closes; a paid one is not lent. */
@RunWith(RobolectricTestRunner.class)
public class BorrowJobsTest {
    @Test
    public void borrowExtendAndReturn() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        ApiServiceManager api = new ApiServiceManager();
        api.start(RuntimeEnvironment.getApplication());
        AuthSession token = AccountFixture.signIn(api, "Bo");

        String issue = "B201";
        // Extend comes before return, as while the reader is open; both answers must report
        // success.
        assertTrue(Spice.run(ReadOnlineService.getInstance().extendBorrow(token, issue)).getData().isSuccess());
        assertTrue(Spice.run(ReadOnlineService.getInstance().returnBorrow(token, issue)).getData().isSuccess());
        // refused starts empty, so if no failure is thrown the contains check fails and the
        // message shown is empty.
        String refused = "";
        try {
            // Spice.run reports a failed status as an AssertionError whose message holds the
            // status code.
            Spice.run(ReadOnlineService.getInstance().extendBorrow(token, "B200"));
        } catch (AssertionError e) {
            refused = e.getMessage();
        }
        assertTrue(refused, refused.contains("403"));
    }
}

/*
 * Drives a SessionTracker against LocalServer and checks what the server recorded, together with
 * stored preferences and the offline event stack. Each test starts from a reset server and a
 * tracker initialized for key KEY1 in region EU. Sending happens off the test thread, so tests
 * poll with await; the absence of a request can only be shown by waiting a fixed time and then
 * looking.
 */
package com.dorvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.dorvarix.analytics.AnalyticsConstants.Region;
import com.dorvarix.model.ActionEvent;
import com.dorvarix.model.BrowsingEvent;
import com.dorvarix.model.PurchaseEvent;
import com.dorvarix.model.SearchEvent;
import com.dorvarix.request.UserSessionPrefs;
import com.dorvarix.util.StackStorage;
import com.melnevex.buffet.server.LocalServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tracker as a host app uses it (README example), against the local server's tracker. */
@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {
    private Application app;
    private SessionTracker tracker;

    @Before
    public void start() throws Exception {
        LocalServer.start();
        // Reset after start so requests left from an earlier test cannot satisfy this test's await
        // calls.
        LocalServer.reset();
        app = RuntimeEnvironment.getApplication();
        tracker = SessionTracker.getInstance(app);
        tracker.setTrackerUrl(LocalServer.url("tracker"));
        tracker.initialize("KEY1", Region.EU, true, false);
    }

    @After
    public void stop() {
        // Stops the service's timer so its polling does not carry into the next test.
        S4MService.getTimer().cancel();
        tracker.endSession();
        tracker.setTrackerUrl(null);
    }

    /** Waits up to 10 s for a request to the local server containing {@code part}; returns it or null. */
    private static String await(String part) throws InterruptedException {
        // 100 polls 100 ms apart; the recorded requests are scanned again on each poll, so one
        // arriving late is still found.
        for (int i = 0; i < 100; i++) {
            for (String r : LocalServer.requests()) {
                if (r.contains(part)) {
                    return r;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static List<String> trackerRequests() {
        List<String> out = new ArrayList<>();
        for (String r : LocalServer.requests()) {
            if (r.contains("/tracker/")) {
                out.add(r);
            }
        }
        return out;
    }

    @Test
    public void serviceStartsAndSendsTheInstallSession() throws Exception {
        // Robolectric only records the service start that initialize asked for, so the test
        // creates the service itself and runs its intent by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(S4MService.class.getName(), started.getComponent().getClassName());
        S4MService service = Robolectric.buildService(S4MService.class, started).create().get();
        service.onHandleIntent(started); // the IntentService's worker: starts the foreground poll
        String install = await("/eu-mapx/2.0/app/KEY1/event/install/create?");
        assertNotNull(install);
        String session = new UserSessionPrefs(app).getSessionId();
        // The install request must carry, as its s parameter, the session id the tracker stored in
        // UserSessionPrefs.
        assertTrue(install, install.contains("s=" + session));
        assertTrue(install.contains("di=Android"));
    }

    @Test
    public void eventsAreSent() throws Exception {
        tracker.trackAction(new ActionEvent("open_menu"));
        tracker.trackBrowsing(new BrowsingEvent("home", "store"));
        tracker.trackSearch(new SearchEvent("cats"));
        PurchaseEvent purchase = new PurchaseEvent(4.5, "EUR", "T9");
        purchase.addProduct("mag-1");
        tracker.trackPurchase(purchase);
        // Each kind of event has its own create path, and each assert ties a parameter to a
        // constructor argument: eh the action name, ei the first browsing argument, eg the search
        // text.
        assertTrue(await("/event/action/create?").contains("eh=open_menu"));
        assertTrue(await("/event/browsing/create?").contains("ei=home"));
        assertTrue(await("/event/search/create?").contains("eg=cats"));
        String sent = await("/event/purchase/create?");
        // ef, ec and ee carry the purchase's three constructor arguments; the message shows the
        // whole request when one is missing.
        assertTrue(sent, sent.contains("ef=4.5") && sent.contains("ec=EUR") && sent.contains("ee=T9"));
    }

    @Test
    public void eventsRaisedOfflineAreQueuedThenSent() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the tracker see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        tracker.trackSearch(new SearchEvent("offline"));
        // Waits up to 5 s (50 polls of 100 ms) for the stack to be written, since queuing happens
        // off the test thread.
        for (int i = 0; i < 50 && StackStorage.load(app) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, StackStorage.load(app).getEvents().size());
        assertTrue(trackerRequests().isEmpty());

        // With the network back, the next event also sends the queued one.
        shadowOf(cm).setActiveNetworkInfo(online);
        tracker.trackAction(new ActionEvent("back_online"));
        assertNotNull(await("eh=back_online"));
        assertTrue(trackerRequests().get(0).contains("eg=offline")); // oldest first
        // The stack is empty again once the queued event has gone out.
        assertEquals(0, StackStorage.load(app).getEvents().size());
    }

    @Test
    public void sessionEndChecksStatusAndClosesTheTracker() throws Exception {
        tracker.endSession();
        // Ending the session calls the status endpoint, under eu-ma rather than the eu-mapx path
        // the events use.
        assertNotNull(await("/eu-ma/2.0/app/KEY1/analytics/status"));
        assertTrue(new UserSessionPrefs(app).getSessionTimeStamp() > 0);
        android.content.SharedPreferences prefs = app.getSharedPreferences("S4M_Shared_Prefs", 0);
        // The reply is stored as next_date_value some time after the request, so it is polled for
        // up to 5 s.
        for (int i = 0; i < 50 && prefs.getString("next_date_value", null) == null; i++) {
            Thread.sleep(100);
        }
        // the server asks for the next status check a day later
        assertTrue(com.dorvarix.util.ConnectivityUtils.parseDate(prefs.getString("next_date_value", null))
                .after(new java.util.Date()));
        SessionTracker next = SessionTracker.getInstance(app);
        // After endSession, getInstance gives a new tracker, which has not been initialized.
        assertNotSame(tracker, next);
        next.trackAction(new ActionEvent("after_end")); // not initialized: nothing is sent
        // A missing request cannot be awaited, so the test waits a fixed 500 ms and then checks
        // none was made.
        Thread.sleep(500);
        assertTrue(trackerRequests().stream().noneMatch(r -> r.contains("after_end")));
    }

    @Test
    public void eventsTheServerDidNotTakeAreSentNextSession() throws Exception {
        tracker.setTrackerUrl("http://127.0.0.1:9/"); // nothing listens there
        tracker.trackSearch(new SearchEvent("while_down"));
        for (int i = 0; i < 50 && StackStorage.load(app) == null; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500); // the refused send
        // The refused event stays on the stack instead of being lost.
        assertEquals(1, StackStorage.load(app).getEvents().size());

        tracker.endSession();
        // A fresh instance set up as in start() stands for the next session.
        tracker = SessionTracker.getInstance(app);
        tracker.setTrackerUrl(LocalServer.url("tracker"));
        tracker.initialize("KEY1", Region.EU, true, false);
        tracker.trackAction(new ActionEvent("next_session"));
        assertNotNull(await("eh=next_session"));
        // The queued event goes out in the new session; on failure the message lists all tracker
        // requests.
        assertNotNull(trackerRequests().toString(), await("eg=while_down"));
        for (int i = 0; i < 50 && !StackStorage.load(app).getEvents().isEmpty(); i++) {
            Thread.sleep(100); // the stack is emptied once the server has taken it
        }
        assertEquals(0, StackStorage.load(app).getEvents().size());
    }
}

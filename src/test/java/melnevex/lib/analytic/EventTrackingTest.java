/*
 * Checks two routes of the analytics code in one test: an event published on the shared observable
 * reaches an added observer, and two tracker calls each end in a POST that the local server logs.
 */
package melnevex.lib.analytic;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melnevex.buffet.server.LocalServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Published app events reach the observers; checkout and purchase events are posted to the tracker. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {

    @Test
    public void eventsReachObserversAndTracker() throws Exception {
        final List<Object> seen = new ArrayList<>();
        // The observer keeps only the event type; the check right after publish expects delivery
        // before publish returns.
        AnalyticsObservable.getInstance().addObserver((o, data) -> seen.add(((AnalyticEvent) data).getType()));
        AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.CATALOG_CHANGED, null));
        assertEquals(AnalyticEvent.CATALOG_CHANGED, seen.get(0));

        Application app = RuntimeEnvironment.getApplication();
        String url = LocalServer.url("tracker") + "checkout";
        EventTracker.getInstance().trackCheckout(app, url, "Subscription", "sku.month", "THB", 99.0);
        EventTracker.getInstance().trackPurchase(app, url, "Subscription", "sku.month", "THB", 99.0);
        int posts = 0;
        // Polls up to 50 times at 100 ms, about 5 s, recounting the whole log from zero each pass
        // so no post counts twice.
        for (int i = 0; i < 50 && posts < 2; i++) {
            Thread.sleep(100);
            posts = 0;
            for (String request : LocalServer.requests()) if (request.equals("POST /tracker/checkout")) posts++;
        }
        assertEquals(2, posts);
    }
}

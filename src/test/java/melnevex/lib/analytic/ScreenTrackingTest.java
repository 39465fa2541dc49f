/*
 * Drives a small BaseFragment subclass inside a running activity and reads its counters, the
 * tracker's current screen and the "&cd" field of the app tracker to check loading, screen
 * tracking and refresh delivery.
 */
package melnevex.lib.analytic;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.AnalyticsApplication;

/** A screen on the analytic base: content loads once, the screen is tracked by name (on the app's tracker), refresh events reach it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTrackingTest {

    /**
     * The counters record how often the base class calls each hook; getScreenName supplies the
     * name that trackScreen stores.
     */
    public static class HelpScreen extends BaseFragment {
        int loads, refreshes;

        @Override
        protected String getScreenName() { return "help"; }

        @Override
        protected void onLazyLoad() { loads++; }

        @Override
        protected void refreshContent() { refreshes++; }

        @Override
        public void onStart() {
            super.onStart();
            loadContent();
            trackScreen();
        }
    }

    @Test
    public void screenLoadsOnceIsTrackedAndRefreshed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HelpScreen screen = new HelpScreen();
        activity.getSupportFragmentManager().beginTransaction().add(screen, "help").commitNow();
        // commitNow in a set-up activity has already started the fragment once, so this second
        // onStart still leaving loads at 1 means loadContent calls onLazyLoad only once.
        screen.onStart();
        assertEquals(1, screen.loads);
        assertEquals("help", AnalyticsTracker.getCurrentScreen());
        assertEquals("help", ((AnalyticsApplication) RuntimeEnvironment.getApplication())
                .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER).get("&cd"));   // the app's Google Analytics tracker

        // The refresh is sent through the observable, not by calling refreshContent, so refreshes
        // counts a delivery from the base class.
        AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.EVENT_REFRESH, null));
        assertEquals(1, screen.refreshes);
    }
}

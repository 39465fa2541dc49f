package melnevex.lib.analytic;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.melnevex.buffet.AppLoader;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.network.Platform;

/** A screen's session tracker names its screens on the app's Google Analytics tracker (AppLoader's). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLoader.class)
public class ScreenEventsTest {

    @Test
    public void screensGoToTheAppTracker() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        ScreenAnalytics screen = new ScreenAnalytics(app);
        screen.startTracking();
        screen.setScreenName("Free Trial");
        screen.setPlatform(Platform.Facebook);
        screen.trackRedeem(screen.getTrackerInfo(true), "fb-42");
        screen.pauseTracking();
        screen.trackScreen("Sign In");
        screen.resumeTracking();
        screen.stopTracking();

        Tracker tracker = app.getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        assertEquals("Sign In", tracker.get("&cd"));
        assertEquals("Sign In", AnalyticsTracker.getCurrentScreen());
    }
}

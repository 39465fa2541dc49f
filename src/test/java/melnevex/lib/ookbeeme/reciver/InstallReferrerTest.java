/*
 * Robolectric test that an install-referrer broadcast sent to the app turns into a started
 * service. After the main looper has run the receivers, the next started service must be the
 * analytics CampaignTrackingService, carrying the same "referrer" extra unchanged.
 */
package melnevex.lib.ookbeeme.reciver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's install-referrer broadcast reaches the manifest's MultiBroadcast, which hands it to the campaign tracker it lists. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Test
    public void referrerIsHandedToTheCampaignTracker() {
        Application app = RuntimeEnvironment.getApplication();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        // Setting the package limits delivery to this app's own receivers.
        referrer.setPackage(app.getPackageName());
        referrer.putExtra("referrer", "utm_source=store&utm_campaign=spring");
        app.sendBroadcast(referrer);
        // Broadcasts are delivered on the main looper, so it must run before the started service
        // is looked for.
        shadowOf(Looper.getMainLooper()).idle();

        // Null here means no receiver started a service, which the next assertion reports.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.google.android.gms.analytics.CampaignTrackingService", started.getComponent().getClassName());
        assertEquals("utm_source=store&utm_campaign=spring", started.getStringExtra("referrer"));
    }
}
